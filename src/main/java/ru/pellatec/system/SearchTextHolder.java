package ru.pellatec.system;

/**
 * The search text of the running process.
 */
public final class SearchTextHolder {

    private static volatile String text = "";

    private SearchTextHolder() {
    }

    public static void reset() {
        text = "";
    }
}
