package ru.pellatec.towns.services;

/**
 * Shows the progress of a town's download and unpacking.
 */
interface ProgressNotificator {

    /**
     * Returns false when the work is to stop.
     */
    boolean notifyAboutProgress(String title, String text, int percent);

    void cancel();

    interface Listener {
        /**
         * Returns false when the work is to stop.
         */
        boolean onTownInstallingProgress(String text, int percent);
    }
}
