package ru.pellatec.system;

import android.content.Context;

/**
 * A Runnable that holds the context it runs for.
 */
public abstract class ContextRunnable implements Runnable {

    private Context context;

    protected void setContext(Context context) {
        this.context = context;
    }

    protected Context getContext() {
        return context;
    }
}
