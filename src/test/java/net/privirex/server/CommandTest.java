package net.privirex.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;
import standin.CosmeticsApi;
import standin.StandInServer.Client;

class CommandTest extends ServerTest {

    /**
     * Returns the console's newest message after the command. It ticks and sleeps up to 500 times
     * 10 ms, so grant replies, which arrive through a scheduled task after an HTTP call, are
     * waited for. If nothing new arrives, it returns the previous message.
     */
    String run(String line) throws Exception {
        List<String> said = server.console.messages;
        int before = said.size();
        server.command(server.console, line);
        for (int i = 0; i < 500 && said.size() == before; i++) {
            Thread.sleep(10);
            server.tick(1);
        }
        return said.get(said.size() - 1);
    }

    @Test
    void reloadResendsNewRules() throws Exception {
        Client c = evade("Alex");
        Client old = legacy("Old");
        writeConfig("disabled-mods: [xray]");
        run("evade reload");
        // The reload resent rules to the Evade client with the new disabled list.
        assertEquals("[\"xray\"]", disabled(c));
        // The legacy client got its first evade:rules message at join, so index 1 is the resend
        // from reload.
        assertEquals("{\"disable\":[\"xray\"]}", old.got("evade:rules").get(1));
    }

    @Test
    void listAndInfo() throws Exception {
        assertEquals("No players use Evade Client.", run("evade list"));
        evade("Alex");
        legacy("Old");
        server.join("Bob", "world");
        String alex = "Alex: Evade Client 2.1 (API 3, features [prompt])";
        assertEquals(alex, run("evade list"));
        // The lower-case "alex" still finds Alex.
        assertEquals(alex, run("evade info alex"));
        assertEquals("Old uses a legacy Evade Client (disabled list only).", run("evade info Old"));
        assertEquals("Bob does not use Evade Client.", run("evade info Bob"));
    }

    @Test
    void disableThenClear() throws Exception {
        Client c = evade("Alex");
        run("evade disable Alex minimap");
        assertEquals("[\"minimap\"]", disabled(c));
        run("evade clear Alex");
        assertEquals("[]", disabled(c));
    }

    @Test
    void tabCompletion() {
        evade("Alex");
        assertEquals(List.of("reload", "list", "info", "disable", "clear", "grant"), server.tabComplete(server.console, "evade "));
        assertEquals(List.of("info"), server.tabComplete(server.console, "evade in"));
        assertEquals(List.of("Alex"), server.tabComplete(server.console, "evade grant a"));
    }

    @Test
    void usageAndOfflinePlayer() throws Exception {
        String usage = "/evade <reload|list|info <player>|disable <player> <mod>|clear <player>|grant <player> <item>>";
        // An unknown subcommand and too few arguments both return false, so the server answers
        // with plugin.yml's usage line.
        assertEquals(usage, run("evade kick Alex"));
        assertEquals(usage, run("evade disable Alex"));
        assertEquals("Nobody is not online.", run("evade info Nobody"));
    }

    @Test
    void grantThenAlreadyOwnedAndRefusals() throws Exception {
        // The service is stopped in finally, so a failing assertion does not leave it running.
        CosmeticsApi api = new CosmeticsApi(0, "acme", "0123456789abcdef");
        try {
            String url = "api-url: '" + api.url() + "'";
            configure("cosmetics: {partner-id: acme, partner-key: 0123456789abcdef, " + url + "}");
            evade("Alex");
            assertEquals("Granted cape_red to Alex.", run("evade grant Alex cape_red"));
            assertEquals("Alex already owns cape_red.", run("evade grant Alex cape_red"));
            // An invalid id is refused without an HTTP status line, so only the error's message is
            // shown.
            assertEquals("Not a valid cosmetic id: cape!", run("evade grant Alex cape!"));
            // A key that differs only in its last character gets a 401 from the service.
            configure("cosmetics: {partner-id: acme, partner-key: 0123456789abcdeX, " + url + "}");
            assertEquals("Grant refused (HTTP 401): Bad signature", run("evade grant Alex cape_red"));
            // With no partner settings the grant fails without a status, and the message says
            // cosmetics are off.
            configure("cosmetics: {" + url + "}");
            assertTrue(run("evade grant Alex cape_red").startsWith("Partner cosmetics are off"));
        } finally {
            api.stop();
        }
    }
}
