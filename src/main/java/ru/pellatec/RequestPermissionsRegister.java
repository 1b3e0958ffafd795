package ru.pellatec;

import android.support.v4.app.ActivityCompat;

/**
 * An activity that hands its permission results on to the callbacks registered here.
 */
public interface RequestPermissionsRegister {

    void register(ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultCallback);
}
