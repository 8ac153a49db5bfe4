/*
 * Loads messages.yml from the plug-in's data folder and turns its MiniMessage strings into
 * Adventure components with name/value placeholders filled in. When no file exists there, the
 * bundled default is copied in first. load may run again to reread an edited file, and get always
 * reads the configuration loaded last.
 */
package aurora.mn;

import java.io.File;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

import org.bukkit.configuration.file.YamlConfiguration;

public class MessagesManager {

    private final AuroraPackReload plugin;
    private YamlConfiguration messages;

    public MessagesManager(AuroraPackReload plugin) {
        this.plugin = plugin;
        load();
    }

    public void load() {
        File file = new File(plugin.getDataFolder(), "messages.yml");
        // Written only when absent, so a server owner's edits are kept.
        if (!file.exists()) {
            plugin.saveResource("messages.yml", false);
        }
        this.messages = YamlConfiguration.loadConfiguration(file);
    }

    /**
     * Placeholders come as name, value pairs; each value fills the tag <name> as plain text, so a
     * player name or URL is never read as tags. A key missing from the file shows as the key.
     */
    public Component get(String key, String... placeholders) {
        TagResolver.Builder tags = TagResolver.builder();
        // The bound i + 1 < length drops an odd last name that has no value: ("player", "Bob",
        // "x") fills only <player>.
        for (int i = 0; i + 1 < placeholders.length; i += 2) {
            tags.resolver(Placeholder.unparsed(placeholders[i], placeholders[i + 1]));
        }
        return MiniMessage.miniMessage().deserialize(messages.getString(key, key), tags.build());
    }
}
