package ru.pellatec.impl.style;

/**
 * Which geometry model serves a layer.
 */
public final class StyledLayersInfo {

    private StyledLayersInfo() {
    }

    /**
     * Every layer is read from the binary geometry file for now.
     */
    public static boolean shouldUseNewGeometriesModelFor(int layerId) {
        return false;
    }
}
