package ru.pellatec.impl.brothers;

import java.util.List;

/**
 * Chains of brother organizations: the branches of one brand.
 */
public interface BrotherChainsState {

    /**
     * The other organizations of the organization's chain; empty when it has none.
     */
    List<Long> getBrothersOf(long organizationId);
}
