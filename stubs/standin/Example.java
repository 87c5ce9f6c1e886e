/*
 * Joins Alex with a hello and Steve with only evade:rules, calls tick(60) and runs evade list,
 * then prints every message received.
 */
package standin;

import java.nio.file.Files;

import org.bukkit.plugin.java.JavaPlugin;

/** The example start: the host's part, then what each client and the console got. */
public final class Example {
    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Files.createTempDirectory("plugins").toFile());
        JavaPlugin plugin = server.load();
        server.enable(plugin);

        StandInServer.Client alex = server.join("Alex", "world");
        alex.register("evade:rules");
        alex.send("evade:hello", "{\"client\":\"evade\",\"version\":\"1.4.2\",\"api\":2,\"features\":[\"Notify\",\"prompt\"]}");
        StandInServer.Client steve = server.join("Steve", "world_nether");
        steve.register("evade:rules");
        server.tick(60);
        server.command(server.console, "evade list");

        for (StandInServer.Client c : new StandInServer.Client[] {alex, steve})
            for (String channel : new String[] {"evade:api", "evade:rules"})
                for (String m : c.got(channel)) System.out.println(c.getName() + " <- " + channel + " " + m);
        for (String m : server.console.messages) System.out.println("console <- " + m);
    }
}
