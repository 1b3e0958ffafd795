/*
 * Asks the update script which of the given towns have newer versions and returns the records the
 * server sends back. Any I/O failure is rethrown as an HttpException.
 */
package ru.pellatec.towns;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpException;

import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.system.Configuration;

/**
 * Asks the update server (Configuration.getUpdateScript) which of the given towns have newer
 * versions.
 */
public class UpdatableTownsReceiver {

    public Collection<TownUpdateData> getUpdateDataFor(List<TownDescriptor> towns) throws HttpException {
        try {
            // Example: town 5 at version 3 and town 8 at version 1 append towns=5:3,8:1 to the
            // script URL.
            return TownsServerRecords.get(Configuration.getUpdateScript() + "towns=" + TownsServerRecords.idList(towns, true));
        } catch (IOException e) {
            throw new HttpException("The town updates could not be had", e);
        }
    }
}
