/*
 * Checks a set of runtime permissions, requests the missing ones under a fixed request code, and
 * turns the matching reply into one of two abstract callbacks. arePermissionsGranted both checks
 * and, when something is missing, starts the request, so each call that returns false brings up
 * the system prompt. The host activity must forward onRequestPermissionsResult to this object for
 * the callbacks to run. Replies carrying another request code are ignored.
 */
package ru.pellatec;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public abstract class PermissionsRequester implements ActivityCompat.OnRequestPermissionsResultCallback {

    protected int expectedRequestCode;

    public PermissionsRequester(int expectedRequestCode) {
        this.expectedRequestCode = expectedRequestCode;
    }

    public boolean arePermissionsGranted(FragmentActivity activity, String[] permissions) {
        List<String> permissionListToRequest = new ArrayList<>();

        boolean isSuccess = true;

        // Only ungranted permissions are collected: with fine location granted and storage not,
        // the request asks for storage alone.
        for (String permission : permissions) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    isSuccess = false;
                    permissionListToRequest.add(permission);
                }
            } else {
                if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    isSuccess = false;
                    permissionListToRequest.add(permission);
                }
            }
        }

        if (!isSuccess) {
            String[] permissionArray = new String[permissionListToRequest.size()];
            permissionListToRequest.toArray(permissionArray);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                activity.requestPermissions(permissionArray, expectedRequestCode);
            } else {
                ActivityCompat.requestPermissions(activity, permissionArray, expectedRequestCode);
            }
        }

        // True only when every listed permission is already granted; an empty array returns true
        // without any request.
        return isSuccess;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == expectedRequestCode) {

            boolean isSuccess = grantResults.length > 0;

            // A single denial fails the whole request. An empty grantResults array, from an
            // interrupted request, fails it too.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    isSuccess = false;
                    break;
                }
            }

            if (!isSuccess) {
                onFailGranted();
            } else {
                onSuccessGranted();
            }

        }
    }

    /**
     * Called only when the reply is non-empty and every entry in it is granted.
     */
    protected abstract void onSuccessGranted();


    /**
     * Called on any denial or an empty reply for the expected request code.
     */
    protected abstract void onFailGranted();
}
