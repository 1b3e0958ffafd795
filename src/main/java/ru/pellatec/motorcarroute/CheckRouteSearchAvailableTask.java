package ru.pellatec.motorcarroute;

import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.pellatec.system.Configuration;

/**
 * Checks whether the chosen town has route data: the motorcar folder and the public transport
 * folder are each available when they hold files. Listeners learn whether any routing is possible.
 */
public class CheckRouteSearchAvailableTask extends AsyncTask<File, Void, boolean[]> {

	public interface Listener {
		void onCheckFinished(boolean available);
	}

	private final List<Listener> listeners = new ArrayList<>();

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public boolean isCheckInProgress() {
		return getStatus() == Status.RUNNING;
	}

	@Override
	protected boolean[] doInBackground(File... folders) {
		return new boolean[] { hasFiles(folders[0]), hasFiles(folders[1]) };
	}

	private static boolean hasFiles(File folder) {
		String[] files = folder.list();
		return files != null && files.length > 0;
	}

	@Override
	protected void onPostExecute(boolean[] available) {
		Configuration.setMotorcarAvaliable(available[0]);
		Configuration.setPublicAvaliable(available[1]);
		for (Listener listener : listeners) listener.onCheckFinished(available[0] || available[1]);
	}
}
