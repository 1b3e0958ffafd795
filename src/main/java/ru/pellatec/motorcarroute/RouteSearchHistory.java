/*
 * Stores every town's searches as one serialized ArrayList in the app's files folder. Each add
 * reads the whole list, appends one item and rewrites the file. The public methods are
 * synchronized on the class, so these read-modify-write steps do not interleave. getHistory
 * filters by the chosen town's id and is empty when no town is chosen.
 */
package ru.pellatec.motorcarroute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pellatec.Mobile4geo;
import ru.pellatec.system.Configuration;

/**
 * Route searches, kept in a file of the application. getHistory gives those of the chosen town.
 */
public final class RouteSearchHistory {

	private static final String FILE_NAME = "route_search_history";

	private RouteSearchHistory() {}

	public static synchronized void addHistoryItem(RouteSearchHistoryItem item) {
		List<RouteSearchHistoryItem> items = read();
		items.add(item);
		// Throws IllegalStateException when the file cannot be written.
		write(items);
	}

	public static synchronized Collection<RouteSearchHistoryItem> getHistory() {
		List<RouteSearchHistoryItem> result = new ArrayList<>();
		if (!Configuration.isTownChosen()) return result;
		long townId = Configuration.getChosenTown().getTownId();
		for (RouteSearchHistoryItem item : read())
			if (item.getTownId() == townId) result.add(item);
		return result;
	}

	public static synchronized void clear() {
		// Removes the items of all towns, not only the chosen one.
		file().delete();
	}

	private static File file() {
		return new File(Mobile4geo.getAppContext().getFilesDir(), FILE_NAME);
	}

	@SuppressWarnings("unchecked")
	private static List<RouteSearchHistoryItem> read() {
		File file = file();
		// No file yet, as before the first add, reads as an empty list.
		if (!file.exists()) return new ArrayList<>();
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
			return (List<RouteSearchHistoryItem>) in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			// an unreadable history is dropped
			return new ArrayList<>();
		}
	}

	private static void write(List<RouteSearchHistoryItem> items) {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file()))) {
			// Copying makes the stored object an ArrayList whatever list is passed in, matching
			// the cast in read.
			out.writeObject(new ArrayList<>(items));
		} catch (IOException e) {
			throw new IllegalStateException("route search history cannot be written", e);
		}
	}
}
