/*
 * Runs a ViewData's two phases: loading on AsyncTask's worker thread, then display on the UI
 * thread, with a progress dialog shown while loading.
 */
package ru.pellatec.impl;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Loads a ViewData in the background behind a progress dialog, shows it, then runs onFinished.
 */
public class ViewDataAsyncTask<T extends ViewData> extends AsyncTask<T, Void, T> {

	private final ProgressDialog progressDialog;
	private final Runnable onFinished;

	public ViewDataAsyncTask(Context context, CharSequence message, Runnable onFinished) {
		this.progressDialog = new ProgressDialog(context);
		this.progressDialog.setMessage(message);
		this.onFinished = onFinished;
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@SafeVarargs
	@Override
	protected final T doInBackground(T... data) {
		// Only the first argument is loaded, so execute must be given at least one.
		data[0].loadInBackground();
		return data[0];
	}

	@Override
	protected void onPostExecute(T data) {
		progressDialog.dismiss();
		data.display();
		// Runs after display, so onFinished sees the data already shown. It must not be null.
		onFinished.run();
	}
}
