package ru.pellatec.system;

/**
 * Runs work on the UI thread; activities provide it already.
 */
public interface OnUiThreadRunner {

    void runOnUiThread(Runnable action);
}
