/*
 * Unpacks a downloaded town archive with LZMAUtils into a "<archive name>.dir" folder beside it in
 * the installing-towns folder. It reports progress as the second half (50 to 100) of the scale the
 * downloader starts, and the notificator's answer can stop the unpacking. It returns the folder,
 * or null after an IOException.
 */
package ru.pellatec.towns.services;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import ru.pellatec.R;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.CopyProgress;
import ru.pellatec.system.IO;
import ru.pellatec.system.LZMAUtils;

final class TownsExtractor {
	private final Context context;
	private final ProgressNotificator notificator;
	
	public TownsExtractor(Context context, ProgressNotificator notificator) {
		this.context = context;
		this.notificator = notificator;
	}

	public File extract(File townArchive, final String townName, final int extractedFileSize) {
		File extractedDir = null;
		
		try {
			File installingFolder = Configuration.getInstallingTownsFolder();
			extractedDir = new File(installingFolder, townArchive.getName() + ".dir");
			LZMAUtils.unpack(townArchive, extractedDir, new CopyProgress() {
				boolean isContinuing = true;
				
				@Override
				public boolean progress(int bytes) {
					// Offsets by 50 to continue after the download's 0..50 range, so 300 of 600
					// extracted bytes gives 25 + 50 = 75.
					isContinuing = notificator.notifyAboutProgress(context.getText(R.string.update_unpacking_title).toString(),
							context.getText(R.string.update_unpacking) + " " + townName, (int)((float)bytes / extractedFileSize * 50) + 50);
					
					return isContinuing;
				}
				
				@Override
				public boolean isContinuing() {
					return isContinuing;
				}
			});
		} catch (IOException e) {
			// Removes whatever was unpacked before the failure, then returns null in place of a
			// half-filled folder.
			IO.deleteQuietly(extractedDir);
			extractedDir = null;
		}
		
		return extractedDir;
	}
}
