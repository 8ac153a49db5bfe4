// Stand-in of the Paper server API (stubs/): only the members AuroraPackReload calls.
package org.bukkit.event;

public interface Listener {
}
