package org.bukkit.command;

/**
 * Stand-in for Bukkit's Command: the type handed to executors and tab completers.
 */
public abstract class Command {
}
