package ru.pellatec.impl.brothers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pellatec.stream.BinaryDataStream;

/**
 * Chains from a town's chains.bin. A read error is logged and the chains read before it are kept.
 *
 * chains.bin, big-endian, BinaryDataStream conventions:
 * <pre>
 *   int    number of chains
 *   then for each chain:
 *     int    number of organizations
 *     long   organization id, that many times
 * </pre>
 */
public class BrotherChainsStateFile implements BrotherChainsState {

    private final Map<Long, List<Long>> chains = new HashMap<>();

    public BrotherChainsStateFile(File chainsBin) {
        try {
            BinaryDataStream stream = new BinaryDataStream(new BufferedInputStream(new FileInputStream(chainsBin)));
            try {
                int chainsCount = stream.rawReadInt();
                for (int i = 0; i < chainsCount; i++) {
                    int size = stream.rawReadInt();
                    List<Long> chain = new ArrayList<>(size);
                    for (int j = 0; j < size; j++) {
                        chain.add(stream.rawReadLong());
                    }
                    for (Long organizationId : chain) {
                        chains.put(organizationId, chain);
                    }
                }
            } finally {
                stream.close();
            }
        } catch (IOException e) {
            Log.e("4geo", "Chains could not be read from " + chainsBin, e);
        }
    }

    @Override
    public List<Long> getBrothersOf(long organizationId) {
        List<Long> chain = chains.get(organizationId);
        if (chain == null) {
            return Collections.emptyList();
        }

        List<Long> brothers = new ArrayList<>(chain);
        brothers.remove(Long.valueOf(organizationId));
        return brothers;
    }
}
