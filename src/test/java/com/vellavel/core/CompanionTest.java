/*
 * Checks the calls other plug-ins make for bug reports and pack uploads. Both answer not_linked
 * before a link. After one, a report is expected to reach the site with server details and a
 * scrubbed log, and an identical pack is uploaded only once.
 */
package com.vellavel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** Jobs 16 and 17: what other plug-ins call, bug reports and pack uploads. */
class CompanionTest extends PluginTest {
    @Test
    void aReportReachesTheSiteWithTheLogCleaned() throws Exception {
        assertEquals(Map.of("error", "not_linked"), mc.plugin().report("bug", "x", null).get(10, TimeUnit.SECONDS));
        mc.link();
        mc.run("join alice op").run("as alice vfcore link SECRETCODE");
        // Adds a chat line and a login line with an address, so the log sent with the report has
        // something to scrub.
        Files.writeString(folder.resolve("logs/latest.log"),
                "[10:00:00] [Async Chat Thread - #0/INFO]: <alice> my number is 555\n"
                        + "[10:00:01] [Server thread/INFO]: alice[/203.0.113.7:51234] logged in\n",
                StandardOpenOption.APPEND);
        mc.site("");
        Map<String, Object> answer = mc.plugin().report("bug", "The menu is empty", Map.of("where", "menu"))
                .get(10, TimeUnit.SECONDS);
        assertEquals(Map.of("number", 1L, "thread", false), answer);
        String got = mc.siteOut();
        assertTrue(got.contains("Report #1 from \"Survival\" by bug: The menu is empty"), got);
        assertTrue(got.contains("\"where\":\"menu\"") && got.contains("\"core\":\"1.0.0\"") && got.contains("\"players\":1"), got);
        // Commands are expected cut after the command name, chat removed and the address replaced
        // by [ip] while the port stays.
        assertTrue(got.contains("issued server command: /vfcore (the rest taken out)")
                && got.contains("(chat taken out)") && got.contains("alice[/[ip]:51234] logged in"), got);
        // The link code typed in the command, the number said in chat and the address must all be
        // gone.
        assertFalse(got.contains("SECRETCODE") || got.contains("555") || got.contains("203.0.113.7"), got);
    }

    @Test
    void aPackIsUploadedOnceAndOnlyWhileLinked() throws Exception {
        byte[] zip = "PK dungeon pack".getBytes(StandardCharsets.UTF_8);
        assertEquals(Map.of("error", "not_linked"), mc.plugin().pack("Dungeons", zip).get(10, TimeUnit.SECONDS));
        mc.link();
        Map<String, Object> first = mc.plugin().pack("Dungeons", zip).get(10, TimeUnit.SECONDS);
        assertEquals(true, first.get("uploaded"));
        assertTrue(first.get("url").toString().startsWith(mc.site.url() + "/files/packs/"), first.toString());
        // The same bytes a second time give back the first URL with uploaded false.
        assertEquals(Map.of("url", first.get("url"), "uploaded", false),
                mc.plugin().pack("Dungeons", zip).get(10, TimeUnit.SECONDS));
    }
}
