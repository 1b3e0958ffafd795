/*
 * Handles a tap on the download button. If the adapter reports no checked towns, it sets the
 * no-towns text on the toast it was given and shows it; otherwise it runs the starter it was
 * given. The same toast instance is reused, and its text is set before each show.
 */
package ru.pellatec.towns.ui;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import ru.pellatec.R;
import ru.pellatec.system.OnUiThreadRunner;

/**
 * The download button: starts installing the checked towns, or says that none is checked.
 */
final class TownsActivityDownloadButtonOnClickListener implements View.OnClickListener {

    private final Context context;
    private final TownsAdapter townsAdapter;
    private final Toast failToast;
    private final Runnable townsInstallationStarter;

    TownsActivityDownloadButtonOnClickListener(Context context, OnUiThreadRunner uiThreadRunner, TownsAdapter townsAdapter,
                                               Toast failToast, Runnable townsInstallationStarter) {
        this.context = context;
        this.townsAdapter = townsAdapter;
        this.failToast = failToast;
        this.townsInstallationStarter = townsInstallationStarter;
    }

    @Override
    public void onClick(View v) {
        // Empty means no town row's check box is on, as tracked by town id in the adapter.
        if (townsAdapter.getCheckedTowns().isEmpty()) {
            failToast.setText(context.getString(R.string.no_towns_checked));
            failToast.show();
        } else {
            townsInstallationStarter.run();
        }
    }
}
