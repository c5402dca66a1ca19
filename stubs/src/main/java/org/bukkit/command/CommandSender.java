package org.bukkit.command;

/**
 * Stand-in for Bukkit's CommandSender: only the member LogControl calls.
 */
public interface CommandSender {
    /**
     * Sends a plain text message to this sender.
     */
    void sendMessage(String message);
}
