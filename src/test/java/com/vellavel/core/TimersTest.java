package com.vellavel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** Jobs 13 and 14: usage-stat check-ins and update checks. */
class TimersTest extends PluginTest {
    /** vfcore stats, run until it shows text (the check-in's answer comes in off the main thread). */
    String statsUntil(String text) throws InterruptedException {
        // Tries up to 500 times, 10 ms apart, so about five seconds before it gives up and returns
        // the last output.
        String stats = "";
        for (int i = 0; i < 500 && !stats.contains(text); i++, Thread.sleep(10)) stats = mc.run("vfcore stats").out();
        return stats;
    }

    @Test
    void statsOnSendsACheckInTwoMinutesLaterThenEveryHalfHour() throws Exception {
        // Links first so the check-in has a server name ("Survival") to send under.
        String shown = mc.link().run("vfcore stats").out();
        assertTrue(shown.contains("Usage stats are off.") && shown.contains("players: {\"online\":0"), shown);
        // An empty site line moves the site mark, so siteOut() then shows only what the site
        // printed from here on.
        mc.site("");
        assertTrue(mc.run("vfcore stats on").out().contains("Usage stats go to VellaVel in two minutes"));
        assertTrue(Files.readString(mc.dataFolder().toPath().resolve("config.yml")).contains("share-stats: true"));
        // At 20 ticks a second, two minutes is 2400 ticks; 2399 is one short, so nothing must have
        // reached the site yet.
        mc.ticks(2399);
        assertFalse(mc.siteOut().contains("Check-in"));
        mc.until("site:Check-in from \"Survival\" (core 1.0.0): {\"players\"");
        assertTrue(statsUntil("Last sent").contains("Last sent"));

        // The site takes one check-in in 10 minutes, so the one half an hour of ticks later is refused.
        mc.ticks(36_000);
        // The refusal comes back off the main thread, so the test polls stats rather than reading
        // once.
        assertTrue(statsUntil("Problem").contains("Problem: VellaVel takes one check-in every 10 minutes"));
        // Splitting on the phrase gives one more part than it has matches, so exactly one check-in
        // line shows since the mark.
        assertEquals(1, mc.siteOut().split("Check-in from").length - 1);

        assertTrue(mc.run("vfcore stats off").out().contains("Usage stats are off."));
        assertTrue(Files.readString(mc.dataFolder().toPath().resolve("config.yml")).contains("share-stats: false"));
    }

    @Test
    void aNewerReleaseIsLoggedShownInStatusAndToldToAdminsWhoJoin() throws Exception {
        mc.site("release 1.0.0");
        // 1.10 must count as newer than 1.0.0 by comparing numbers part by part, not text.
        mc.site("release 1.10 \"Faster placing\"");
        // bob is not op; the server log line is the one awaited, after 400 ticks (20 seconds) for
        // the check to run.
        mc.run("join bob").ticks(400).until("VellaVel Core 1.10 is out (this server runs 1.0.0).");
        assertTrue(mc.run("vfcore status").out().contains("Update: VellaVel Core 1.10 is out"));
        mc.run("join alice op").ticks(60);
        assertTrue(mc.out().contains("[alice] VellaVel » VellaVel Core 1.10 is out (this server runs 1.0.0). [How to update]"));
        // Only operators who join are told, so nothing is addressed to bob.
        assertFalse(mc.out().contains("[bob]"));
    }

    @Test
    void aReleaseNoNewerIsNotAnUpdate() throws Exception {
        mc.site("release 1.0");
        mc.ticks(400).until("site:GET /api/releases -> 200");
        // Gives the server a few more ticks to handle the releases answer before status is read.
        mc.ticks(20);
        assertFalse(mc.run("vfcore status").out().contains("Update"));
        // 1.10 beats 1.9 since 10 > 9 by number, 2.0-beta beats 1.9.9 on the first part, and 1.2
        // equals 1.2.0, so it is not newer.
        assertTrue(Updates.newer("1.10", "1.9") && Updates.newer("2.0-beta", "1.9.9") && !Updates.newer("1.2", "1.2.0"));
    }
}
