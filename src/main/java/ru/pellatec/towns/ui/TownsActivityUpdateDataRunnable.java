/*
 * Refreshes the town list from the network on a pool thread. It first shows a loading status, then
 * scans installed towns on disk. It then fetches update data for those towns and the downloadable
 * towns that are not installed. Both fetches finish before any row changes. Sizes are updated, the
 * listener is told which towns have updates, and the downloadable rows are replaced.
 */
package ru.pellatec.towns.ui;

import android.content.Context;

import java.util.Collection;
import java.util.List;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.ContextRunnable;
import ru.pellatec.towns.DownloadableTownsReceiver;
import ru.pellatec.towns.TownUpdateData;
import ru.pellatec.towns.UpdatableTownsReceiver;

final class TownsActivityUpdateDataRunnable extends ContextRunnable {
	final private UpdatableTownsReceiver updatableTownsReceiver = new UpdatableTownsReceiver();
	final private DownloadableTownsReceiver downloadableTownsReceiver = new DownloadableTownsReceiver();
	final private TownsAdapterElementsEditor townsAdapterEditor;
	final private Listener listener;
	
	public interface Listener {
		void onUpdateAvailable(Collection<TownUpdateData> listOfTownsToUpdate);
		void onInternetConnectionFailed();
	}
	
	public TownsActivityUpdateDataRunnable(Context context, TownsAdapterElementsEditor townsAdapterEditor, Listener listener) {
		setContext(context);
		this.townsAdapterEditor = townsAdapterEditor;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		// The loading status is set first, and both outcomes below clear it again with
		// unsetStatus.
		townsAdapterEditor.setLoadingDownloadableTownsStatus();

		final List<TownDescriptor> installedTownsList = Configuration.searchForTowns(Configuration.getTownsFolder());		
		
		try {
			Collection<TownUpdateData> listOfTownsToUpdate = updatableTownsReceiver.getUpdateDataFor(installedTownsList);
			// The installed list is passed as the exclusion list, so installed towns never show up
			// as downloadable.
			Collection<TownUpdateData> listOfTownsToDownload = downloadableTownsReceiver.getDownloadableTownsWithout(installedTownsList);
			townsAdapterEditor.updateSizesBy(listOfTownsToUpdate);
			
			if (null != listener) {
				// The listener is told about updates before the downloadable rows are replaced, so
				// the checked update rows are already set when the new rows appear.
				listener.onUpdateAvailable(listOfTownsToUpdate);
			}
			
			townsAdapterEditor.clearDownloadableTowns();
			townsAdapterEditor.addDownloadableTowns(listOfTownsToDownload);
			townsAdapterEditor.unsetStatus();
		} catch (Exception e) {
			townsAdapterEditor.clearDownloadableTowns();
			townsAdapterEditor.unsetStatus();
			
			if ((null != listener)) {
				listener.onInternetConnectionFailed();
			}
		}
	}
}
