package org.obleren.logControl;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

/**
 * Handles /logcontrol, whose only subcommand reloads the configuration.
 */
public final class LogControlCommand implements CommandExecutor, TabCompleter {
    private static final String RELOAD = "reload";

    private final LogControl plugin;

    public LogControlCommand(final LogControl plugin) {
        this.plugin = plugin;
    }

    /**
     * Reloads the configuration for "reload" and sends the usage for anything else.
     */
    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String label,
                             final String[] args) {
        if (args.length == 1 && RELOAD.equalsIgnoreCase(args[0])) {
            plugin.reloadConfiguration();
            sender.sendMessage("LogControl configuration reloaded.");
        } else {
            sender.sendMessage("Usage: /" + label + " " + RELOAD);
        }
        return true;
    }

    /**
     * Offers "reload" for a first argument it starts with; nothing after the first argument.
     */
    @Override
    public List<String> onTabComplete(final CommandSender sender, final Command command, final String alias,
                                      final String[] args) {
        if (args.length == 1 && RELOAD.startsWith(args[0].toLowerCase(Locale.ROOT))) {
            return Collections.singletonList(RELOAD);
        }
        return Collections.emptyList();
    }
}
