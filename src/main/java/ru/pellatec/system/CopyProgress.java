package ru.pellatec.system;

/**
 * Receives the running count of copied bytes; a false answer, or isContinuing() turning false,
 * stops the copy.
 */
public interface CopyProgress {
    boolean progress(int totalBytes);

    boolean isContinuing();
}
