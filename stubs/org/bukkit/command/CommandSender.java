// Stand-in of the Paper server API (stubs/): only the members AuroraPackReload calls.
package org.bukkit.command;

import net.kyori.adventure.text.Component;

/**
 * Declares only these two methods, while Paper's CommandSender also has getName and sendMessage
 * for plain strings.
 */
public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(Component message);
}
