/*
 * Starts the app bound to one town id. loadBase first tries to load the installed town. If that
 * fails, a pool thread fetches the towns offered for download, picks the one with this id and
 * hands its descriptor to TownsInstallingService. The bootstrap listens to the service only
 * between start and stop, and onTownInstalled loads the town when this id is reported, so an
 * install that finishes outside that window is not seen here.
 */
package ru.pellatec;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ThreadPool;
import ru.pellatec.towns.DownloadableTownsReceiver;
import ru.pellatec.towns.TownUpdateData;
import ru.pellatec.towns.services.TownManipulationFailReason;
import ru.pellatec.towns.services.TownReplacementData;
import ru.pellatec.towns.services.TownsInstallingService;
import ru.pellatec.towns.services.TownsInstallingServiceListener;

/**
 * The single-town build: the bound town is loaded, and when it is not installed it is downloaded
 * and installed through TownsInstallingService, then loaded.
 */
public class SingleTownBootstrap extends Bootstrap implements TownsInstallingServiceListener {

    private final Activity activity;
    private final long townId;

    public SingleTownBootstrap(Activity activity, long townId) {
        this.activity = activity;
        this.townId = townId;
    }

    @Override
    public void start() {
        TownsInstallingService.addListener(this);
    }

    @Override
    public void stop() {
        TownsInstallingService.removeListener(this);
    }

    @Override
    public void loadBase() {
        // A true result means the town is installed and now loaded, so nothing more is needed.
        if (Configuration.loadTown(activity, townId)) {
            return;
        }
        // The list of downloadable towns is fetched on a pool thread rather than on the calling
        // thread.
        ThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty exclusion list asks for every downloadable town. The loop stops at
                    // the first town with the bound id, and if none matches, the miss is only
                    // logged.
                    for (TownUpdateData data : new DownloadableTownsReceiver().getDownloadableTownsWithout(Collections.<TownDescriptor>emptyList())) {
                        if (data.getTownDescriptor().getTownId() == townId) {
                            ArrayList<TownDescriptor> towns = new ArrayList<TownDescriptor>();
                            towns.add(data.getTownDescriptor());
                            Intent intent = new Intent(activity, TownsInstallingService.class);
                            // Only this one town is queued for installing.
                            intent.putParcelableArrayListExtra(TownsInstallingService.TOWNS_DESCRIPTORS_BUNDLE, towns);
                            activity.startService(intent);
                            return;
                        }
                    }
                    Log.e("4geo", "The town " + townId + " is not offered for download");
                } catch (IllegalStateException e) {
                    Log.e("4geo", "Could not receive downloadable towns", e);
                }
            }
        });
    }

    @Override
    public void onTownInstalled(TownDescriptor townDescriptor) {
        // The service reports every town it installs, so towns with other ids are ignored.
        if (townDescriptor.getTownId() == townId) {
            Configuration.loadTown(activity, townId);
        }
    }

    @Override
    public void onTownInstallingStarted(TownDescriptor townDescriptor) {
    }

    @Override
    public void onTownInstallingFinished(TownDescriptor townDescriptor) {
    }

    @Override
    public void onTownFailedInstalling(TownDescriptor townDescriptor, TownManipulationFailReason failReason, Throwable error) {
        // A failure is only logged, and nothing else is retried or shown.
        Log.e("4geo", "The town " + townId + " failed installing: " + failReason, error);
    }

    @Override
    public boolean consumeCurrentTownReplacementRefuse(TownReplacementData townReplacementData) {
        // Never consumes a replacement refusal.
        return false;
    }

    @Override
    public void onStartedInstalling() {
    }

    @Override
    public void onFinishedInstalling() {
    }

    @Override
    public void onTownInstallingProgress(TownDescriptor townDescriptor, int progressInPercent, String message) {
    }
}
