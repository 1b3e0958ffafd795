/*
 * Shows installed towns and towns that can be downloaded, starts the installing service with the
 * checked towns, and updates rows from the service's callbacks. Everything is built in onStart and
 * detached and set to null in onStop. Callbacks that run on pool or service threads test those
 * fields for null so that they do nothing once the activity has stopped. Installed towns are
 * listed at once from disk, while the network lookup runs in TownsActivityUpdateDataRunnable on
 * the ThreadPool.
 */
package ru.pellatec.towns.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import ru.pellatec.LoadingActivity;
import ru.pellatec.ParcelableActivityData;
import ru.pellatec.PreferencesActivity;
import ru.pellatec.R;
import ru.pellatec.impl.CommonActivity;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.indexscreen.IndexActivity;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.OnUiThreadRunner;
import ru.pellatec.system.ThreadPool;
import ru.pellatec.towns.ChosenTownUpdater;
import ru.pellatec.towns.DownloadableTownsReceiver;
import ru.pellatec.towns.TownUpdateData;
import ru.pellatec.towns.TownsRemover;
import ru.pellatec.towns.services.TownManipulationFailReason;
import ru.pellatec.towns.services.TownReplacementData;
import ru.pellatec.towns.services.TownsInstallingService;
import ru.pellatec.towns.services.TownsInstallingServiceListener;

public final class TownsActivity extends CommonActivity implements TownsAdapterListener,
												                                   TownsInstallingServiceListener,
												                                   OnUiThreadRunner,
												                                   TownsActivityUpdateDataRunnable.Listener {
	private final DownloadableTownsReceiver downloadableTownsReceiver = new DownloadableTownsReceiver();
	private ListView townsListView;
	private TownsAdapter townsAdapter;
	private Toast failToast;
	private TownsAdapterElementsEditor townsAdapterEditor;
	/**
	 * Sends a copy of the adapter's checked towns to TownsInstallingService. The download-button
	 * listener is given this runnable to start an installation.
	 */
	private final Runnable townsInstallationStarter = new Runnable() {
		@Override
		public void run() {
			if (townsAdapter != null) {
				ArrayList<TownDescriptor> checkedTowns = new ArrayList<TownDescriptor>(townsAdapter.getCheckedTowns());
				final Intent intent = new Intent(TownsActivity.this, TownsInstallingService.class);
				intent.putParcelableArrayListExtra(TownsInstallingService.TOWNS_DESCRIPTORS_BUNDLE, checkedTowns);
				
				startService(intent);
			}
		}
	};
	private TownsActivityUpdateDataRunnable updateDataRunnable;
	private TownsActivityDownloadButtonOnClickListener downloadButtonOnClickListener;

	/**
	 * When an update of the current town is already prepared, it is applied first, and the screen
	 * opens through LoadingActivity, which is told to return to TownsActivity when it finishes.
	 */
	public static void startBy(Activity context) {
		if (ChosenTownUpdater.instance().getStatus() != ChosenTownUpdater.Status.UpdatePrepared) {
			context.startActivity(new Intent(context, TownsActivity.class));
		} else {
			ChosenTownUpdater.instance().updateCurrentTown(context, TownsActivity.class);

			final Intent intent = new Intent(LoadingActivity.INTENT_LOADING);
			intent.setClass(context, LoadingActivity.class);
			intent.putExtra(LoadingActivity.BUNDLE_ACTIVITY_ON_FINISH, new ParcelableActivityData(TownsActivity.class));

			context.startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.towns_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
        switch (id) {
		case R.id.menu_options:
			final Intent intent = new Intent(getApplicationContext(), PreferencesActivity.class);
            intent.setAction(PreferencesActivity.SHOW);
            startActivity(intent);
			return true;
		case R.id.close:
			// Sends the task to the background rather than finishing the activity.
			moveTaskToBack(true);
			return true;
		default:
			return false;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// Detaches in roughly the reverse order of onStart. The nulling below is what the null
		// checks in the background callbacks rely on.
		townsAdapterEditor.clear();
		
		townsAdapterEditor.removeListener(townsAdapter);
		
		townsAdapter.removeListener(this);
		
		TownsInstallingService.removeListener(this);
		failToast = null;
		townsListView = null;
		townsAdapter = null;
		townsAdapterEditor = null;
		updateDataRunnable = null;
		downloadButtonOnClickListener = null;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.towns_view);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Created with empty text. showToast sets the failure reason before each show.
		failToast = Toast.makeText(this, "", Toast.LENGTH_LONG);
		
		TownsInstallingService.addListener(this);
		townsAdapterEditor = new TownsAdapterElementsEditor(this);
		townsAdapter = new TownsAdapter(this, this, 0, new ArrayList<TownsAdapterElement>());
		// The editor changes the rows and the adapter listens to it, so the adapter must be
		// registered before any towns are added.
		townsAdapterEditor.addListener(townsAdapter);
		townsAdapter.addListener(this);
		final List<TownDescriptor> installedTownsList = Configuration.searchForTowns(Configuration.getTownsFolder());
		townsAdapterEditor.addInstalledTowns(installedTownsList);
		
		this.townsListView = (ListView) findViewById(R.id.townsList);
		townsListView.setAdapter(townsAdapter);
		townsListView.setClickable(true);
		
		registerForContextMenu(townsListView);
		
		updateDataRunnable = new TownsActivityUpdateDataRunnable(this, townsAdapterEditor, this);
		
		downloadButtonOnClickListener = new TownsActivityDownloadButtonOnClickListener(this, this,
				townsAdapter, failToast, townsInstallationStarter);
		findViewById(R.id.downloadButtonLayout).setOnClickListener(downloadButtonOnClickListener);
		findViewById(R.id.downloadButton).setOnClickListener(downloadButtonOnClickListener);
		
		ThreadPool.execute(new Runnable() {
			@Override
			public void run() {
				// Copied into a local because onStop may set the field to null while this task is
				// waiting on the pool.
				final TownsActivityUpdateDataRunnable updateData = updateDataRunnable;
				if(updateData != null) {
					updateData.run();
					
					// If an installation was already running when the activity started, its towns
					// are marked as downloading once the lists are filled.
					if(TownsInstallingService.isInstallingInProgress()) {
						onStartedInstalling();
					}
				}
			}
		});
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if(v.getId() == R.id.townsList) {
			ListView lv = (ListView) v;
			AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo) menuInfo;
			final TownsAdapterElement selected =
					(TownsAdapterElement) lv.getItemAtPosition(acmi.position);
			// Only installed-town rows get a "remove" item.
			if(selected instanceof TownsAdaptersInstalledTown) {
				final TownsAdaptersInstalledTown townItem = (TownsAdaptersInstalledTown) selected;
				MenuItem delete = menu.add(getString(R.string.to_remove));
				delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						// Deletes the town, drops its row, and then lists it again as downloadable
						// if the server offers it.
						TownsRemover.removeTown(townItem.getTownId(), TownsActivity.this);
						townsAdapterEditor.removeInstalledTown(townItem.getTownDescriptor());
						
						moveInstalledTownToDownloadableTowns(townItem);
						
						return true;
					}
				});
			}
		} 
	}
	
	private void moveInstalledTownToDownloadableTowns(TownsAdaptersInstalledTown townItem) {
		Collection<TownUpdateData> listOfTownsToDownload;

		try {
			// Passes an empty exclusion list so the just-removed town is not filtered out. If the
			// list cannot be fetched, the error is logged and the row simply disappears.
			listOfTownsToDownload = downloadableTownsReceiver.getDownloadableTownsWithout(Collections.<TownDescriptor> emptyList());
		} catch (IllegalStateException e) {
			Log.e("4geo", "Could not receive downlodabale towns for list updating!", e);
			return;
		}
		
		for (TownUpdateData townData : listOfTownsToDownload) {
			// Every entry whose id matches is added, so duplicates on the server would give
			// duplicate rows.
			if(townData.getTownDescriptor().getTownId() == townItem.getTownId()) {
				townsAdapterEditor.addDownloadableTown(townData);
			}
		}
	}

	@Override
	public void onInstalledTownClicked(long townId) {
		// A corrupted database keeps the user on this screen with a hint to download the latest
		// version.
		if (Configuration.getInstance().isTownDatabaseCorrupted(townId)) {
			Toast.makeText(TownsActivity.this,
						   getString(R.string.download_the_latest_database_version),
						   Toast.LENGTH_LONG).show();
			return;
		}
		
		Intent intent;
		// Goes through LoadingActivity when loadTown returns true, and straight to IndexActivity
		// otherwise. In both cases this activity finishes.
		if (Configuration.loadTown(this, townId)) {
			intent = new Intent(LoadingActivity.INTENT_LOADING);
			intent.setClass(this, LoadingActivity.class);
		} else {
			intent = new Intent();
			intent.setClass(this, IndexActivity.class);
		}
		
		startActivity(intent);
		this.finish();
	}

	@Override
	public boolean consumeCurrentTownReplacementRefuse(TownReplacementData townData) {
		final ChosenTownUpdater townUpdater = ChosenTownUpdater.instance();
		// Hands the refused replacement to ChosenTownUpdater and applies it at once. A non-null
		// descriptor means the update took effect, so the row is marked as installed. The method
		// always returns true.
		townUpdater.prepareUpdateOf(townData);
		
		final TownDescriptor descriptor = townUpdater.updateCurrentTownQuietly(this);
		
		if (descriptor != null) {
			onTownInstalled(descriptor);
		}
		
		return true;
	}
	
	@Override
	public void onTownInstalled(TownDescriptor townDescriptor) {
		if(townsAdapterEditor != null) {
			townsAdapterEditor.hideLoadingTextOfElementWith(townDescriptor);
			townsAdapterEditor.markAsDownloadedElementWith(townDescriptor);
		}
	}

	@Override
	public void onTownFailedInstalling(TownDescriptor townDescriptor,
										TownManipulationFailReason reason, Throwable t) {
		if(townsAdapterEditor != null) {
			townsAdapterEditor.hideLoadingTextOfElementWith(townDescriptor);
		
			showToast(reason);
			
			logFail(townDescriptor, reason, t);
		}
	}
	
	@Override
	public void onStartedInstalling() {
		if(townsAdapterEditor != null) {
			Collection<TownDescriptor> townsInProgress = TownsInstallingService.getBeingInstalledTowns();
			
			townsAdapterEditor.setDownloadingTownsStatus(townsInProgress);
		}
	}

	@Override
	public void onFinishedInstalling() {
		if(updateDataRunnable != null && townsAdapterEditor != null) {
			// One refresh is queued, the status is cleared and the downloadable rows are emptied,
			// and then a second refresh is queued. Both may run on the pool at the same time.
			ThreadPool.execute(updateDataRunnable);
			townsAdapterEditor.unsetStatus();
			
			townsAdapterEditor.clearDownloadableTowns();
			ThreadPool.execute(updateDataRunnable);
		}
		// Unchecking is posted to the UI thread, and the adapter is checked there again because
		// onStop may run in between.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (townsAdapter != null) {
					townsAdapter.uncheckElements();
				}
			}
		});
	}
	
	@Override
	public void notifyUiDataChanged() {
		if (townsAdapter != null) {
			townsAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onInternetConnectionFailed() {
		if(townsAdapterEditor != null) {
			
			townsAdapterEditor.setInternetUnavailableStatus(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Reads the field when the click happens, so a retry after onStop hands null
					// to ThreadPool.execute.
					ThreadPool.execute(updateDataRunnable);
				}
			});
		}
	}
	
	@Override
	public void onUpdateAvailable(Collection<TownUpdateData> listOfTownsToUpdate) {
		if(townsAdapter != null && townsListView != null) {
			List<TownDescriptor> descriptors = new ArrayList<TownDescriptor>(listOfTownsToUpdate.size());
			for (TownUpdateData update : listOfTownsToUpdate) {
				descriptors.add(update.getTownDescriptor());
			}
			// Checks the rows of towns that have updates, so the download button will send them to
			// the installing service.
			townsAdapter.checkElements(descriptors);
		}
	}
				
	private void showToast(final TownManipulationFailReason reason) {
		// The Toast is reused. Its text is replaced with the reason each time, on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (failToast != null) {
					failToast.setText(reason.getReason());
					failToast.show();
				}
			}
		});
	}
	
	private void logFail(TownDescriptor townDescriptor, TownManipulationFailReason reason, Throwable t) {
		// The throwable part is left out when no throwable was passed.
		final String throwableMessage = (t != null ? ", throwable: " + t.getMessage() : "");
		Log.e("4geo", "Failed installing a town, id: " + townDescriptor.getTownId()
				+ ", name: " + townDescriptor.getTownName() + ", reason: " + reason + throwableMessage);
	}
	
	@Override
	public void onTownInstallingStarted(TownDescriptor townDescriptor) {
		townsAdapter.onTownsInstallingStarted(townDescriptor);
	}
	
	@Override
	public void onTownInstallingFinished(TownDescriptor townDescriptor) {
		// Copied into a local so that a concurrent onStop cannot null it between the check and the
		// call.
		final TownsAdapter adapter = townsAdapter;
		if (adapter != null) {
			adapter.onTownInstallingFinished(townDescriptor);
		}
	}
	
	@Override
	public void onTownInstallingProgress(TownDescriptor townDescriptor,
			int progress, String operation) {
		townsAdapter.onTownInstallingProgress(townDescriptor, progress, operation);
	}
}
