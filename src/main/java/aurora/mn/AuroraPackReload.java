/*
 * Starts and stops the pack plugin. On enable it writes the default config, builds the two
 * managers, registers the listener and the /pack command, and starts the pack HTTP server if a
 * pack.zip is already on disk. On disable it stops that server. The command and listener get both
 * managers through the getters at the end of this class.
 */
package aurora.mn;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class AuroraPackReload extends JavaPlugin {

    private PackManager packManager;
    private MessagesManager messagesManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // MessagesManager must come first because the PackManager constructor reads
        // getMessagesManager(). The listener and command read both getters when they are built, so
        // they come after.
        this.messagesManager = new MessagesManager(this);
        this.packManager = new PackManager(this);

        getServer().getPluginManager().registerEvents(new PackListener(this), this);

        PackCommand packCommand = new PackCommand(this);
        PluginCommand command = getCommand("pack");
        if (command != null) {
            command.setExecutor(packCommand);
            command.setTabCompleter(packCommand);
        } else {
            getLogger().severe("Could not register the /pack command - check plugin.yml!");
        }

        // This checks only that the file exists, so a leftover pack.zip is served even if it could
        // not be hashed at startup.
        if (packManager.hasBuiltPackFileOnDisk()) {
            packManager.ensureServerStarted();
        }

        getLogger().info("AuroraPackReload enabled. Put your pack files in '"
                + packManager.getResourcepackFolder().getPath()
                + "' and run /pack reload.");
    }

    @Override
    public void onDisable() {
        // packManager is null if onEnable stopped before it was built.
        if (packManager != null) {
            packManager.stopServer();
        }
        getLogger().info("AuroraPackReload disabled.");
    }

    public MessagesManager getMessagesManager() {
        return messagesManager;
    }

    public PackManager getPackManager() {
        return packManager;
    }
}
