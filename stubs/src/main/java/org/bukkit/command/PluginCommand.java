package org.bukkit.command;

import java.util.List;

/**
 * Stand-in for Bukkit's PluginCommand: a command a plug-in declares in its plugin.yml.
 */
public final class PluginCommand extends Command {
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    /**
     * Sets what runs the command.
     */
    public void setExecutor(final CommandExecutor executor) {
        this.executor = executor;
    }

    /**
     * Sets what completes the command's arguments.
     */
    public void setTabCompleter(final TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    /**
     * Runs the command for a sender; called by the stand-in server.
     */
    public boolean execute(final CommandSender sender, final String label, final String[] args) {
        return executor.onCommand(sender, this, label, args);
    }

    /**
     * Returns the completions for the arguments; called by the stand-in server.
     */
    public List<String> tabComplete(final CommandSender sender, final String alias, final String[] args) {
        return tabCompleter.onTabComplete(sender, this, alias, args);
    }
}
