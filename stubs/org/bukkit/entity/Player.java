// Stand-in of the Paper server API (stubs/): only the members AuroraPackReload calls.
package org.bukkit.entity;

import java.util.HexFormat;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final boolean op;
    private final Set<String> defaultPermissions;

    /** A non-op holds only the permissions whose plugin.yml default is true. */
    public Player(String name, boolean op, Set<String> defaultPermissions) {
        this.name = name;
        this.op = op;
        this.defaultPermissions = defaultPermissions;
    }

    public String getName() {
        return name;
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public boolean hasPermission(String permission) {
        // An op holds every permission here, unlike Bukkit, where a permission whose default is
        // false is withheld from ops too.
        return op || defaultPermissions.contains(permission);
    }

    @Override
    public void sendMessage(Component message) {
        System.out.println("[" + name + "] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void setResourcePack(String url, byte[] hash, boolean force) {
        System.out.println("[" + name + "] resource pack: " + url + " " + HexFormat.of().formatHex(hash)
                + " force=" + force);
    }

    public void setResourcePack(String url, byte[] hash) {
        setResourcePack(url, hash, false);
    }
}
