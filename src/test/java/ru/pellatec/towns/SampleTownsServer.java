package ru.pellatec.towns;

import org.junit.rules.TemporaryFolder;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import host.AppHost;
import ru.pellatec.impl.TownDescriptor;
import ru.pellatec.jni.Database;
import ru.pellatec.system.Configuration;
import townbuilder.SampleTowns;
import townbuilder.TownBuilder;
import townsserver.TownsServer;

/**
 * Both sample towns on the towns server stand-in, an empty towns folder of the app, no chosen
 * town, and a host for the app.
 */
public class SampleTownsServer extends TemporaryFolder {
    public File archives;
    public File towns;
    public TownsServer server;
    public AppHost host;

    @Override
    protected void before() throws Throwable {
        super.before();
        archives = newFolder("server");
        towns = newFolder("towns");
        SampleTowns.build(archives);
        start();
        Database.disconnect();
        Configuration.resetTown();
        Configuration.setTownsFolder(towns);
        host = new AppHost(System.out, null);
    }

    /**
     * The first sample town installed and loaded, without opening a screen: the last town.
     */
    public File chooseFirstTown() throws Exception {
        File town = TownBuilder.build(SampleTowns.FIRST, towns);
        Configuration.loadTownQuietly(RuntimeEnvironment.getApplication(), new TownDescriptor(new File(town, "town.bin")));
        host.until(() -> !Configuration.isLoading(), "the town loaded");
        return town;
    }

    public void start() throws Exception {
        server = new TownsServer(archives);
    }

    public void stop() {
        server.close();
        server = null;
    }

    @Override
    protected void after() {
        if (server != null) {
            stop();
        }
        super.after();
    }
}
