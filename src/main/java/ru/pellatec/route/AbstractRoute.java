package ru.pellatec.route;

import android.graphics.Rect;

import java.util.List;

import ru.pellatec.system.Location;
import ru.pellatec.system.WorldOffset;

/**
 * What the found routes share as map selections: a route selects itself, by no geometry ids.
 */
public abstract class AbstractRoute implements Route {

	/**
	 * The envelope grown by the nodes in map coordinates (WorldOffset subtracted); null stays null
	 * until the first node.
	 */
	protected static Rect union(Rect envelope, List<Location> nodes) {
		for (Location node : nodes) {
			int x = (int) (node.x() - WorldOffset.x());
			int y = (int) (node.y() - WorldOffset.y());
			if (envelope == null) envelope = new Rect(x, y, x, y);
			else envelope.union(x, y);
		}
		return envelope;
	}

	@Override
	public long[] getSelectedIds() {
		return new long[0];
	}

	@Override
	public Object getExtra() {
		return this;
	}

	@Override
	public String getName() {
		return null;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}
}
