/*
 * Builds the sample towns that the towns server stand-in (townsserver.TownsServer) offers:
 * sample-town.txt and second-town.txt beside this folder, and on demand a copy of a town with a
 * higher version (an update).
 */
package townbuilder;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.pellatec.system.IO;

public final class SampleTowns {

    public static final File FIRST = new File("stubs/townbuilder/sample-town.txt");
    public static final File SECOND = new File("stubs/townbuilder/second-town.txt");

    private SampleTowns() {
    }

    /**
     * Both sample towns, folders and archives, into the folder.
     */
    public static void build(File folder) throws IOException, SQLException {
        TownBuilder.build(FIRST, folder);
        TownBuilder.build(SECOND, folder);
    }

    /**
     * The town of the description with the given version: its archive is written into the folder as
     * FOLDERNAME-VERSION.tar.lzma (its tar holds the town's usual folder name). Returns the archive.
     */
    public static File buildVersion(File description, int version, File folder) throws IOException, SQLException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(description.toPath(), StandardCharsets.UTF_8)) {
            lines.add(line.startsWith("town ") ? line.replaceFirst("^(town\\s*\\|[^|]*\\|)[^|]*", "$1 " + version + " ") : line);
        }
        File work = Files.createTempDirectory("town-v" + version).toFile();
        File copy = new File(work, description.getName());
        Files.write(copy.toPath(), lines, StandardCharsets.UTF_8);
        File town = TownBuilder.build(copy, work);
        File archive = new File(folder, town.getName() + "-" + version + ".tar.lzma");
        Files.move(TownBuilder.archiveOf(town).toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
        IO.deleteQuietly(work);
        return archive;
    }
}
