/*
 * A map pin at integer coordinates, tied to an organization id. Each pin gets an id from a counter
 * shared by all instances, and equality and hashing use only that id, so two pins with the same
 * fields are still different. Each pin builds its own PinsGroup containing itself. The name is
 * never null, and getName cuts it short and adds an ellipsis from the string resources.
 */
package ru.pellatec.view.impl.pins;

import java.util.concurrent.atomic.AtomicLong;

import ru.pellatec.Mobile4geo;
import ru.pellatec.R;

/**
 * A pin. Map objects may contain a number of pins located on them
 * 
 */
public class Pin {
	private final long id;
	private final int pinX;
	private final int pinY;
	private final long organizationId;
	private final PinsGroup pinsGroup;
	private String name;
    private boolean special;
    private boolean isDrawable = true;
	/**
	 * Shared by every Pin. incrementAndGet hands out 1, 2, 3 and so on without repeats, even
	 * across threads.
	 */
	private static AtomicLong sequenceId = new AtomicLong(0);

	//
	// Constructor(s)
	//
	public Pin(int x, int y, long organizationId) {
		this.id = sequenceId.incrementAndGet();
		this.pinX = x;
		this.pinY = y;
		this.organizationId = organizationId;
		// Passes this before the constructor has finished, so name is still unset at that moment.
		this.pinsGroup = new PinsGroup(this);
		this.name = "";
	}

	public long getId() {
		return id;
	}

	public int getX() {
		return pinX;
	}

	public int getY() {
		return pinY;
	}

	public long getOrganizationId() {
		return organizationId;
	}

	public PinsGroup getPinsGroup() {
		return pinsGroup;
	}

    public void setSpecial(boolean val) {
        this.special = val;
    }

    public boolean isSpecial() {
        return this.special;
    }

    public void setName(String name){
        // null is stored as "" so that getName can call length without checking.
        if (name != null)
            this.name = name;
        else
            this.name = "";

    }

    public String getName(int preferredMaxLength) {
        if (name.length() <= preferredMaxLength) {
            return name;
        }

        // we should strip preferredMaxLength chars and add 'ellipsis'
        return name.substring(0, preferredMaxLength) + Mobile4geo.getAppContext().getString(R.string.ellipsis);
    }

    @Override
    public boolean equals(Object obj) {
       // id is unique
       return (obj instanceof Pin && ((Pin) obj).id == this.id);
    }

    @Override
    public int hashCode() {
        // must stay consistent with equals
        // id is unique
        return Long.valueOf(id).hashCode();
    }

    public boolean isDrawable() {
        return isDrawable;
    }

    public void setDrawable(boolean isDrawable) {
        this.isDrawable = isDrawable;
    }

}
