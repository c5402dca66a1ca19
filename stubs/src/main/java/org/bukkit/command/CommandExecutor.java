package org.bukkit.command;

/**
 * Stand-in for Bukkit's CommandExecutor.
 */
public interface CommandExecutor {
    /**
     * Runs the command; returns whether it was used correctly.
     */
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
