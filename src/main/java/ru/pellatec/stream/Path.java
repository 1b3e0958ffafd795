package ru.pellatec.stream;

/**
 * A geometry path read from the data files, drawable through its android form; its centre is
 * where a label is anchored.
 */
public interface Path {
    android.graphics.Path androidPath();

    float centerX();

    float centerY();
}
