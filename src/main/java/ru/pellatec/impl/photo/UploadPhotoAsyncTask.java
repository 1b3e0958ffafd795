/*
 * Uploads one photo for the currently selected geoobject as an Android AsyncTask. On the UI
 * thread, onPreExecute builds a key from the object's id and the selection's base point shifted by
 * the world offset. It then checks the stream's reported size against a 20 MB limit and the free
 * heap, reads the whole stream into memory and shows a progress dialog. Any failed check closes
 * the stream, reports the outcome through a toast and an analytics event, and cancels the task.
 * doInBackground sends the prepared PhotoBean through the photo service, and onPostExecute
 * dismisses the dialog and reports success or connection problems.
 */
package ru.pellatec.impl.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.GoogleAnalytics;
import ru.pellatec.system.IO;
import ru.pellatec.system.WorldOffset;
import ru.pellatec.view.impl.selection.SelectionState;
import ru.cyneza.photos.PhotoBean;
import ru.cyneza.photos.PhotoKey;
import ru.cyneza.photos.PhotoService;

public class UploadPhotoAsyncTask extends AsyncTask<Void, Void, Boolean> {
	
	private static String CANCEL = "Отмена";
	
	private final Toast failureToast;
	private final Toast successToast;
	private final Toast connectionProblemsToast;
	private final Toast notEnoughOfFreeSpaceToast;
	private final Toast photoSizeIsTooLargeToast;
	
	private final Activity activity;
	private final SelectionState selectionState ;
	private final InputStream photoFileStream;
	private final ProgressDialog uploadPhotoProgressDialog;
	
	/**
	 * Set only at the end of a successful onPreExecute; each failing path there leaves it null and
	 * cancels the task.
	 */
	private PhotoBean photoBean;
	
	/**
	 * Divides a byte count to get megabytes: 20 MB is 20 × 1048576 = 20971520 bytes, so a
	 * 25000000-byte photo gives about 23.8 and is rejected.
	 */
	private static float BYTES_TO_MEGABYTES_DIVIDER = 1048576.0f;
	private static float MAX_PHOTO_SIZE_MB = 20.0f;
	
	public UploadPhotoAsyncTask(final Activity activity, final SelectionState selectionState, final InputStream photoFileStream) {
		this.activity = activity;
		this.selectionState = selectionState;
		this.photoFileStream = photoFileStream;
		
		failureToast = Toast.makeText(
				activity,
				R.string.photo_upload_failure,
				Toast.LENGTH_LONG
		);
		
		successToast = Toast.makeText(
				activity,
				R.string.photo_upload_success,
				Toast.LENGTH_LONG
		);
		
		connectionProblemsToast = Toast.makeText(
				activity,
				R.string.photo_upload_connection_problems,
				Toast.LENGTH_LONG
		);
		
		notEnoughOfFreeSpaceToast = Toast.makeText(
				activity,
				R.string.not_enough_of_free_space,
				Toast.LENGTH_LONG
		);
		
		// The limit is formatted into the message once here, so a change to MAX_PHOTO_SIZE_MB also
		// changes the toast text.
		photoSizeIsTooLargeToast = Toast.makeText(
				activity,
				String.format(activity.getString(R.string.photo_size_is_too_large), MAX_PHOTO_SIZE_MB),
				Toast.LENGTH_LONG
		);
		
		uploadPhotoProgressDialog = new ProgressDialog(activity);
		uploadPhotoProgressDialog.setTitle(
				Mobile4geo.getAppContext().getString(R.string.please_wait)
		);
		uploadPhotoProgressDialog.setMessage(
				activity.getString(R.string.photo_uploading_in_progress)
		);
		
		// AsyncTask does not call onPostExecute for a cancelled task, so the dialog has to be
		// dismissed here as well as cancelling the task.
		uploadPhotoProgressDialog.setButton(
				activity.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int whichButton) {
				    	UploadPhotoAsyncTask.this.cancel(true);
				    	uploadPhotoProgressDialog.dismiss();
				    }
				}
		);
	}
	
	@Override
	protected void onPreExecute() {
		// The photo is keyed by the selection's base point, moved into world coordinates by adding
		// the current world offset, together with the selected object's id.
		final float cursorWorldX = selectionState.getBasePointX() + WorldOffset.x();
		final float cursorWorldY = selectionState.getBasePointY() + WorldOffset.y();
		final long geoobjectId = selectionState.getSelectedGeoobject().getId();
		final PhotoKey photoKey = new PhotoKey(geoobjectId, cursorWorldX , cursorWorldY);
		
		final int photoSize;
		try {
			// available() is only an estimate of the photo size (a provider's stream may tell less
			// or nothing), so the checks below see it first and the whole stream once it is read.
			photoSize = photoFileStream.available();
		} catch (IOException e) {
			IO.closeQuietly(photoFileStream);
			onUploadFailure();
			cancel(true);
			return;
		}
		
		if (photoSize / BYTES_TO_MEGABYTES_DIVIDER > MAX_PHOTO_SIZE_MB) {
			IO.closeQuietly(photoFileStream);
			onPhotoSizeIsTooLarge();
			cancel(true);
			return;
		}
		
		// This is the heap the runtime may still grow into before reaching its limit; free space
		// already inside the current heap is not counted.
		final long freeMemory = Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory();
	
		if (photoSize > freeMemory) {
			IO.closeQuietly(photoFileStream);
			onNotEnoughOfFreeSpace();
			cancel(true);
			return;
		}
		
		// The reported size only sets the buffer's first capacity; when it is 0, the buffer grows
		// as chunks arrive.
		final ByteArrayOutputStream photoBuffer = new ByteArrayOutputStream(photoSize);
		final byte[] chunk = new byte[8192];
		
		try {
			// A read may return fewer bytes than asked, so the stream is read to its end, and no
			// further than the size limit.
			for (int count; photoBuffer.size() / BYTES_TO_MEGABYTES_DIVIDER <= MAX_PHOTO_SIZE_MB
					&& (count = photoFileStream.read(chunk)) != -1; ) {
				photoBuffer.write(chunk, 0, count);
			}
			photoFileStream.close();
			
			// The loop checks the limit before each read, so the buffer can pass 20 MB by at most
			// one 8192-byte chunk, which this check then rejects; the stream is already closed at
			// this point.
			if (photoBuffer.size() / BYTES_TO_MEGABYTES_DIVIDER > MAX_PHOTO_SIZE_MB) {
				onPhotoSizeIsTooLarge();
				cancel(true);
				return;
			}
			
			photoBean = new PhotoBean();
			photoBean.setArray(photoBuffer.toByteArray());
			photoBean.setKey(photoKey);
			
			// The dialog appears only after a successful read, so none of the failure paths above
			// has to dismiss it.
			uploadPhotoProgressDialog.show();
		} catch (Exception e) {
			// Any failure here is reported as lack of free space
			IO.closeQuietly(photoFileStream);
			onNotEnoughOfFreeSpace();
			cancel(true);
			return;
		}
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		// The service is chosen by the selected geoobject's id; any exception while sending
		// becomes a false result rather than propagating.
		final PhotoService photoService = Configuration.getPhotoServiceV5(selectionState.getSelectedGeoobject().getId());
		
		try {
			photoService.sendPhotos(photoBean);
		} catch (Exception e) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		uploadPhotoProgressDialog.dismiss();
		
		// A false result, whatever exception caused it, is reported as connection problems;
		// failureToast is used only when the stream's size cannot be read.
		if (result) {
			onUploadSuccess();
		} else {
			onConnectionProblems();
		}
	}

	/**
	 * Each reporting helper sends an analytics event with the same category and attempt action and
	 * a label naming the outcome, then shows its prebuilt toast; they are called from onPreExecute
	 * and onPostExecute.
	 */
	private void onPhotoSizeIsTooLarge() {
		GoogleAnalytics.sendEvent(
				activity,
				activity.getString(R.string.ga_category_photo_upload),
				activity.getString(R.string.ga_action_photo_upload_attempt),
				activity.getString(R.string.photo_size_is_too_large)
		);
		
		photoSizeIsTooLargeToast.show();
	}
	
	private void onNotEnoughOfFreeSpace() {
		GoogleAnalytics.sendEvent(
				activity,
				activity.getString(R.string.ga_category_photo_upload),
				activity.getString(R.string.ga_action_photo_upload_attempt),
				activity.getString(R.string.ga_label_not_enough_of_free_space)
		);
		
		notEnoughOfFreeSpaceToast.show();
	}
	
	private void onUploadFailure() {
		GoogleAnalytics.sendEvent(
				activity,
				activity.getString(R.string.ga_category_photo_upload),
				activity.getString(R.string.ga_action_photo_upload_attempt),
				activity.getString(R.string.ga_label_photo_upload_failure)
		);
		
		failureToast.show();
	}
	
	private void onConnectionProblems() {
		GoogleAnalytics.sendEvent(
				activity,
				activity.getString(R.string.ga_category_photo_upload),
				activity.getString(R.string.ga_action_photo_upload_attempt),
				activity.getString(R.string.ga_label_connection_problems)
		);
		
		connectionProblemsToast.show();
	}

	private void onUploadSuccess() {
		GoogleAnalytics.sendEvent(
				activity,
				activity.getString(R.string.ga_category_photo_upload),
				activity.getString(R.string.ga_action_photo_upload_attempt),
				activity.getString(R.string.ga_label_photo_upload_success)
		);
		
		successToast.show();
	}
	
}
