package ru.pellatec.impl.database;

/**
 * A map object of the town (a building, a street, a route station...), named by its dtype.
 */
public class Geoobject {

    private final long id;
    private final String dtype;

    public Geoobject(long id, String dtype) {
        this.id = id;
        this.dtype = dtype;
    }

    public long getId() {
        return id;
    }

    public String getDtype() {
        return dtype;
    }
}
