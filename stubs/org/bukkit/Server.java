// Stand-in of the Paper server (stubs/): loads the plug-in from its plugin.yml, then runs the console
// lines of JOBS.md read from standard input. Not a game server: players are names that print.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.yaml.snakeyaml.Yaml;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerResourcePackStatusEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * A class whose constructor loads and enables the plug-in, whereas Bukkit's Server is an
 * interface.
 */
public class Server {

    final Map<String, Player> players = new LinkedHashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Set<String> defaultPermissions = new HashSet<>();
    private final JavaPlugin plugin;

    /** Holds every permission and prints what it is sent as plain text. */
    private final CommandSender console = new CommandSender() {
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(Component message) {
            System.out.println(PlainTextComponentSerializer.plainText().serialize(message));
        }
    };

    @SuppressWarnings("unchecked")
    public Server(File root) throws ReflectiveOperationException {
        Bukkit.server = this;
        Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
        // Only command names are registered; aliases declared in plugin.yml are not, unlike
        // Bukkit.
        for (String name : ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(name, new PluginCommand());
        }
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of()))
                .forEach((name, permission) -> {
                    // Only a default of true reaches non-ops, so a "not op" default reaches ops
                    // alone here, whereas Bukkit gives it to non-ops and withholds it from ops.
                    if (Boolean.TRUE.equals(permission.get("default"))) defaultPermissions.add(name);
                });
        String name = (String) description.get("name");
        plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
        plugin.init(this, name, new File(root, "plugins/" + name), commands);
        plugin.onEnable();
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values();
    }

    /** Runs one console line as the console. */
    public void run(String line) throws ReflectiveOperationException {
        run(console, line);
    }

    private void run(CommandSender sender, String line) throws ReflectiveOperationException {
        // Split keeping a trailing empty word, so "tab pack " completes an empty argument.
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "join" -> {
                Player player = new Player(words[1], words.length > 2 && words[2].equals("op"), defaultPermissions);
                players.put(player.getName(), player);
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "as" -> run(players.get(words[1]), line.split(" ", 3)[2]);
            case "status" -> pluginManager.callEvent(new PlayerResourcePackStatusEvent(players.get(words[1]),
                    PlayerResourcePackStatusEvent.Status.valueOf(words[2])));
            case "tab" -> {
                PluginCommand command = commands.get(words[1]);
                System.out.println(command.getTabCompleter().onTabComplete(sender, command, words[1],
                        Arrays.copyOfRange(words, 2, words.length)));
            }
            default -> {
                words = line.strip().split(" +");
                PluginCommand command = commands.get(words[0]);
                if (command == null) {
                    System.out.println("Unknown command: " + words[0]);
                } else {
                    command.getExecutor().onCommand(sender, command, words[0],
                            Arrays.copyOfRange(words, 1, words.length));
                }
            }
        }
    }

    public void stop() {
        plugin.onDisable();
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null && !line.strip().equals("stop")) {
            try {
                if (!line.isBlank()) server.run(line);
            } catch (Exception e) {
                // A mistyped line (an unknown player or status) is reported and the console goes on.
                System.out.println("Error: " + e);
            }
        }
        server.stop();
    }
}
