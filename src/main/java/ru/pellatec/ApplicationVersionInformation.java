package ru.pellatec;

/**
 * A published application version: its name and the epoch milliseconds it was published at.
 */
public class ApplicationVersionInformation {

    private final String name;
    private final long time;

    public ApplicationVersionInformation(String name, long time) {
        this.name = name;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public long getTime() {
        return time;
    }
}
