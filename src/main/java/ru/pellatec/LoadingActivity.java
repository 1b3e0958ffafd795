/*
 * Startup screen that holds back application setup until location and storage permissions are
 * granted, then decides where to go next. onCreate initializes Configuration, picks a bootstrap by
 * package name and registers the permission requester. onResume checks the permissions and
 * requests any that are missing, so initialize runs either right away or from the requester's
 * grant callback. initialize starts the bootstrap, on a launcher start replaces installed towns
 * with newer copies from the installing folder, and then restores the last town, calls
 * bootstrap.loadBase, or forwards to the activity named in the intent extra or to the map.
 */
package ru.pellatec;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.pellatec.impl.CommonActivity;
import ru.pellatec.impl.NotATownException;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.impl.history.SearchHistory;
import ru.pellatec.indexscreen.IndexActivity;
import ru.pellatec.mapactivity.MapActivity;
import ru.pellatec.mapactivity.ViewPortPositionsHistory;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.IO;
import ru.pellatec.towns.TownsReplacer;
import ru.pellatec.towns.services.TownManipulationException;

public class LoadingActivity extends CommonActivity implements RequestPermissionsRegister {

    /**
     * The intent extra under this key is a ParcelableActivityData naming the activity to open once
     * loading is done.
     */
    public static final String BUNDLE_ACTIVITY_ON_FINISH = "ru.pellatec.LoadingActivity.BUNDLE_ACTIVITY_ON_FINISH";

    /**
     * Compared with the intent action in initialize, and only once a town is already chosen.
     */
    public static final String INTENT_LOADING = "ru.pellatec.LoadingActivity.LOADING";

    private static final String TOWN_BIN = "town.bin";

    /**
     * Lets PermissionsRequester recognise replies to this startup request among all forwarded
     * permission results.
     */
    private static final int PERMISSIONS_AT_STARTING = 101;

    /**
     * All three must be granted before initialize runs.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private Bootstrap bootstrap;

    private List<ActivityCompat.OnRequestPermissionsResultCallback> permissionsResultListeners = new ArrayList<>();

    /**
     * A denial does nothing here: the splash stays up, and the next onResume calls
     * arePermissionsGranted, which asks again.
     */
    private PermissionsRequester permissionsRequester = new PermissionsRequester(PERMISSIONS_AT_STARTING) {

        @Override
        protected void onSuccessGranted() {
            initialize();
        }

        @Override
        protected void onFailGranted() {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setupInitStrategy and initialize, both of which read Configuration.
        Configuration.init(this);

        setContentView(R.layout.loading_view);
        setupInitStrategy();
        // Without this registration the grant callback would never fire, because results reach the
        // requester only through onRequestPermissionsResult below.
        register(permissionsRequester);

    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ImageView splash = (ImageView) findViewById(R.id.splash);
        // Orientations other than portrait and landscape leave the current splash image in place.
        switch (newConfig.orientation) {
            case android.content.res.Configuration.ORIENTATION_PORTRAIT:
                splash.setImageResource(R.drawable.splash);
                break;
            case android.content.res.Configuration.ORIENTATION_LANDSCAPE:
                splash.setImageResource(R.drawable.splash_landscape);
                break;
        }


    }

    private void setupInitStrategy() {
        // Package "ru.pellatec" uses the multi-town bootstrap. Any other package id is bound to a
        // single town. The static flag is read by IndexActivity.
        if ("ru.pellatec".equals(getPackageName())) {
            //4geo
            bootstrap = new FourGeoBootstrap(this);
            IndexActivity.IsMultiDirectoryApp = true;

        } else {
            bootstrap = new SingleTownBootstrap(this, Configuration.getSingleTownId());
            IndexActivity.IsMultiDirectoryApp = false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Besides checking, this opens the request prompt when something is missing; initialize
        // then runs from onSuccessGranted. It runs again on every later resume once all
        // permissions are held.
        if (permissionsRequester.arePermissionsGranted(this, PERMISSIONS)) {
            initialize();
        } // else means we wait for permission granting now
    }

    @Override
    protected void onStop() {
        // Pairs with bootstrap.start in initialize.
        bootstrap.stop();
        super.onStop();
    }

    private void initialize() {
        bootstrap.start();

        Fabric.with(this, new Crashlytics());

        Intent loadingIntent = getIntent();

        if (loadingIntent != null) {
            // Only a launcher start gives the history stores their context and finishes pending
            // town installs.
            if (loadingIntent.getAction().equals(Intent.ACTION_MAIN)) {
                SearchHistory.setContext(getApplicationContext());
                ViewPortPositionsHistory.setContext(getApplicationContext());
                finishTownsInstalling();
            }
        }

        // While Configuration reports loading, none of the branches below run, and the activity
        // stays on the splash.
        boolean isLoading = Configuration.isLoading();
        Class<? extends Activity> onFinishActivityClass = getOnFinishActivityClassFrom(loadingIntent);

        if (!isLoading && !Configuration.isTownChosen()) {
            //if we can loadLastTown and it is not corrupted or nothing to loadLastTown
            //just run database
            if (Configuration.getLastTown() != null) {
                TownDescriptor townDescriptor;
                try {
                    // The last town's folder must hold a readable town.bin; otherwise the user is
                    // told and the base is loaded again.
                    File townBin = new File(Configuration.getLastTown(), TOWN_BIN);
                    townDescriptor = new TownDescriptor(townBin);
                } catch (NotATownException e) {
                    Toast.makeText(this, getString(R.string.an_error_occurred_while_town_restoring), Toast.LENGTH_LONG).show();
                    bootstrap.loadBase();
                    return;
                }
                // A town whose database is marked corrupted also sends the user to loadBase, with
                // a different message.
                if (Configuration.getInstance().isTownDatabaseCorrupted(townDescriptor.getTownId())) {
                    Toast.makeText(this, this.getString(R.string.download_the_latest_database_version), Toast.LENGTH_LONG).show();
                    bootstrap.loadBase();
                    return;
                }
            }
            // When loadLastTown succeeds nothing more happens here; on failure the requested
            // activity opens if one was named, else the base is loaded.
            if (!Configuration.loadLastTown(this)) {
                if (onFinishActivityClass != null) {
                    startActivity(onFinishActivityClass);
                    finish();
                } else {
                    bootstrap.loadBase();
                }
            }
        } else if (!isLoading && !INTENT_LOADING.equals(getIntent().getAction())) {
            redirect(onFinishActivityClass);
        } else if (!isLoading) {
            redirect(onFinishActivityClass);
        }
    }

    private void redirect(Class<? extends Activity> clazz) {
        if (clazz != null) {
            startActivity(clazz);
        } else {
            Intent intent = new Intent(this, MapActivity.class);
            intent.setAction(MapActivity.INTENT_SHOW_LAST_POSITION);
            startActivity(intent);
        }
        // Finishing removes the splash from the back stack, so Back from the next screen does not
        // return here.
        finish();
    }

    private Class<? extends Activity> getOnFinishActivityClassFrom(Intent loadingIntent) {
        Class<? extends Activity> activityClass = null;

        if (loadingIntent.hasExtra(BUNDLE_ACTIVITY_ON_FINISH)) {
            ParcelableActivityData pad = loadingIntent.getParcelableExtra(BUNDLE_ACTIVITY_ON_FINISH);
            activityClass = pad.getActivityClass();
        }

        return activityClass;
    }

    private void startActivity(Class<? extends Activity> onFinishActivityClass) {
        Intent intent = new Intent();
        intent.setClass(this, onFinishActivityClass);
        startActivity(intent);
    }

    private void finishTownsInstalling() {
        // The installing folder holds newly delivered towns, compared below against those already
        // installed in the towns folder.
        File towns = Configuration.getInstallingTownsFolder();
        List<TownDescriptor> townsToSearchForUpdate = Configuration.searchForTowns(towns);
        List<TownDescriptor> townsToReplace = Configuration.searchForTowns(Configuration.getTownsFolder());
        replaceTowns(townsToReplace, townsToSearchForUpdate);
        // The whole installing folder is deleted after the pass, whether or not each copy in it
        // was used.
        IO.deleteQuietly(towns);

    }

    private void replaceTowns(List<TownDescriptor> townsToReplace, List<TownDescriptor> townsToSearchForUpdate) {

        // A matched installed town is removed from the list even if replaceTown failed, so later
        // candidates cannot match it. For example, with installed town 7 at version 3 and
        // candidates 7 v4 then 7 v5, v4 replaces it and v5 is never compared.
        for (TownDescriptor replacement : townsToSearchForUpdate) {
            Iterator<TownDescriptor> i = townsToReplace.iterator();
            while (i.hasNext()) {
                TownDescriptor townDescriptor = i.next();
                if (townDescriptor.getTownId() == replacement.getTownId() && needToBeReplaced(townDescriptor, replacement)) {
                    replaceTown(replacement, townDescriptor);
                    i.remove();
                }
            }
        }

    }

    private boolean needToBeReplaced(TownDescriptor townDescriptor, TownDescriptor replacement) {
        try {
            // Versions compare as decimal integers, so "10" is newer than "9". Equal versions are
            // not replaced, and a version that is not numeric is logged and kept.
            Integer versionOfCurrentTown = Integer.valueOf(townDescriptor.getVersion());
            Integer versionOfTownToReplace = Integer.valueOf(replacement.getVersion());
            if (versionOfCurrentTown < versionOfTownToReplace) {
                return true;
            }

        } catch (NumberFormatException nfe) {
            Log.e("4geo", getClass().toString() + ", version has unexpected format", nfe);
        }
        return false;
    }

    private void replaceTown(TownDescriptor replacement, TownDescriptor townDescriptor) {

        try {
            TownsReplacer.replace(townDescriptor, replacement);
        } catch (TownManipulationException e) {
            // A failed replacement is only logged; startup continues with the installed copy.
            Log.e("4geo", getClass().toString() + ", Current town replacement error: ", e);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Each listener filters on its own request code, so results for other requests reach all
        // of them harmlessly.
        for (ActivityCompat.OnRequestPermissionsResultCallback listener : permissionsResultListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void register(ActivityCompat.OnRequestPermissionsResultCallback onRequestPermissionsResultCallback) {
        permissionsResultListeners.add(onRequestPermissionsResultCallback);
    }

    @Override
    public void onBackPressed() {
        //it needs to disallow exit from this screen
    }
}
