// Stand-in of the Paper server API (stubs/): only the members AuroraPackReload calls.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

/**
 * Unlike Paper's event, this stub extends no Event class and has no handler list.
 */
public class PlayerResourcePackStatusEvent {

    public enum Status {
        SUCCESSFULLY_LOADED, DECLINED, FAILED_DOWNLOAD, ACCEPTED, INVALID_URL, FAILED_RELOAD, DOWNLOADED, DISCARDED
    }

    private final Player player;
    private final Status status;

    public PlayerResourcePackStatusEvent(Player player, Status status) {
        this.player = player;
        this.status = status;
    }

    public Player getPlayer() {
        return player;
    }

    public Status getStatus() {
        return status;
    }
}
