/*
 * Reacts to two player events. On join it sends the built pack if config, pack state and the
 * player's permission allow it. On each resource-pack status report it logs the outcome, and for
 * four statuses it also tells staff in chat. Config values are read on each event, so edits picked
 * up by a config reload apply without registering again.
 */
package aurora.mn;

import net.kyori.adventure.text.Component;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;

public class PackListener implements Listener {

    private final AuroraPackReload plugin;
    private final PackManager packManager;
    private final MessagesManager messages;

    public PackListener(AuroraPackReload plugin) {
        this.plugin = plugin;
        this.packManager = plugin.getPackManager();
        this.messages = plugin.getMessagesManager();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        // apply-on-join defaults to true when the key is missing. The receive permission is
        // separate from the reload permission that the command needs.
        if (!plugin.getConfig().getBoolean("pack.apply-on-join", true)) return;
        if (!packManager.hasBuiltPack()) return;
        if (!event.getPlayer().hasPermission("aurorapackreload.receive")) return;
        packManager.applyTo(event.getPlayer());
    }

    @EventHandler
    public void onStatus(PlayerResourcePackStatusEvent event) {
        String name = event.getPlayer().getName();
        // Only SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD and ACCEPTED reach staff chat. The
        // other statuses go only to the console log, and DOWNLOADED is logged only when debug is
        // on.
        switch (event.getStatus()) {
            case SUCCESSFULLY_LOADED:
                plugin.getLogger().info(name + " successfully loaded the resource pack.");
                broadcastToOps(messages.get("events.loaded", "player", name));
                break;
            case DECLINED:
                plugin.getLogger().warning(name + " declined the resource pack.");
                broadcastToOps(messages.get("events.declined", "player", name));
                break;
            case FAILED_DOWNLOAD:
                // getPublicUrl reads config at this moment, so the URL logged here can differ from
                // the one sent if the config changed in between.
                plugin.getLogger().severe(name + " FAILED to download the resource pack from "
                        + packManager.getPublicUrl()
                        + " - check that the URL is reachable and the port is forwarded.");
                broadcastToOps(messages.get("events.failed-download", "player", name));
                break;
            case ACCEPTED:
                plugin.getLogger().info(name + " accepted the resource pack, downloading...");
                broadcastToOps(messages.get("events.accepted", "player", name));
                break;
            case INVALID_URL:
                plugin.getLogger().severe(name + " could not load the resource pack: the URL was rejected as invalid by the client ("
                        + packManager.getPublicUrl()
                        + "). Double check http-server.public-url in config.yml.");
                break;
            case FAILED_RELOAD:
                plugin.getLogger().severe(name + " was unable to reload the resource pack client-side.");
                break;
            case DOWNLOADED:
                if (plugin.getConfig().getBoolean("debug", false)) {
                    plugin.getLogger().info(name + " finished downloading the resource pack.");
                }
                break;
            case DISCARDED:
                plugin.getLogger().warning(name + "'s resource pack was discarded by the client.");
                break;
            // Any other status is ignored.
            default:
                break;
        }
    }

    /**
     * The message goes to ops and to anyone with the reload permission, the same people who can
     * run /pack. The console gets only the log lines above.
     */
    private void broadcastToOps(Component message) {
        plugin.getServer().getOnlinePlayers().stream()
                .filter(p -> p.isOp() || p.hasPermission("aurorapackreload.reload"))
                .forEach(p -> p.sendMessage(message));
    }
}
