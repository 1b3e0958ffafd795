package ru.pellatec.impl;

/**
 * A folder's town.bin is missing or unreadable.
 */
public class NotATownException extends Exception {

    public NotATownException(String message, Throwable cause) {
        super(message, cause);
    }
}
