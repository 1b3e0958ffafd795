/*
 * Stand-in for the crash-reporting SDK (not served): it only logs the kits it is started with.
 * Starting it again is harmless.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static Fabric instance;

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (instance == null) {
            instance = new Fabric();
            for (Kit kit : kits)
                Log.i("Fabric", "started " + kit.getClass().getSimpleName());
        }
        return instance;
    }
}
