/*
 * Handles /evade. onCommand lower-cases the first argument and checks it with words(). reload and
 * list run at once. info, disable, clear and grant first look up the named online player. disable
 * and clear go through EvadeApi, so they change the same per-player rules and trigger the same
 * resend as calls from other plugins. grant answers later, from a task scheduled back on the
 * server thread. onTabComplete offers subcommands for the first word, and player names for the
 * second when the subcommand takes a player, filtered by what is typed.
 */
package net.privirex.server;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletionException;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** {@code /evade}. Returning false makes the server answer with plugin.yml's usage line. */
final class EvadeCommand implements CommandExecutor, TabCompleter {

    /**
     * Tab completion offers these in this order, because out keeps insertion order and removeIf
     * only drops entries.
     */
    private static final List<String> SUBCOMMANDS = List.of("reload", "list", "info", "disable", "clear", "grant");

    private final EvadePlugin plugin;

    EvadeCommand(EvadePlugin plugin) { this.plugin = plugin; }

    /** Words a subcommand takes, itself included (the second is a player); -1 if unknown. */
    private static int words(String sub) {
        // These are minimum counts: extra arguments are ignored, not refused, so "evade list x"
        // still lists.
        return switch (sub) {
            case "reload", "list" -> 1;
            case "info", "clear" -> 2;
            case "disable", "grant" -> 3;
            default -> -1;
        };
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no arguments sub is empty, which words() maps to -1, so a bare /evade returns false
        // and shows usage.
        String sub = args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT);
        int words = words(sub);
        // For example, "disable Alex" has 2 arguments but needs 3, so it returns false.
        if (words < 0 || args.length < words) return false;
        if (sub.equals("reload")) {
            plugin.reload();
            sender.sendMessage("EvadeServerAPI reloaded; rules re-sent.");
            return true;
        }
        if (sub.equals("list")) {
            var players = plugin.snapshot();
            if (players.isEmpty()) sender.sendMessage("No players use Evade Client.");
            players.forEach((p, i) -> sender.sendMessage(describe(p.getName(), i)));
            return true;
        }
        // Every subcommand that reaches this line takes at least two words, so args[1] exists
        // here.
        Player p = plugin.getServer().getPlayerExact(args[1]);
        if (p == null) {
            sender.sendMessage(args[1] + " is not online.");
            return true;
        }
        switch (sub) {
            case "info" -> {
                PriviRexInfo i = plugin.info(p);
                // The ternary wraps everything after the colon. Evade players get describe();
                // everyone else gets the name plus a legacy or plain note.
                sender.sendMessage(i != null ? describe(p.getName(), i) : p.getName()
                        + (plugin.isLegacy(p) ? " uses a legacy Evade Client (disabled list only)." : " does not use Evade Client."));
            }
            case "disable" -> {
                // Only args[2] is disabled; any further words are ignored.
                EvadeApi.disableMods(p, args[2]);
                sender.sendMessage("Disabled " + args[2] + " for " + p.getName() + " until they quit.");
            }
            case "clear" -> {
                EvadeApi.clearRules(p);
                sender.sendMessage("Cleared " + p.getName() + "'s own rules.");
            }
            // Only grant reaches default, since words() admits just info, disable, clear and grant
            // past the reload and list checks.
            default -> grant(sender, p, args[2]);
        }
        return true;
    }

    private static String describe(String name, PriviRexInfo i) {
        return name + ": Evade Client " + i.version() + " (API " + i.api() + ", features " + i.features() + ")";
    }

    /** grant()'s future completes on the HTTP client's thread, so the answer goes back to the server thread first. */
    private void grant(CommandSender sender, Player p, String item) {
        // whenComplete runs for both success and failure; runTask then moves the sender messages
        // onto the server thread.
        EvadeApi.grant(p.getUniqueId(), item).whenComplete((granted, err) -> plugin.getServer().getScheduler().runTask(plugin, () -> {
            // A failure from the future may arrive wrapped in a CompletionException, so its cause
            // is taken when there is one. That lets the GrantException check and getMessage() see
            // the real error.
            Throwable e = err instanceof CompletionException && err.getCause() != null ? err.getCause() : err;
            if (e == null) sender.sendMessage(granted ? "Granted " + item + " to " + p.getName() + "." : p.getName() + " already owns " + item + ".");
            else if (e instanceof PartnerCosmetics.GrantException g && g.status != 0) sender.sendMessage("Grant refused (HTTP " + g.status + "): " + g.getMessage());
            else sender.sendMessage(e.getMessage());
        }));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        List<String> out = new ArrayList<>();
        if (args.length == 1) out.addAll(SUBCOMMANDS);
        else if (args.length == 2 && words(args[0].toLowerCase(Locale.ROOT)) >= 2)
            for (Player p : plugin.getServer().getOnlinePlayers()) out.add(p.getName());
        // The last argument is the word being typed; for example, "evade grant a" gives "a", which
        // keeps only names starting with a, in any case.
        String typed = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
        out.removeIf(s -> !s.toLowerCase(Locale.ROOT).startsWith(typed));
        return out;
    }
}
