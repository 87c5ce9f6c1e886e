package org.bukkit.event;

/** Stand-in for the Bukkit API's HandlerList. The stand-in server finds handlers itself, so it holds nothing. */
public class HandlerList {
}
