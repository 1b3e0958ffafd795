/*
 * Turns progress reports into one ongoing, undismissable system notification with a 0..100
 * progress bar, always posted under the same id. Reports are throttled to one every 500 ms. Only a
 * report that actually posts a notification also asks the listener whether to go on, so any
 * cancellation is picked up at those throttled moments. cancel() removes the notification by that
 * same id.
 */
package ru.pellatec.towns.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import java.util.ArrayList;

import ru.pellatec.R;
import ru.pellatec.view.AnimatedIcons;

final class TownsInstallingServiceNotificator implements ProgressNotificator {
	private final static int NOTIFY_INTERVAL = 500;
	private final static int NOTIFICATION_ID = 2000;
	
	private final NotificationManager notificationManager;
	private final Context context;
	private final ProgressNotificator.Listener listener;
	/**
	 * Starts at 0, so the first report always posts. It is updated only in notifyTime(), which
	 * means only when a notification is really built.
	 */
	private long lastNotifyTime;
	
	TownsInstallingServiceNotificator(Context context, ProgressNotificator.Listener listener) {
		this.context = context;
		this.listener = listener;
		
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	@Override
	public boolean notifyAboutProgress(String title, String text, int status) {
		boolean isContinuing = true;
		
		if (!isFrequentUpdate()) {
			notificationManager.notify(NOTIFICATION_ID,
					progressNotification(AnimatedIcons.uploadIcon(), title, text, status));
			if (null != listener) {
				isContinuing = listener.onTownInstallingProgress(text, status);
			}
		}
		
		return isContinuing;
	}
	
	private boolean isFrequentUpdate() {
		return ((System.currentTimeMillis() - lastNotifyTime) < NOTIFY_INTERVAL);
	}
	
	/**
	 * The caller passes its title as "text" and its text as "tickerText". The title therefore goes
	 * to the Notification constructor and the text to the layout's text view.
	 */
	private Notification progressNotification(int iconResource, String text,
			  String tickerText, int progress) {
		
		RemoteViews contentView = new RemoteViews(context.getPackageName(), 
				                                  R.layout.download_layout);
		contentView.setImageViewResource(R.id.image, iconResource);
		contentView.setTextViewText(R.id.text, tickerText);
		// The maximum of 100 matches the combined scale: the downloader fills 0..50 and the
		// extractor fills 50..100.
		contentView.setProgressBar(R.id.progress_bar, 100, progress, false);
		
		Intent emptyIntent = new Intent(context, TownsInstallingService.class);
		// Tapping the notification starts the installing service with an empty descriptor list
		// rather than a new batch of towns.
		emptyIntent.putParcelableArrayListExtra(TownsInstallingService.TOWNS_DESCRIPTORS_BUNDLE, new ArrayList<>());
		
		Notification notification = new Notification(iconResource, text, notifyTime());
		notification.contentView = contentView;
		notification.contentIntent = pending(emptyIntent);
		
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		return notification;
	}
	
	private long notifyTime() {
		// Setting the time here, while the notification is built, is what starts the next 500 ms
		// quiet period.
		lastNotifyTime = System.currentTimeMillis();
		return lastNotifyTime;
	}
	
	private PendingIntent pending(Intent intent) {
		// Request code 0 with FLAG_CANCEL_CURRENT replaces the pending intent from any earlier
		// notification.
		return PendingIntent.getService(context, 0, intent,
					        PendingIntent.FLAG_CANCEL_CURRENT);
	}

	@Override
	public void cancel() {
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
