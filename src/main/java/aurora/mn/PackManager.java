/*
 * Builds, records and delivers the resource pack. reload zips the server's resourcepack folder
 * into a temp file and hashes it with SHA-1. It then moves the file over pack.zip, makes sure the
 * HTTP server is running, and sends the URL and hash to every online player. lastHash and
 * lastReloadTime describe the pack on disk. They are seeded at construction from any existing
 * pack.zip and replaced only after a successful move. An AtomicBoolean stops two reloads from
 * overlapping.
 */
package aurora.mn;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class PackManager {

    private final AuroraPackReload plugin;
    private final MessagesManager messages;
    private final File resourcepackFolder;
    private final File packZip;
    private final PackHttpServer httpServer;

    /**
     * Set for the whole of reload and cleared in its finally block, so every early return inside
     * the try also releases it.
     */
    private final AtomicBoolean reloading = new AtomicBoolean(false);

    /**
     * Null until a pack has been hashed.
     */
    private byte[] lastHash;
    /**
     * Epoch milliseconds of the last build, or -1 if there is none; getLastReloadFormatted returns
     * null for -1.
     */
    private long lastReloadTime = -1;

    public PackManager(AuroraPackReload plugin) {
        this.plugin = plugin;
        this.messages = plugin.getMessagesManager();

        // Two levels up from the data folder. For a data folder plugins/AuroraPackReload this is
        // the directory that holds plugins, so resourcepack sits beside plugins.
        File serverRoot = plugin.getDataFolder().getParentFile().getParentFile();
        this.resourcepackFolder = new File(serverRoot, "resourcepack");

        this.packZip = new File(plugin.getDataFolder(), "pack.zip");
        this.httpServer = new PackHttpServer(plugin, packZip);

        loadExistingPackIfPresent();
    }

    private void loadExistingPackIfPresent() {
        if (!packZip.exists()) {
            return;
        }
        try {
            this.lastHash = sha1(packZip);
            this.lastReloadTime = packZip.lastModified();
            plugin.getLogger().info("Found an existing pack.zip from a previous session (hash: "
                    + getLastHashHex() + ").");
        } catch (IOException | NoSuchAlgorithmException e) {
            plugin.getLogger().warning("Found an existing pack.zip but failed to hash it - run /pack reload to rebuild it.");
        }
    }

    public boolean hasBuiltPackFileOnDisk() {
        return packZip.exists();
    }

    public File getResourcepackFolder() {
        return resourcepackFolder;
    }

    public String getPublicUrl() {
        return plugin.getConfig().getString("http-server.public-url", "http://localhost:8080/pack.zip");
    }

    public byte[] getLastHash() {
        return lastHash;
    }

    public String getLastHashHex() {
        if (lastHash == null) return null;
        StringBuilder sb = new StringBuilder();
        for (byte b: lastHash) {
            // Two lowercase hex digits per byte, so a 20-byte SHA-1 gives 40 characters. A byte of
            // -1 prints as ff.
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    public long getLastReloadTime() {
        return lastReloadTime;
    }

    public boolean hasBuiltPack() {
        // Needs both the file and a hash, so a pack.zip that failed to hash at startup counts as
        // not built and is never sent.
        return packZip.exists() && lastHash != null;
    }

    public boolean ensureServerStarted() {
        // Bind address and port are read only when the server is not running, and the start result
        // is returned to the caller.
        if (httpServer.isRunning()) return true;
        String bind = plugin.getConfig().getString("http-server.bind-address", "0.0.0.0");
        int port = plugin.getConfig().getInt("http-server.port", 8080);
        return httpServer.start(bind, port);
    }

    public void stopServer() {
        httpServer.stop();
    }

    public void reload(CommandSender sender) {
        // A second caller during a reload gets already-running and returns before the try, so it
        // leaves the first reload's flag alone.
        if (!reloading.compareAndSet(false, true)) {
            sender.sendMessage(messages.get("reload.already-running"));
            return;
        }

        try {
            long start = System.currentTimeMillis();
            sender.sendMessage(messages.get("reload.start"));

            // The missing-folder and empty-folder checks are separate so the sender sees which
            // problem applies; both leave the current pack untouched.
            if (!resourcepackFolder.exists() || !resourcepackFolder.isDirectory()) {
                sender.sendMessage(messages.get("reload.no-folder"));
                plugin.getLogger().warning("resourcepack folder does not exist at: "
                        + resourcepackFolder.getAbsolutePath());
                return;
            }
            if (isEmptyDirectory(resourcepackFolder)) {
                sender.sendMessage(messages.get("reload.empty-folder"));
                plugin.getLogger().warning("resourcepack folder is empty: "
                        + resourcepackFolder.getAbsolutePath());
                return;
            }

            File tempZip;
            try {
                // The new zip is written to a temp file, so the pack.zip being served stays intact
                // until the move below.
                tempZip = zipFolder(resourcepackFolder);
            } catch (IOException e) {
                sender.sendMessage(messages.get("reload.zip-error"));
                plugin.getLogger().severe("Failed to compress the resource pack:");
                e.printStackTrace();
                return;
            }

            byte[] hash;
            try {
                hash = sha1(tempZip);
            } catch (IOException | NoSuchAlgorithmException e) {
                sender.sendMessage(messages.get("reload.zip-error"));
                plugin.getLogger().severe("Failed to hash the compressed resource pack:");
                e.printStackTrace();
                // The temp file is removed on every failure after zipping; deleteOnExit is the
                // fallback when delete fails.
                if (!tempZip.delete()) tempZip.deleteOnExit();
                return;
            }

            try {
                // pack.zip is replaced only once the hash is known, and the fields are set after
                // this succeeds, so the recorded hash matches the file.
                Files.move(tempZip.toPath(), packZip.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
                sender.sendMessage(messages.get("reload.zip-error"));
                plugin.getLogger().severe("Failed to write final pack.zip:");
                e.printStackTrace();
                if (!tempZip.delete()) tempZip.deleteOnExit();
                return;
            }

            this.lastHash = hash;
            this.lastReloadTime = System.currentTimeMillis();

            // If the server fails to start, the new pack stays built and recorded, but no player
            // is sent it.
            if (!ensureServerStarted()) {
                sender.sendMessage(messages.get("reload.server-error"));
                return;
            }

            // count is the number of online players sent the pack. elapsed runs from start through
            // sending: starting at 1000 ms and finishing at 1450 ms reports 450.
            int count = applyToAll();

            long elapsed = System.currentTimeMillis() - start;
            sender.sendMessage(messages.get("reload.success",
                    "count", String.valueOf(count),
                    "time", String.valueOf(elapsed)));

            plugin.getLogger().info("Resource pack reloaded. URL=" + getPublicUrl()
                    + " hash=" + getLastHashHex() + " players=" + count + " time=" + elapsed + "ms");
            if (plugin.getConfig().getBoolean("debug", false)) {
                plugin.getLogger().info("[debug] Zip source: " + resourcepackFolder.getAbsolutePath());
                plugin.getLogger().info("[debug] Zip output: " + packZip.getAbsolutePath() + " (" + packZip.length() + " bytes)");
            }
        } finally {
            reloading.set(false);
        }
    }

    public boolean applyTo(Player player) {
        if (!hasBuiltPack()) return false;
        String url = getPublicUrl();
        boolean force = plugin.getConfig().getBoolean("pack.force", false);
        // The three-argument overload carries the force flag. On a runtime API without it, this
        // throws NoSuchMethodError and the two-argument form is used instead, which drops force.
        try {
            player.setResourcePack(url, lastHash, force);
        } catch (NoSuchMethodError e) {
            player.setResourcePack(url, lastHash);
        }
        // true means the request was sent, not that the client accepted it; acceptance arrives
        // later as a status event.
        return true;
    }

    public int applyToAll() {
        if (!hasBuiltPack()) return 0;
        int count = 0;
        for (Player player : Bukkit.getOnlinePlayers()) {
            if (applyTo(player)) count++;
        }
        return count;
    }

    public String getLastReloadFormatted() {
        if (lastReloadTime < 0) return null;
        // A new formatter is made on each call, and the time shown is in the JVM's default time
        // zone.
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return fmt.format(new Date(lastReloadTime));
    }

    private boolean isEmptyDirectory(File dir) {
        try (Stream<Path> stream = Files.list(dir.toPath())) {
            return stream.findAny().isEmpty();
        } catch (IOException e) {
            // A listing error counts as empty, so reload stops with the empty-folder message
            // instead of trying to zip.
            return true;
        }
    }

    private File zipFolder(File sourceFolder) throws IOException {
        File temp = File.createTempFile("pack-", ".zip.tmp", plugin.getDataFolder());
        Path sourcePath = sourceFolder.toPath();

        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(temp))) {
            try (Stream<Path> walk = Files.walk(sourcePath)) {
                walk.filter(Files::isRegularFile).forEach(path -> {
                    // Entry names are relative and use '/' separators. On Windows,
                    // resourcepack\assets\minecraft\sounds.json becomes
                    // assets/minecraft/sounds.json, and a file directly in the folder lands at the
                    // zip root.
                    String relative = sourcePath.relativize(path).toString()
                            .replace(File.separatorChar, '/');
                    try (InputStream in = new FileInputStream(path.toFile())) {
                        zos.putNextEntry(new ZipEntry(relative));
                        byte[] buffer = new byte[8192];
                        int len;
                        while ((len = in.read(buffer)) > 0) {
                            zos.write(buffer, 0, len);
                        }
                        zos.closeEntry();
                    } catch (IOException e) {
                        // The forEach lambda cannot throw IOException, so it is wrapped here and
                        // unwrapped below.
                        throw new RuntimeException(e);
                    }
                });
            } catch (RuntimeException e) {
                // Rethrows the original IOException so the outer handler deletes the temp file and
                // the caller sees the real cause; other runtime errors pass on unchanged.
                if (e.getCause() instanceof IOException ioe) {
                    throw ioe;
                }
                throw e;
            }
        } catch (IOException e) {
            // A failed zip is never handed on, so its temp file goes here.
            if (!temp.delete()) temp.deleteOnExit();
            throw e;
        }
        return temp;
    }

    private byte[] sha1(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[8192];
            int len;
            // Reads in 8 KB chunks until read returns -1 and hashes only the len bytes filled each
            // time.
            while ((len = in.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
        }
        return digest.digest();
    }
}
