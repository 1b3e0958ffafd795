package ru.pellatec.towns;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;

import ru.pellatec.impl.NotATownException;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.jni.Database;
import ru.pellatec.system.Configuration;
import ru.pellatec.towns.services.TownManipulationException;
import ru.pellatec.towns.services.TownReplacementData;

/**
 * Applies an update of the town that is open now: the town is closed, replaced on disk and
 * loaded again.
 */
public final class ChosenTownUpdater {

    public enum Status {
        Idle, UpdatePrepared
    }

    private static final ChosenTownUpdater INSTANCE = new ChosenTownUpdater();

    private TownReplacementData replacementData;

    private ChosenTownUpdater() {
    }

    public static ChosenTownUpdater instance() {
        return INSTANCE;
    }

    public synchronized Status getStatus() {
        return replacementData == null ? Status.Idle : Status.UpdatePrepared;
    }

    public synchronized void prepareUpdateOf(TownReplacementData townReplacementData) {
        replacementData = townReplacementData;
    }

    /**
     * Loads the updated town without opening a screen. Returns it, or null when nothing was
     * prepared or the replacement failed.
     */
    public TownDescriptor updateCurrentTownQuietly(Context context) {
        TownDescriptor town = replace();
        if (town != null) {
            Configuration.loadTownQuietly(context, town);
        }
        return town;
    }

    /**
     * Loads the updated town, then opens the given activity.
     */
    public void updateCurrentTown(Activity activity, Class<? extends Activity> onFinishActivity) {
        TownDescriptor town = replace();
        if (town != null) {
            Configuration.loadTown(activity, town, onFinishActivity);
        }
    }

    private synchronized TownDescriptor replace() {
        if (replacementData == null) {
            return null;
        }
        TownDescriptor current = replacementData.getCurrentTown();
        TownDescriptor replacement = replacementData.getReplacement();
        replacementData = null;
        try {
            Database.disconnect();
            Configuration.resetTown();
            TownsReplacer.replace(current, replacement);
            return new TownDescriptor(new File(current.getTownDirectory(), "town.bin"));
        } catch (TownManipulationException | NotATownException e) {
            Log.e("4geo", "The chosen town could not be updated", e);
            return null;
        }
    }
}
