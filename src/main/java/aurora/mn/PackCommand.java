/*
 * Handles /pack and its tab completion for senders with the reload permission. reload passes the
 * sender to PackManager, which reports its own progress. apply sends the built pack to everyone,
 * to a named online player or to the sender. status prints the URL, hash and last reload time.
 * rehash and reloadconfig reread config.yml and the messages. Every apply path checks hasBuiltPack
 * first, so nothing is sent before the first build.
 */
package aurora.mn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class PackCommand implements CommandExecutor, TabCompleter {

    private final AuroraPackReload plugin;
    /**
     * Both managers are captured once, so the plugin must build them before this command is
     * created.
     */
    private final PackManager packManager;
    private final MessagesManager messages;

    public PackCommand(AuroraPackReload plugin) {
        this.plugin = plugin;
        this.packManager = plugin.getPackManager();
        this.messages = plugin.getMessagesManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // This one permission gates every subcommand, status and config reload included.
        if (!sender.hasPermission("aurorapackreload.reload")) {
            sender.sendMessage(messages.get("general.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(messages.get("general.unknown-command"));
            return true;
        }

        // Only the subcommand is lowercased; "all" is compared ignoring case, and player names are
        // passed as typed.
        switch (args[0].toLowerCase()) {
            case "reload":
                packManager.reload(sender);
                break;
            case "apply":
                if (args.length >= 2 && args[1].equalsIgnoreCase("all")) {
                    if (!packManager.hasBuiltPack()) {
                        sender.sendMessage(messages.get("apply.no-pack-yet"));
                        return true;
                    }
                    sender.sendMessage(messages.get("apply.applying-all"));
                    packManager.applyToAll();
                } else if (args.length >= 2) {
                    // This looks up the exact name among online players, so "Ste" will not find
                    // "Steve". The player check runs before the pack check, so an unknown name is
                    // reported even when no pack exists.
                    Player target = Bukkit.getPlayerExact(args[1]);
                    if (target == null) {
                        sender.sendMessage(messages.get("apply.player-not-found",
                                "player", args[1]));
                        return true;
                    }
                    if (!packManager.hasBuiltPack()) {
                        sender.sendMessage(messages.get("apply.no-pack-yet"));
                        return true;
                    }
                    sender.sendMessage(messages.get("apply.applying-one",
                            "player", target.getName()));
                    packManager.applyTo(target);
                } else if (sender instanceof Player player) {
                    if (!packManager.hasBuiltPack()) {
                        sender.sendMessage(messages.get("apply.no-pack-yet"));
                        return true;
                    }
                    sender.sendMessage(messages.get("apply.applying-one",
                            "player", player.getName()));
                    packManager.applyTo(player);
                } else {
                    sender.sendMessage(messages.get("apply.player-not-online-self"));
                }
                break;
            case "status":
                sender.sendMessage(messages.get("status.header"));
                if (!packManager.hasBuiltPack()) {
                    sender.sendMessage(messages.get("status.never"));
                } else {
                    sender.sendMessage(messages.get("status.url",
                            "url", packManager.getPublicUrl()));
                    sender.sendMessage(messages.get("status.hash",
                            "hash", packManager.getLastHashHex()));
                    sender.sendMessage(messages.get("status.last-reload",
                            "time", packManager.getLastReloadFormatted()));
                }
                break;
            case "rehash":
            case "reloadconfig":
                // config.yml is reread before messages.load(), and the confirmation is taken from
                // the newly loaded messages.
                plugin.reloadConfig();
                messages.load();
                sender.sendMessage(messages.get("general.reload-config"));
                break;
            default:
                sender.sendMessage(messages.get("general.unknown-command"));
                break;
        }

        // Every path returns true, so Bukkit never prints the plugin.yml usage text; errors go out
        // as messages instead.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Senders without the permission get no suggestions.
        if (!sender.hasPermission("aurorapackreload.reload")) return List.of();

        if (args.length == 1) {
            // rehash and reloadconfig work but are not suggested here.
            return filter(Arrays.asList("reload", "apply", "status"), args[0]);
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("apply")) {
            // "all" is listed first, then online names in the order getOnlinePlayers returns them;
            // all are filtered by what has been typed.
            List<String> options = new ArrayList<>();
            options.add("all");
            for (Player p: Bukkit.getOnlinePlayers()) {
                options.add(p.getName());
            }
            return filter(options, args[1]);
        }

        return List.of();
    }

    /**
     * Keeps options that start with the prefix, ignoring case, in their original order. For
     * example, "Re" against reload, apply, status gives just reload, and an empty prefix keeps
     * every option.
     */
    private List<String> filter(List<String> options, String prefix) {
        List<String> result = new ArrayList<>();
        for (String option: options) {
            if (option.toLowerCase().startsWith(prefix.toLowerCase())) {
                result.add(option);
            }
        }
        return result;
    }
}
