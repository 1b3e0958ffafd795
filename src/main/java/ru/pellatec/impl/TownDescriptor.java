/*
 * Identifies a town in one of two ways. Parsing town.bin also sets the folder to the file's
 * parent, while a given id, name and version leave the folder null. Equality compares all four
 * fields, so an installed town and the same town known only from the server differ, while the hash
 * uses id and version alone. Parceling writes the fields in a fixed order, and the private
 * constructor restores them, folder included.
 */
package ru.pellatec.impl;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import ru.pellatec.stream.BinaryDataStream;

/**
 * A town: id, name and numeric version, read from the town.bin in its folder, or taken from a
 * server record (then without a folder).
 *
 * town.bin, big-endian, BinaryDataStream conventions:
 * <pre>
 *   long   town id
 *   UTF    town name (not null)
 *   int    version
 * </pre>
 */
public class TownDescriptor implements Parcelable {

    private final long townId;
    private final String townName;
    private final String version;
    private final File townDirectory;

    public TownDescriptor(File townBin) throws NotATownException {
        try {
            // Fields are read in the file's order: id, then name, then the int version. The
            // version is kept as its decimal text, so version 7 becomes "7".
            BinaryDataStream stream = new BinaryDataStream(new FileInputStream(townBin));
            try {
                townId = stream.rawReadLong();
                townName = stream.readUTF();
                version = String.valueOf(stream.rawReadInt());
            } finally {
                // The stream is closed even when a read fails. The IOException is then reported as
                // a NotATownException naming the file.
                stream.close();
            }
        } catch (IOException e) {
            throw new NotATownException("Unreadable town file " + townBin, e);
        }

        // A readable file without a name is rejected as not a town, with no cause attached.
        if (townName == null) {
            throw new NotATownException("Town file without a name " + townBin, null);
        }

        // The folder holding town.bin is taken as the town's folder.
        townDirectory = townBin.getParentFile();
    }

    public TownDescriptor(long townId, String townName, String version) {
        this(townId, townName, version, null);
    }

    /**
     * Used by the parcel creator so that a folder survives a round trip. The public three-argument
     * constructor passes null.
     */
    private TownDescriptor(long townId, String townName, String version, File townDirectory) {
        this.townId = townId;
        this.townName = townName;
        this.version = version;
        this.townDirectory = townDirectory;
    }

    public long getTownId() {
        return townId;
    }

    public String getTownName() {
        return townName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Null for a town known only from the server.
     */
    public File getTownDirectory() {
        return townDirectory;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TownDescriptor)) {
            return false;
        }

        TownDescriptor other = (TownDescriptor) obj;
        return townId == other.townId && same(townName, other.townName) && same(version, other.version)
                && same(townDirectory, other.townDirectory);
    }

    /**
     * Null-tolerant equality: two nulls are equal, and a null never equals a value.
     */
    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Uses only fields that equals also compares, so equal descriptors hash alike. For
        // example, id 5 with version "3" gives 5 * 31 + 51 = 206.
        return Long.valueOf(townId).hashCode() * 31 + (version == null ? 0 : version.hashCode());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(townId);
        out.writeString(townName);
        out.writeString(version);
        // A missing folder is written as a null string, which createFromParcel turns back into
        // null.
        out.writeString(townDirectory == null ? null : townDirectory.getPath());
    }

    public static final Parcelable.Creator<TownDescriptor> CREATOR = new Parcelable.Creator<TownDescriptor>() {
        @Override
        public TownDescriptor createFromParcel(Parcel in) {
            // Reads must follow the exact order in which writeToParcel wrote the fields.
            long townId = in.readLong();
            String townName = in.readString();
            String version = in.readString();
            String directory = in.readString();
            return new TownDescriptor(townId, townName, version, directory == null ? null : new File(directory));
        }

        @Override
        public TownDescriptor[] newArray(int size) {
            return new TownDescriptor[size];
        }
    };
}
