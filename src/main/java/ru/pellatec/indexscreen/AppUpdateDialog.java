/*
 * Builds an alert with three buttons and a message kept in the fragment arguments, so the text
 * outlives recreation of the fragment. All buttons share one click handler that casts the hosting
 * activity to ResultListener, so that activity has to implement it. Positive goes to the market
 * choice, neutral to the manual download, and any other button to cancel. The dialog is dismissed
 * only when the called listener method returns true.
 */
package ru.pellatec.indexscreen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import ru.pellatec.R;

/**
 * Offers the application update: from the market, manually, or later. Each choice goes to the
 * hosting activity as a ResultListener, and a true answer dismisses the dialog.
 */
public class AppUpdateDialog extends DialogFragment {

    public interface ResultListener {
        boolean onUpdateFromPlayMarket(AppUpdateDialog dialog);

        boolean onUpdateManually(AppUpdateDialog dialog);

        boolean onCancelUpdate(AppUpdateDialog dialog);
    }

    private static final String MESSAGE = "message";

    /**
     * This replaces the whole argument bundle; without a call the dialog shows no message.
     */
    public void setMessage(String message) {
        Bundle arguments = new Bundle();
        arguments.putString(MESSAGE, message);
        setArguments(arguments);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The host is looked up at click time, so the activity current at that moment
                // receives the choice.
                ResultListener listener = (ResultListener) getActivity();
                boolean done;
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    done = listener.onUpdateFromPlayMarket(AppUpdateDialog.this);
                } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                    done = listener.onUpdateManually(AppUpdateDialog.this);
                } else {
                    done = listener.onCancelUpdate(AppUpdateDialog.this);
                }
                if (done) {
                    dismiss();
                }
            }
        };
        // A missing arguments bundle gives a null message rather than an exception.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments() != null ? getArguments().getString(MESSAGE) : null)
                .setPositiveButton(R.string.update_from_market, onClick)
                .setNeutralButton(R.string.download_and_install, onClick)
                .setNegativeButton(R.string.later, onClick)
                .create();
    }
}
