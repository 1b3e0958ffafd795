package ru.pellatec.towns.services;

/**
 * A town could not be replaced, moved or removed on disk.
 */
public class TownManipulationException extends Exception {

    public TownManipulationException(String message) {
        super(message);
    }
}
