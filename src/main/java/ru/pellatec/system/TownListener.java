package ru.pellatec.system;

/**
 * Told when the geometry of a newly chosen town has been loaded.
 */
public interface TownListener {
    void onTownGeometryLoaded();
}
