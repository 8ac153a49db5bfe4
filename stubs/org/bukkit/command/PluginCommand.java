// Stand-in of the Paper server API (stubs/): only the members AuroraPackReload calls.
package org.bukkit.command;

public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter completer;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    public CommandExecutor getExecutor() {
        // Null until set, unlike Bukkit, where an unset executor is the owning plug-in.
        return executor;
    }

    public TabCompleter getTabCompleter() {
        return completer;
    }
}
