/*
 * An immutable organization record that can be passed between Android components as a Parcel. The
 * constructor turns null texts into empty strings. writeToParcel writes two longs and then three
 * strings, and CREATOR reads them back in the same order through the same constructor. The copy
 * therefore ends up with equal fields.
 */
package ru.pellatec.impl.database;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An organization of the town, with its texts in the database locale. The texts are never null.
 */
public class Organization implements Parcelable {

    private final long id;
    private final long buildingId;
    private final String name;
    private final String address;
    private final String comment;

    public Organization(long id, long buildingId, String name, String address, String comment) {
        this.id = id;
        this.buildingId = buildingId;
        // Replacing null with "" keeps every getter non-null, both for objects read from the
        // database and for objects rebuilt from a parcel.
        this.name = name == null ? "" : name;
        this.address = address == null ? "" : address;
        this.comment = comment == null ? "" : comment;
    }

    public long getId() {
        return id;
    }

    public long getBuildingId() {
        return buildingId;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getComment() {
        return comment;
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel: id, buildingId, name,
        // address, comment. Swapping any two would mix up the fields.
        out.writeLong(id);
        out.writeLong(buildingId);
        out.writeString(name);
        out.writeString(address);
        out.writeString(comment);
    }

    /**
     * Android looks up this static field by name to rebuild Organization objects from a Parcel.
     */
    public static final Parcelable.Creator<Organization> CREATOR = new Parcelable.Creator<Organization>() {
        @Override
        public Organization createFromParcel(Parcel in) {
            return new Organization(in.readLong(), in.readLong(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public Organization[] newArray(int size) {
            return new Organization[size];
        }
    };
}
