/*
 * Records what the installing service reports to its listeners so tests can assert on it. Progress
 * percents and failure reasons go into lists, and a latch opens when the whole install ends. The
 * constructor registers the recorder with the service, so it must be created before an install
 * starts. The final callback unregisters it. The chosen town's replacement is answered with false.
 */
package ru.pellatec.towns.services;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import ru.pellatec.impl.TownDescriptor;

/**
 * Records what TownsInstallingService tells its listeners; takes no replacement of the chosen town.
 */
public class InstallRecorder implements TownsInstallingServiceListener {
    /**
     * Copy-on-write, so a test can iterate a list while callbacks are still adding to it.
     */
    public final List<Integer> progress = new CopyOnWriteArrayList<>();
    public final List<TownManipulationFailReason> failures = new CopyOnWriteArrayList<>();
    public final CountDownLatch finished = new CountDownLatch(1);

    public InstallRecorder() {
        TownsInstallingService.addListener(this);
    }

    @Override
    public void onTownInstallingProgress(TownDescriptor town, int percent, String message) {
        progress.add(percent);
    }

    @Override
    public void onTownFailedInstalling(TownDescriptor town, TownManipulationFailReason reason, Throwable error) {
        failures.add(reason);
    }

    @Override
    public void onFinishedInstalling() {
        // The recorder is removed before the latch counts down, so a test that resumes on the
        // latch finds it already unregistered.
        TownsInstallingService.removeListener(this);
        finished.countDown();
    }

    @Override
    public boolean consumeCurrentTownReplacementRefuse(TownReplacementData replacement) {
        return false;
    }

    @Override
    public void onTownInstallingStarted(TownDescriptor town) {
    }

    @Override
    public void onTownInstalled(TownDescriptor town) {
    }

    @Override
    public void onTownInstallingFinished(TownDescriptor town) {
    }

    @Override
    public void onStartedInstalling() {
    }
}
