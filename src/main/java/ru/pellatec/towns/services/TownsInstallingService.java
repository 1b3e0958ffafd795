/*
 * Runs town installs as an Android service. Each start intent's list of town descriptors goes onto
 * one shared worker thread, so batches run one after another, and the service stops that start id
 * when its batch ends. For each town it finds the server record, downloads and unpacks the
 * archive, then either offers a chosen-town update to the listeners or moves the town into the
 * towns folder. Every stage is reported to the static listener list. Cancellation arrives as a
 * CANCEL message through the bound Messenger and takes effect when the next progress callback
 * returns false.
 */
package ru.pellatec.towns.services;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.pellatec.impl.NotATownException;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.IO;
import ru.pellatec.towns.DownloadableTownsReceiver;
import ru.pellatec.towns.TownUpdateData;
import ru.pellatec.towns.TownsReplacer;
import ru.pellatec.towns.UpdatableTownsReceiver;

/**
 * Downloads, unpacks and installs the towns of each start intent, one batch after another, and
 * tells the listeners. A bound client cancels the running batch with message CANCEL. An update
 * of the chosen town is offered to the listeners; if none applies it, it stays in the installing
 * folder until the next launch.
 */
public class TownsInstallingService extends Service implements ProgressNotificator.Listener {

    public static final String TOWNS_DESCRIPTORS_BUNDLE = "ru.pellatec.towns.services.TownUpdateService.TOWNS_DESCRIPTORS_BUNDLE";
    public static final int CANCEL = 13257953;

    /**
     * Static, so listeners registered while no service instance exists still receive later events.
     * The copy-on-write list lets the worker iterate while other threads add or remove listeners.
     */
    private static final List<TownsInstallingServiceListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * A batch's towns are added only when the worker begins that batch, so a batch still queued
     * behind another is not listed yet.
     */
    private static final List<TownDescriptor> beingInstalledTowns = new CopyOnWriteArrayList<>();
    /**
     * A single thread for the whole process, so batches from different start intents never
     * overlap.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static volatile boolean installingInProgress;

    /**
     * Reset at the start of each batch, so a CANCEL stops only the batch running at that moment
     * and later queued batches proceed.
     */
    private volatile boolean cancelled;
    private volatile TownDescriptor currentTown;
    private TownsInstallingServiceNotificator notificator;
    private TownsDownloader downloader;
    private TownsExtractor extractor;

    /**
     * Runs on the main looper and only sets the flag, which the worker reads in
     * onTownInstallingProgress.
     */
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CANCEL) {
                cancelled = true;
            }
        }
    });

    public static void addListener(TownsInstallingServiceListener listener) {
        listeners.add(listener);
    }

    public static void removeListener(TownsInstallingServiceListener listener) {
        listeners.remove(listener);
    }

    public static boolean isInstallingInProgress() {
        return installingInProgress;
    }

    public static Collection<TownDescriptor> getBeingInstalledTowns() {
        // Copied before wrapping, so the caller gets a snapshot that later removals do not change.
        return Collections.unmodifiableList(new ArrayList<>(beingInstalledTowns));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificator = new TownsInstallingServiceNotificator(this, this);
        downloader = new TownsDownloader(this, notificator);
        extractor = new TownsExtractor(this, notificator);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final List<TownDescriptor> towns = intent == null ? null
                : intent.<TownDescriptor>getParcelableArrayListExtra(TOWNS_DESCRIPTORS_BUNDLE);
        // A null intent or a missing or empty list queues nothing.
        if (towns == null || towns.isEmpty()) {
            return START_NOT_STICKY;
        }
        // The town list is captured per intent. stopSelf(startId) stops the service only if no
        // later start id has arrived, so batches still queued keep it running.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                install(towns);
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    private void install(List<TownDescriptor> towns) {
        cancelled = false;
        beingInstalledTowns.addAll(towns);
        installingInProgress = true;
        for (TownsInstallingServiceListener listener : listeners) {
            listener.onStartedInstalling();
        }
        // Failures are per town: a failing town is reported and the loop moves on.
        // onTownInstallingFinished fires for every town either way.
        for (TownDescriptor town : towns) {
            currentTown = town;
            for (TownsInstallingServiceListener listener : listeners) {
                listener.onTownInstallingStarted(town);
            }
            try {
                install(town);
            } catch (TownInstallingFailure failure) {
                for (TownsInstallingServiceListener listener : listeners) {
                    listener.onTownFailedInstalling(town, failure.reason, failure.getCause());
                }
            }
            beingInstalledTowns.remove(town);
            for (TownsInstallingServiceListener listener : listeners) {
                listener.onTownInstallingFinished(town);
            }
        }
        currentTown = null;
        installingInProgress = false;
        for (TownsInstallingServiceListener listener : listeners) {
            listener.onFinishedInstalling();
        }
        notificator.cancel();
    }

    private void install(TownDescriptor town) throws TownInstallingFailure {
        // Throws before any download when the server has no record for the town.
        TownUpdateData data = findUpdateData(town);
        File archive = downloader.downloadTown(town.getTownName(), data.getLink(), data.getSize());
        if (archive == null) {
            throw new TownInstallingFailure(TownManipulationFailReason.DOWNLOADING_FAIL, null);
        }
        File extracted = extractor.extract(archive, town.getTownName(), data.getExtractedSize());
        // The archive is deleted whether unpacking succeeded or not.
        IO.deleteQuietly(archive);
        if (extracted == null) {
            throw new TownInstallingFailure(TownManipulationFailReason.UNPACKING_FAIL, null);
        }
        List<TownDescriptor> found = Configuration.searchForTowns(extracted);
        if (found.isEmpty()) {
            IO.deleteQuietly(extracted);
            throw new TownInstallingFailure(TownManipulationFailReason.UNPACKING_FAIL, null);
        }
        // Only the first town found in the unpacked tree is installed.
        TownDescriptor newTown = found.get(0);

        TownDescriptor chosenTown = Configuration.getChosenTown();
        // The open town is not swapped here. Its update is offered to the listeners until one
        // returns true. The unpacked files stay where they are, and this town gets no
        // onTownInstalled.
        if (chosenTown != null && chosenTown.getTownId() == newTown.getTownId()) {
            TownReplacementData replacementData = new TownReplacementData(chosenTown, newTown);
            for (TownsInstallingServiceListener listener : listeners) {
                if (listener.consumeCurrentTownReplacementRefuse(replacementData)) {
                    break;
                }
            }
            return;
        }

        File installed = null;
        try {
            String installingPath = Configuration.getInstallingTownsFolder().getAbsolutePath();
            for (TownDescriptor installedTown : Configuration.searchForTowns(Configuration.getTownsFolder())) {
                // A match under the installing folder is an unpacked copy rather than an installed
                // town, so it is skipped and the fresh unpack is never matched against itself.
                if (installedTown.getTownId() == newTown.getTownId()
                        && !installedTown.getTownDirectory().getAbsolutePath().startsWith(installingPath)) {
                    // The new town moves into the installed town's existing directory, so
                    // installed keeps pointing at the right place.
                    TownsReplacer.replace(installedTown, newTown);
                    installed = installedTown.getTownDirectory();
                    break;
                }
            }
            if (installed == null) {
                // When the town sits directly in the extraction root, that root's name is not
                // reused and the town id names the folder. For example, town 42 goes to 42 in the
                // towns folder.
                String name = newTown.getTownDirectory().equals(extracted)
                        ? String.valueOf(newTown.getTownId()) : newTown.getTownDirectory().getName();
                installed = new File(Configuration.getTownsFolder(), name);
                // An existing target directory is refused rather than overwritten.
                if (installed.exists() || !newTown.getTownDirectory().renameTo(installed)) {
                    throw new TownManipulationException("Cannot move " + newTown.getTownDirectory() + " to " + installed);
                }
            }
            // Clears whatever is left of the unpack, since the town directory has already been
            // moved out of it.
            IO.deleteQuietly(extracted);
            // Built from the moved location, so listeners get paths inside the towns folder.
            TownDescriptor installedTown = new TownDescriptor(new File(installed, "town.bin"));
            for (TownsInstallingServiceListener listener : listeners) {
                listener.onTownInstalled(installedTown);
            }
        } catch (TownManipulationException | NotATownException e) {
            // The unpack is deleted on failure as well, including a replacement left in place
            // after TownsReplacer rolled back.
            IO.deleteQuietly(extracted);
            throw new TownInstallingFailure(TownManipulationFailReason.INSTALLING_FAIL, e);
        }
    }

    /**
     * The server record of the town: an update of an installed town, or else a downloadable one.
     */
    private TownUpdateData findUpdateData(TownDescriptor town) throws TownInstallingFailure {
        try {
            // Updates are checked first, so an installed town gets its newer version. Both lookups
            // go to the server, and any exception, unchecked ones included, becomes
            // DOWNLOADING_FAIL.
            for (TownUpdateData data : new UpdatableTownsReceiver().getUpdateDataFor(Collections.singletonList(town))) {
                if (data.getTownDescriptor().getTownId() == town.getTownId()) {
                    return data;
                }
            }
            // An empty without-list asks for every town on offer.
            for (TownUpdateData data : new DownloadableTownsReceiver().getDownloadableTownsWithout(Collections.<TownDescriptor>emptyList())) {
                if (data.getTownDescriptor().getTownId() == town.getTownId()) {
                    return data;
                }
            }
        } catch (Exception e) {
            throw new TownInstallingFailure(TownManipulationFailReason.DOWNLOADING_FAIL, e);
        }
        // Reached when neither list holds the town's id.
        throw new TownInstallingFailure(TownManipulationFailReason.DOWNLOADING_FAIL, null);
    }

    @Override
    public boolean onTownInstallingProgress(String text, int percent) {
        // Read once, so every listener of this callback is given the same town.
        TownDescriptor town = currentTown;
        for (TownsInstallingServiceListener listener : listeners) {
            listener.onTownInstallingProgress(town, percent, text);
        }
        // Returning false once CANCEL has arrived is how the cancellation reaches the step that is
        // running.
        return !cancelled;
    }

    /**
     * Carries the reason shown to listeners. The cause may be null.
     */
    private static final class TownInstallingFailure extends Exception {
        private final TownManipulationFailReason reason;

        TownInstallingFailure(TownManipulationFailReason reason, Throwable cause) {
            super(cause);
            this.reason = reason;
        }
    }
}
