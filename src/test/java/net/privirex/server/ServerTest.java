package net.privirex.server;

import com.google.gson.JsonParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.StandInServer;
import standin.StandInServer.Client;

abstract class ServerTest {
    /**
     * A valid hello: version 2.1, api 3 and the feature Prompt, which tests expect to be matched
     * ignoring case.
     */
    static final String HELLO = "{\"client\":\"evade\",\"version\":\"2.1\",\"api\":3,\"features\":[\"Prompt\"]}";

    @TempDir File dir;
    StandInServer server;
    EvadePlugin plugin;

    @BeforeEach
    void start() throws Exception {
        server = new StandInServer(dir);
        plugin = (EvadePlugin) server.load();
        server.enable(plugin);
    }

    @AfterEach
    void stop() { server.disable(plugin); }

    void writeConfig(String yaml) throws Exception { Files.writeString(new File(plugin.getDataFolder(), "config.yml").toPath(), yaml); }

    /**
     * writeConfig alone only changes the file; reload makes the plugin read it.
     */
    void configure(String yaml) throws Exception {
        writeConfig(yaml);
        plugin.reload();
    }

    Client evade(String name) {
        Client c = server.join(name, "world");
        c.send("evade:hello", HELLO);
        return c;
    }

    /**
     * Registers evade:rules without a hello, then waits the 40 ticks after which legacy rules are
     * sent.
     */
    Client legacy(String name) {
        Client c = server.join(name, "world");
        c.register("evade:rules");
        server.tick(40);
        return c;
    }

    /**
     * Gives the disable array of the newest evade:api message, as JSON text.
     */
    static String disabled(Client c) {
        List<String> got = c.got("evade:api");
        return JsonParser.parseString(got.get(got.size() - 1)).getAsJsonObject().get("disable").toString();
    }
}
