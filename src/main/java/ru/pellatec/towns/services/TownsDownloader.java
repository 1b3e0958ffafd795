/*
 * Downloads one town archive from a URL into the installing-towns folder and reports its progress
 * as the first half (0 to 50) of a combined 0 to 100 scale. Each progress callback passes through
 * the notificator, and its answer decides whether the copy goes on. The caller gets the local
 * file, or null if the copy failed or was stopped.
 */
package ru.pellatec.towns.services;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import ru.pellatec.R;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.CopyProgress;
import ru.pellatec.system.IO;

final class TownsDownloader {
	private final static int DOWNLOADING_TIMEOUT = 10000;
	
	private final ProgressNotificator notificator;
	private final Context context;
	
	public TownsDownloader(Context context, ProgressNotificator notificator) {
		this.context = context;
		this.notificator = notificator;
	}

	/**
	 * The local name is the text after the last "/" of the link, so "a/b/town.7z" gives "town.7z".
	 * A link with no "/" is used whole, because lastIndexOf returns -1. Returns null on any
	 * IOException or when IO.copy reports false.
	 */
	public File downloadTown(final String townName, String updateLink, final int fileSize) {
		String fname = updateLink.substring(updateLink.lastIndexOf("/") + 1);
		File localTownFile = new File(Configuration.getInstallingTownsFolder(), fname);
		
		InputStream iStream = null;
		FileOutputStream oStream = null;
		boolean success;
		
		try {
			URL url = new URL(updateLink);
			URLConnection connection = url.openConnection();
			// Only reads are limited to 10 seconds. The connect step keeps the URLConnection
			// default.
			connection.setReadTimeout(DOWNLOADING_TIMEOUT);
			iStream = connection.getInputStream();
			oStream = new FileOutputStream(localTownFile);
			
			success = IO.copy(iStream, oStream, new CopyProgress() {
				// Holds the notificator's last answer, so isContinuing() repeats what the previous
				// progress call returned.
				boolean isContinuing = true;
				
				@Override
				public boolean progress(int bytes) {
					// Scales the copied bytes into 0..50, so 500 of 1000 bytes gives 25. A
					// fileSize of zero makes the float division infinite or NaN, which the int
					// cast turns into Integer.MAX_VALUE or 0.
					isContinuing = notificator.notifyAboutProgress(context.getText(R.string.update_downloading_title).toString(),
							context.getText(R.string.update_downloading) + " " + townName, (int)((float)bytes / fileSize * 50));

					return isContinuing;
				}
				
				@Override
				public boolean isContinuing() {
					return isContinuing;
				}
			});
		} catch (IOException e) {
			// Either stream may still be null if the failure came before it was opened. The partly
			// written file is deleted, so a failed download leaves nothing behind.
			IO.closeQuietly(iStream);
			IO.closeQuietly(oStream);
			IO.deleteQuietly(localTownFile);
			return null;
		}
		
		IO.closeQuietly(iStream);
		IO.closeQuietly(oStream);
		
		return success ? localTownFile : null;
	}
}
