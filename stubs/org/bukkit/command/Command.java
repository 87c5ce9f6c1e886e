/*
 * Holds a command's name and usage. The usage starts empty in this stub, unlike Bukkit, whose
 * Command(name) constructor sets it to a slash plus the name.
 */
package org.bukkit.command;

/** Stand-in for the Bukkit API's Command. */
public abstract class Command {
    private final String name;
    private String usageMessage = "";

    protected Command(String name) { this.name = name; }

    public String getName() { return name; }

    public String getUsage() { return usageMessage; }

    public Command setUsage(String usage) { this.usageMessage = usage == null ? "" : usage; return this; }
}
