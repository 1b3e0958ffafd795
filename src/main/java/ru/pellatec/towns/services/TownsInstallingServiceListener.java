package ru.pellatec.towns.services;

import ru.pellatec.impl.TownDescriptor;

/**
 * Events of TownsInstallingService. They arrive on the service's worker thread.
 */
public interface TownsInstallingServiceListener {

    void onTownInstallingStarted(TownDescriptor townDescriptor);

    void onTownInstalled(TownDescriptor townDescriptor);

    void onTownInstallingFinished(TownDescriptor townDescriptor);

    void onTownFailedInstalling(TownDescriptor townDescriptor, TownManipulationFailReason failReason, Throwable error);

    /**
     * Offered an update of the chosen town, which cannot be replaced while it is open. True means
     * the listener applied it.
     */
    boolean consumeCurrentTownReplacementRefuse(TownReplacementData townReplacementData);

    void onStartedInstalling();

    void onFinishedInstalling();

    void onTownInstallingProgress(TownDescriptor townDescriptor, int progressInPercent, String message);
}
