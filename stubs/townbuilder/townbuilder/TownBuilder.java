/*
 * A stand-in for the maker's server-side data production: builds a town folder (town.bin and the
 * town database db, made from the app's schema.sql) and its archive as the towns server hands it
 * out (a tar packed as LZMA-alone, what ru.pellatec.system.LZMAUtils unpacks), from a readable
 * description such as sample-town.txt beside this file, whose top comment gives the format.
 *
 * Run from the project's root:
 *   mvn -B -ntp -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=townbuilder.TownBuilder \
 *       -Dexec.args="stubs/townbuilder/sample-town.txt /tmp/towns"
 */
package townbuilder;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.tukaani.xz.LZMA2Options;
import org.tukaani.xz.LZMAOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import ru.pellatec.impl.queries.Query;
import ru.pellatec.system.IO;

public final class TownBuilder {

    private static final String SCHEMA = "/ru/pellatec/impl/database/schema.sql";
    static final String[] LOCALES = {"ru-RU", "en-US"};
    /** The FTS tables of each locale, as res/raw/fts.json names them. */
    private static final String[] FTS_SUFFIXES = {"", "_en"};

    private TownBuilder() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("Usage: TownBuilder DESCRIPTION TOWNS_FOLDER");
            System.exit(2);
        }

        File town = build(new File(args[0]), new File(args[1]));
        System.out.println("Built " + town + " and " + archiveOf(town));
    }

    /**
     * Builds the town into townsFolder/(folder name), and its archive beside that folder
     * (archiveOf). Returns the town folder.
     */
    public static File build(File description, File townsFolder) throws IOException, SQLException {
        List<String[]> records = read(description);
        String[] town = records.get(0);
        if (!town[0].equals("town")) {
            throw new IOException("The description must start with its town record: " + description);
        }

        File folder = new File(townsFolder, town[3]);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create " + folder);
        }

        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(folder, "town.bin")))) {
            out.writeLong(Long.parseLong(town[1]));
            out.writeUTF(town[4]);
            out.writeInt(Integer.parseInt(town[2]));
        }

        File db = new File(folder, "db");
        Files.deleteIfExists(db.toPath());
        // the driver itself, not DriverManager: each Robolectric sandbox loads its own copy of it
        try (Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + db.getPath(), new Properties())) {
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                for (String sql : schema().split(";")) {
                    if (!sql.trim().isEmpty()) {
                        statement.execute(sql);
                    }
                }
            }
            TransportBuilder.write(connection, records, new File(folder, "transport"));
            fill(connection, records);
            GeometryWriter.write(folder, records, connection);
            connection.commit();
        }

        MotorcarRoutingWriter.write(records, folder);

        archive(folder, archiveOf(folder));
        SummaryEntriesWriter.write(archiveOf(folder), records);
        return folder;
    }

    public static File archiveOf(File townFolder) {
        return new File(townFolder.getParentFile(), townFolder.getName() + ".tar.lzma");
    }

    /**
     * Records without blank lines and comments, each split into its trimmed fields; an empty field
     * is null.
     */
    private static List<String[]> read(File description) throws IOException {
        List<String[]> records = new ArrayList<>();
        for (String line : Files.readAllLines(description.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                continue;
            }

            String[] fields = line.split("\\|", -1);
            for (int i = 0; i < fields.length; i++) {
                fields[i] = fields[i].trim().isEmpty() ? null : fields[i].trim();
            }
            records.add(fields);
        }

        return records;
    }

    private static String schema() throws IOException {
        try (InputStream in = TownBuilder.class.getResourceAsStream(SCHEMA)) {
            if (in == null) {
                throw new IOException("Not on the class path: " + SCHEMA);
            }

            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            IO.copy(in, bytes);
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
        }
    }

    private static void fill(Connection db, List<String[]> records) throws SQLException {
        Map<String, String[]> streets = new HashMap<>();
        Map<String, String[]> addresses = new HashMap<>();
        for (String[] r : records) {
            switch (r[0]) {
                case "town":
                    insert(db, "town (id, country_phone_code, offset_x, offset_y)", r[1], r[5], r[6], r[7]);
                    insert(db, "db_version (version)", r[2]);
                    for (String locale : LOCALES) {
                        insert(db, "locale_supported_locales (locale)", locale);
                    }
                    break;
                case "config":
                    insert(db, "config (key, value)", r[1], r[2]);
                    break;
                case "street":
                    insert(db, "geoobject (id, dtype)", r[1], "Street");
                    streets.put(r[1], new String[] {r[2], r[3]});
                    localized(db, null, "fts_street", r[1], r[2], r[3]);
                    break;
                case "building":
                    insert(db, "geoobject (id, dtype, x, y)", r[1], "Building", r[4], r[5]);
                    String[] street = streets.get(r[2]);
                    String[] address = {street[0] + ", " + r[3], street[1] + ", " + r[3]};
                    addresses.put(r[1], address);
                    localized(db, null, "fts_address", r[1], address[0], address[1]);
                    break;
                case "tag":
                    insert(db, "tag (id, parent_id)", r[1], r[2]);
                    localized(db, "tag_i18n (tag_id, locale, name)", "fts_tag", r[1], r[3], r[4]);
                    break;
                case "org":
                    insert(db, "organization (id, building_id, abstract_organization_id, banner, color)",
                            r[1], r[2], r[3] == null ? r[1] : r[3], r[4], r[5]);
                    for (String tag : r[6].split(" +")) {
                        insert(db, "organization_tag (tag_id, organization_id)", tag, r[1]);
                    }
                    String[] at = addresses.get(r[2]);
                    for (int i = 0; i < LOCALES.length; i++) {
                        insert(db, "organization_i18n (organization_id, locale, name, address, comment)",
                                r[1], LOCALES[i], r[7 + i], at[i], r[9 + i]);
                    }
                    localized(db, null, "fts_organization", r[1], r[7], r[8]);
                    break;
                case "contact":
                    insert(db, "contact (organization_id, dtype, value, phone_code, comment)", r[1], r[2], r[3], r[4], r[5]);
                    break;
                case "hours":
                    hours(db, r[1], r[2], r[3]);
                    break;
                case "shape":
                case "road":
                case "entry":
                    break;
                default:
                    throw new IllegalArgumentException("Unknown record: " + r[0]);
            }
        }
    }

    /**
     * Rows of a localized table (when named) and of its FTS tables, one a locale.
     */
    private static void localized(Connection db, String table, String fts, String id, String... texts) throws SQLException {
        for (int i = 0; i < LOCALES.length; i++) {
            if (table != null) {
                insert(db, table, id, LOCALES[i], texts[i]);
            }
            insert(db, fts + FTS_SUFFIXES[i] + " (docid, name)", id, texts[i]);
        }
    }

    /**
     * One row a day; hours past midnight go in a row of the next day.
     */
    private static void hours(Connection db, String organization, String days, String time) throws SQLException {
        String[] dayRange = days.split("-");
        String[] times = time.split("-");
        int open = minutes(times[0]);
        int close = minutes(times[1]);
        int last = Integer.parseInt(dayRange[dayRange.length - 1]);
        for (int day = Integer.parseInt(dayRange[0]); day <= last; day++) {
            String table = "opening_hours (organization_id, day, open_minute, close_minute)";
            if (close > open) {
                insert(db, table, organization, day, open, close);
            } else {
                insert(db, table, organization, day, open, 24 * 60);
                insert(db, table, organization, (day + 1) % 7, 0, close);
            }
        }
    }

    private static int minutes(String hoursAndMinutes) {
        String[] parts = hoursAndMinutes.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /**
     * The table is given with its column list, such as "config (key, value)".
     */
    static void insert(Connection db, String table, Object... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(
                "INSERT INTO " + table + " VALUES (" + Query.placeholders(values.length) + ")")) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    /**
     * A tar of the folder (its own entry first, each folder before its files), packed as
     * LZMA-alone with the unpacked size in its header.
     */
    public static void archive(File townFolder, File archive) throws IOException {
        ByteArrayOutputStream tar = new ByteArrayOutputStream();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(tar)) {
            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            addToTar(out, townFolder, townFolder.getName());
        }

        byte[] plain = tar.toByteArray();
        try (OutputStream out = new LZMAOutputStream(new FileOutputStream(archive), new LZMA2Options(), plain.length)) {
            out.write(plain);
        }
    }

    private static void addToTar(TarArchiveOutputStream out, File file, String name) throws IOException {
        boolean folder = file.isDirectory();
        out.putArchiveEntry(new TarArchiveEntry(file, folder ? name + "/" : name));
        if (!folder) {
            Files.copy(file.toPath(), out);
        }
        out.closeArchiveEntry();

        File[] children = folder ? file.listFiles() : new File[0];
        for (File child : children) {
            addToTar(out, child, name + "/" + child.getName());
        }
    }
}
