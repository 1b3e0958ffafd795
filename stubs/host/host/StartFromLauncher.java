/*
 * The start command (README): builds the sample towns, starts the towns server and photo service stand-ins,
 * starts the app in Robolectric from the launcher intent, follows it through AppHost, writes a PNG
 * of each screen it reaches and a log into the output folder, runs the taps named on the command
 * line, then stops the servers. It asserts nothing and is not a test.
 *
 *   StartFromLauncher [--out=FOLDER] [--installed] [--update] [--app-update] [TAP...]
 *
 * --out: the output folder (target/screens), whose towns folder is the app's; --installed: the
 * first sample town is installed there before the start; --update: the server also offers it at
 * version 4; --app-update: the market stand-in (townsserver.MarketServer) offers version 99.0,
 * published three days ago, with the build's signed APK. A TAP is click:TEXT, long:TEXT (touch and
 * hold), drag:TEXT (a finger on it moved up to the middle of the screen), check:TEXT (the check box
 * of the list row that shows TEXT), wait:TEXT (until a view shows TEXT), menu:TITLE (an item of the
 * options menu), type:TEXT (typed into the focused, else the first text field, then the keyboard's
 * action key), tapmap:X,Y and longmap:X,Y (a finger on the map at that map point, the second
 * held), fix:X,Y (a GPS fix at that map point), pick:FILE (the pending image-picker request
 * answered with the file) or back; each is followed by a screenshot once the app is quiet. Where
 * several views show TEXT, the topmost is touched.
 */
package host;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import photoservice.PhotoServiceStandIn;
import ru.pellatec.impl.photo.HessianTestRunner;
import ru.pellatec.system.Configuration;
import ru.pellatec.system.IO;
import ru.pellatec.view.MapFrames;
import townbuilder.SampleTowns;
import townbuilder.TownBuilder;
import townsserver.MarketServer;
import townsserver.TownsServer;

@RunWith(HessianTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {MapFrames.class, SignedArchives.class})
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StartFromLauncher {

    private static final long QUIET = 2000;

    public static void main(String[] args) throws Exception {
        File out = new File("target/screens");
        for (String arg : args) {
            if (arg.startsWith("--out=")) {
                out = new File(arg.substring(6));
            }
        }
        IO.deleteQuietly(out);
        File archives = new File(out, "server");
        archives.mkdirs();
        SampleTowns.build(archives);
        List<String> taps = new ArrayList<>();
        boolean appUpdate = false;
        for (String arg : args) {
            if (arg.equals("--app-update")) {
                appUpdate = true;
            } else if (arg.equals("--update")) {
                SampleTowns.buildVersion(SampleTowns.FIRST, 4, archives);
            } else if (arg.equals("--installed")) {
                TownBuilder.build(SampleTowns.FIRST, new File(out, "towns"));
            } else if (!arg.startsWith("--out=")) {
                taps.add(arg);
            }
        }
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("start.out", out.getAbsolutePath());
        System.setProperty("start.taps", String.join("\n", taps));
        Result result;
        try (TownsServer server = new TownsServer(archives); MarketServer market = new MarketServer(server);
                PhotoServiceStandIn photos = new PhotoServiceStandIn()) {
            if (appUpdate) {
                market.publish("99.0", new Date(System.currentTimeMillis() - 3 * 24 * 3600 * 1000L), MarketServer.BUILT_APK);
            }
            System.out.println("Towns server on " + TownsServer.updateServer() + " serving " + archives);
            result = new JUnitCore().run(Request.method(StartFromLauncher.class, "run"));
        }
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.out.println("Screens and log.txt in " + out);
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        File out = new File(System.getProperty("start.out"));
        try (PrintStream log = new PrintStream(new FileOutputStream(new File(out, "log.txt")), true, "UTF-8")) {
            ShadowLog.stream = log;
            Configuration.setTownsFolder(new File(out, "towns"));
            SignedArchives.install(MarketServer.BUILT_APK);
            AppHost host = new AppHost(log, out);
            host.launch().settle(QUIET);
            for (String tap : System.getProperty("start.taps").split("\n")) {
                if (tap.isEmpty()) {
                    continue;
                }
                log.println("host: tap " + tap);
                String text = tap.substring(tap.indexOf(':') + 1);
                String[] xy = text.split(",");
                if (tap.startsWith("click:")) {
                    host.click(text);
                } else if (tap.startsWith("drag:")) {
                    host.drag(text);
                } else if (tap.startsWith("long:")) {
                    host.longPress(text);
                } else if (tap.startsWith("check:")) {
                    host.check(text);
                } else if (tap.startsWith("wait:")) {
                    host.waitFor(text);
                } else if (tap.startsWith("menu:")) {
                    host.menu(text);
                } else if (tap.startsWith("type:")) {
                    host.type(text);
                } else if (tap.startsWith("tapmap:") || tap.startsWith("longmap:")) {
                    host.touchMap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]), tap.startsWith("longmap:"));
                } else if (tap.startsWith("fix:")) {
                    host.fix(Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
                } else if (tap.startsWith("pick:")) {
                    host.pick(new File(text));
                } else if (tap.equals("back")) {
                    host.back();
                } else {
                    throw new IllegalArgumentException("Unknown tap: " + tap);
                }
                host.settle(QUIET);
            }
        } finally {
            ShadowLog.stream = null;
        }
    }
}
