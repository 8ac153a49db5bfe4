// Stand-in of the Paper server API (stubs/): only the members AuroraPackReload calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public final class Bukkit {

    static Server server;

    public static Server getServer() {
        return server;
    }

    public static Player getPlayerExact(String name) {
        // Case-sensitive here, unlike Bukkit, whose getPlayerExact ignores case.
        return server.players.get(name);
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.getOnlinePlayers();
    }
}
