/*
 * Checks prompts: what promptText and promptTransfer send, how each reply reaches both the
 * callback and EvadePromptReplyEvent, and which replies are dropped.
 */
package net.privirex.server;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInServer.Client;

class PromptTest extends ServerTest {
    final List<String> answers = new ArrayList<>();
    final List<EvadePromptReplyEvent> events = new ArrayList<>();
    Client c;

    @BeforeEach
    void join() {
        server.registerEvents(new Listener() {
            @EventHandler public void on(EvadePromptReplyEvent e) { events.add(e); }
        }, plugin);
        c = evade("Alex");
    }

    void reply(String type, String id, String rest) { c.send("evade:reply", "{\"type\":\"prompt." + type + "\",\"id\":\"" + id + "\"" + rest + "}"); }

    @Test
    void repliesReachCallbackAndEvent() {
        assertTrue(EvadeApi.promptText(c, "nick", "Nickname?", "Shown above you", answers::add));
        // Indexes 0 and 1 are the hello's rules and notice, so the prompt is at 2. prompt() adds
        // id after the other fields.
        assertEquals("{\"type\":\"prompt.text\",\"title\":\"Nickname?\",\"text\":\"Shown above you\",\"id\":\"nick\"}", c.got("evade:api").get(2));
        reply("text", "nick", ",\"value\":\"Rex\"");
        EvadeApi.promptTransfer(c, "hub", "hub.example", 25566, answers::add);
        assertEquals("{\"type\":\"prompt.transfer\",\"host\":\"hub.example\",\"port\":25566,\"id\":\"hub\"}", c.got("evade:api").get(3));
        reply("transfer", "hub", ",\"accepted\":true");
        // An id can be reused once its earlier reply has been handled.
        EvadeApi.promptTransfer(c, "hub", "hub.example", 25566, answers::add);
        reply("transfer", "hub", ",\"accepted\":false");

        assertEquals(List.of("Rex", "true", "false"), answers);
        assertEquals("Rex", events.get(0).getValue());
        // A transfer reply carries no value; its answer is in isAccepted.
        assertNull(events.get(1).getValue());
        assertTrue(events.get(1).isAccepted());
        assertFalse(events.get(2).isAccepted());
    }

    @Test
    void staleDuplicateOversizeAndCancelledReplies() {
        EvadeApi.promptText(c, "nick", "Nickname?", "", answers::add);
        // A reply with an unknown id, or with a 4100-character value, is ignored and leaves the
        // prompt pending.
        reply("text", "other", ",\"value\":\"x\"");
        reply("text", "nick", ",\"value\":\"" + "x".repeat(4100) + "\"");
        assertTrue(answers.isEmpty());
        // A reply without a value counts as cancelled: the callback gets null and isAccepted is
        // false. It also ends the prompt, so the late reply is dropped.
        reply("text", "nick", "");
        reply("text", "nick", ",\"value\":\"late\"");
        assertEquals(1, answers.size());
        assertNull(answers.get(0));
        assertFalse(events.get(0).isAccepted());

        Client plain = server.join("Bob", "world");
        // Without Evade Client a prompt is neither sent nor registered.
        assertFalse(EvadeApi.promptText(plain, "nick", "Nickname?", "", answers::add));
        assertTrue(plain.got("evade:api").isEmpty());
    }
}
