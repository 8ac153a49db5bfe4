/*
 * Drives the plug-in end to end through the stub org.bukkit.Server. Each test writes files into a
 * temporary server root and runs console lines such as "join Bob", "pack reload" or "tab pack ".
 * It then checks the captured standard output, the pack.zip on disk and the bytes downloaded over
 * HTTP. Standard output goes to a buffer, and the plug-in's logger gets a handler that prints
 * "LEVEL: message", so log lines and player messages land in one text. Each test picks a free port
 * and uses it in both the config and the download URL.
 */
package aurora.mn;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bukkit.Server;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** One test a job of JOBS.md, each through the plug-in as the stand-in server loads and drives it. */
class PackJobsTest {

    /**
     * Server root; the data folder below it must be the one the Server builds as plugins/ plus the
     * plugin.yml name.
     */
    @TempDir
    Path root;
    private Path data;
    private int port;
    private Server server;
    private final PrintStream originalOut = System.out;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    // Held here so the plug-in gets this same logger, whose lines join the console output.
    private final Logger log = Logger.getLogger("AuroraPackReload");
    /**
     * Prints each record as level and message, e.g. "WARNING: Bob declined the resource pack.",
     * through System.out, which at publish time is the redirected buffer.
     */
    private final Handler handler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            System.out.println(record.getLevel() + ": " + record.getMessage());
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    @BeforeEach
    void setUp() throws IOException {
        // Autoflush, so every println is in the buffer before the buffer is read.
        System.setOut(new PrintStream(output, true));
        log.addHandler(handler);
        // Port 0 lets the system pick a free port; the socket is closed at once so the plug-in's
        // HTTP server can bind the same number.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        data = Files.createDirectories(root.resolve("plugins/AuroraPackReload"));
        config("");
        // The pack folder holds two files and one empty folder; the reload test expects only the
        // two files as zip entries.
        Files.createDirectories(root.resolve("resourcepack/assets/empty"));
        Files.writeString(root.resolve("resourcepack/pack.mcmeta"), "{}");
        Files.writeString(root.resolve("resourcepack/assets/a.txt"), "a");
    }

    @AfterEach
    void tearDown() {
        // Stopping disables the plug-in, which releases the HTTP port before the next test.
        if (server != null) server.stop();
        log.removeHandler(handler);
        System.setOut(originalOut);
    }

    /**
     * Rewrites the whole file each time; extra is appended as top-level YAML, e.g. "debug:
     * true\n", and the http-server section always carries this test's port.
     */
    private void config(String extra) throws IOException {
        Files.writeString(data.resolve("config.yml"), "http-server:\n  port: " + port
                + "\n  public-url: http://localhost:" + port + "/pack.zip\n" + extra);
    }

    /** Starts the server on the first call, runs console lines and returns all they printed. */
    private String run(String... lines) throws Exception {
        // The reset comes before the first call builds the server, so enable's log lines are part
        // of what the first run returns.
        output.reset();
        if (server == null) server = new Server(root.toFile());
        for (String line : lines) server.run(line);
        return output.toString();
    }

    private String packHash() throws Exception {
        // Lowercase hex, the same form the Player stub prints for the hash it is sent.
        byte[] zip = Files.readAllBytes(data.resolve("pack.zip"));
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(zip));
    }

    private byte[] download() throws IOException {
        try (InputStream in = URI.create("http://localhost:" + port + "/pack.zip").toURL().openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    void enableWritesDefaultsAndRegistersPack() throws Exception {
        // With config.yml gone, enabling must write the defaults again.
        Files.delete(data.resolve("config.yml"));
        String out = run("pack status");
        assertTrue(Files.exists(data.resolve("config.yml")) && Files.exists(data.resolve("messages.yml")));
        assertTrue(out.contains("INFO: AuroraPackReload enabled.") && out.contains("AuroraPackReload status"), out);
    }

    @Test
    void enableServesPackLeftFromEarlierStart() throws Exception {
        run("pack reload");
        byte[] built = Files.readAllBytes(data.resolve("pack.zip"));
        // Dropping the server makes the next run build a fresh one, as a restart would; it must
        // then serve and hash the old pack.zip without a reload.
        server.stop();
        server = null;
        assertTrue(run("pack status").contains("SHA-1: " + packHash()));
        assertArrayEquals(built, download());
    }

    @Test
    void reloadZipsHashesServesAndSends() throws Exception {
        // Bob joins before any pack exists, so the only pack line he gets comes from the reload's
        // send to online players.
        String out = run("join Bob", "pack reload");
        try (ZipFile zip = new ZipFile(data.resolve("pack.zip").toFile())) {
            assertEquals(Set.of("pack.mcmeta", "assets/a.txt"),
                    zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
        }
        assertTrue(out.contains("[Bob] resource pack: http://localhost:" + port + "/pack.zip " + packHash()
                + " force=false") && out.contains("sent to 1 player(s)"), out);
        assertArrayEquals(Files.readAllBytes(data.resolve("pack.zip")), download());
    }

    @Test
    void reloadReportsNoFolderEmptyFolderAndTakenPort() throws Exception {
        Path folder = root.resolve("resourcepack");
        // Three failures in turn: the folder is missing, then empty, then the port is taken once a
        // file is back.
        Files.move(folder, root.resolve("old"));
        assertTrue(run("pack reload").contains("The resourcepack folder does not exist."));
        Files.createDirectory(folder);
        assertTrue(run("pack reload").contains("The resourcepack folder is empty."));
        Files.move(root.resolve("old/pack.mcmeta"), folder.resolve("pack.mcmeta"));
        // Holding the port makes the HTTP server fail to bind when this reload starts it.
        try (ServerSocket taken = new ServerSocket(port)) {
            assertTrue(run("pack reload").contains("Could not start the HTTP server"));
        }
        // pack.zip cannot be replaced while it is a folder that holds a file: the temp zip must go too.
        Files.delete(data.resolve("pack.zip"));
        Files.createDirectories(data.resolve("pack.zip/x"));
        assertTrue(run("pack reload").contains("Could not build pack.zip"));
        try (Stream<Path> files = Files.list(data)) {
            assertTrue(files.noneMatch(f -> f.toString().endsWith(".tmp")));
        }
    }

    @Test
    void servesNewBytesAfterAnotherReload() throws Exception {
        run("pack reload");
        byte[] first = download();
        // Changed content gives new zip bytes, so equal downloads would mean stale bytes were
        // served.
        Files.writeString(root.resolve("resourcepack/pack.mcmeta"), "{\"changed\":true}");
        run("pack reload");
        byte[] second = download();
        assertFalse(Arrays.equals(first, second));
        assertArrayEquals(Files.readAllBytes(data.resolve("pack.zip")), second);
    }

    @Test
    void applySendsPackToAllOneOrSelf() throws Exception {
        // Alice is op and Bob is not; "as Alice pack apply" with no target sends to the sender
        // only.
        run("join Alice op", "join Bob", "pack reload");
        String all = run("pack apply all");
        assertTrue(all.contains("[Alice] resource pack:") && all.contains("[Bob] resource pack:"), all);
        String one = run("pack apply Bob");
        assertTrue(one.contains("[Bob] resource pack:") && !one.contains("[Alice] resource pack:"), one);
        String self = run("as Alice pack apply");
        assertTrue(self.contains("[Alice] resource pack:") && !self.contains("[Bob] resource pack:"), self);
    }

    @Test
    void applyReportsNoPackUnknownPlayerAndConsoleWithoutTarget() throws Exception {
        assertTrue(run("pack apply all").contains("No pack has been built yet - run /pack reload first."));
        // A player's messages carry the "[Alice] " prefix that the Player stub prints.
        assertTrue(run("join Alice op", "as Alice pack apply").contains("[Alice] No pack has been built yet"));
        assertTrue(run("pack apply Nobody").contains("Player Nobody is not online."));
        assertTrue(run("pack apply").contains("The console must name a player"));
    }

    @Test
    void statusShowsNeverThenUrlHashAndTime() throws Exception {
        assertTrue(run("pack status").contains("No pack has been built yet."));
        String out = run("pack reload", "pack status");
        // (?s) lets . cross line breaks, and the time must read as yyyy-MM-dd HH:mm:ss.
        assertTrue(out.contains("URL: http://localhost:" + port + "/pack.zip")
                && out.contains("SHA-1: " + packHash())
                && out.matches("(?s).*Last reload: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"), out);
    }

    @Test
    void reloadConfigRereadsConfigAndMessages() throws Exception {
        run("join Bob", "pack reload");
        Path config = data.resolve("config.yml");
        // Only public-url changes, because the replaced text "localhost:<port>" does not occur in
        // the port: line.
        Files.writeString(config, Files.readString(config).replace("localhost:" + port, "example.test"));
        Path messages = data.resolve("messages.yml");
        Files.writeString(messages, Files.readString(messages).replace("Sending the resource pack to", "Edited"));
        // No new reload runs, so Bob receiving the new URL shows that apply reads the reread
        // config.
        String out = run("pack reloadconfig", "pack apply Bob");
        assertTrue(out.contains("Edited Bob.") && out.contains("[Bob] resource pack: http://example.test/pack.zip"), out);
    }

    @Test
    void gateRefusesWithoutPermissionAndUnknownSubcommands() throws Exception {
        assertTrue(run("join Bob", "as Bob pack reload").contains("[Bob] You do not have permission"));
        // A bare /pack and an unknown subcommand each print exactly one usage line and nothing
        // else.
        assertEquals(List.of("Usage: /pack <reload|apply [all|player]|status|reloadconfig>",
                "Usage: /pack <reload|apply [all|player]|status|reloadconfig>"), run("pack", "pack nope").lines().toList());
    }

    @Test
    void tabCompletesSubcommandsAndPlayersByPrefix() throws Exception {
        run("join Bob", "join Alice op");
        String out = run("tab pack ", "tab pack apply ", "tab pack apply b", "as Bob tab pack ");
        // Players come in join order, Bob then Alice, and the lowercase prefix "b" still finds
        // Bob. Non-op Bob is offered no subcommands, and the console's list leaves out
        // reloadconfig.
        assertEquals(List.of("[reload, apply, status]", "[all, Bob, Alice]", "[Bob]", "[]"), out.lines().toList());
    }

    @Test
    void joinSendsPackUnlessApplyOnJoinIsFalse() throws Exception {
        run("pack reload");
        assertTrue(run("join Bob").contains("[Bob] resource pack: "));
        // config rewrites the file, so the http-server section stays and apply-on-join: false is
        // added.
        config("pack:\n  apply-on-join: false\n");
        assertFalse(run("pack reloadconfig", "join Carol").contains("resource pack:"));
    }

    @Test
    void resourcePackStatusIsLoggedAndBroadcastToStaff() throws Exception {
        String out = run("join Alice op", "join Bob", "status Bob DECLINED", "status Bob DOWNLOADED");
        assertTrue(out.contains("WARNING: Bob declined the resource pack.")
                && out.contains("[Alice] Bob declined the resource pack."), out);
        // Bob, who declined, gets no copy, and DOWNLOADED stays silent while debug is off.
        assertFalse(out.contains("[Bob] Bob declined") || out.contains("finished downloading"), out);
        config("debug: true\n");
        assertTrue(run("pack reloadconfig", "status Bob DOWNLOADED").contains("INFO: Bob finished downloading"));
    }

    @Test
    void disableStopsHttpServerAndLogs() throws Exception {
        run("pack reload");
        server.stop();
        server = null;
        // Read from output directly, since stop runs outside run and its lines are not returned.
        assertTrue(output.toString().contains("INFO: AuroraPackReload disabled."));
        // Binding the port again throws unless the plug-in's HTTP server released it.
        new ServerSocket(port).close();
    }
}
