package ru.pellatec.towns;

import java.util.Collection;
import java.util.List;

import org.apache.http.HttpException;

import ru.pellatec.impl.TownDescriptor;

/**
 * Asks the update server (Configuration.getUpdateScript) which of the given towns have newer
 * versions.
 */
public class UpdatableTownsReceiver {

    public Collection<TownUpdateData> getUpdateDataFor(List<TownDescriptor> towns) throws HttpException {
        throw new UnsupportedOperationException("the update.php request and response of the town update server are not written yet");
    }
}
