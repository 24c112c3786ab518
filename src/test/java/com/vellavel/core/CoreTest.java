/*
 * Checks enabling and disabling, help and tab completion: the not-linked log line, the command's
 * executor, the default config written on first run, timers stopped by onDisable, and help and
 * completions limited to what each sender may use.
 */
package com.vellavel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2 and 15: enable and disable, help, tab completion. */
class CoreTest extends PluginTest {
    @Test
    void enableRegistersTheCommandAndSaysNotLinked() throws Exception {
        String log = Files.readString(folder.resolve("logs/latest.log"));
        assertTrue(log.contains("Not linked yet."), log);
        assertTrue(mc.server.getPluginCommand("vfcore").getExecutor() instanceof CoreCommand);
        assertTrue(mc.run("vfcore").out().contains("/vfcore status"));
    }

    @Test
    void enableWritesTheBundledConfigOnFirstRun() throws Exception {
        // The config is deleted while stopped, so the next start is expected to write the bundled
        // one again.
        mc.close();
        Files.delete(folder.resolve("plugins/VellaVelCore/config.yml"));
        mc.start();
        String config = Files.readString(folder.resolve("plugins/VellaVelCore/config.yml"));
        assertTrue(config.contains("share-stats: false") && config.contains("poll-seconds: 5"), config);
    }

    @Test
    void disableCancelsTheTimers() throws Exception {
        // The plug-in's own onDisable, without the server's cancelling of its tasks; the update
        // check would ask the site for releases at tick 400.
        mc.plugin().onDisable();
        // Runs past tick 400 and waits for any request sent off the main thread; empty site output
        // means no timer fired.
        mc.ticks(500);
        Thread.sleep(300);
        assertEquals("", mc.siteOut());
    }

    @Test
    void helpShowsEachSenderWhatTheyMayUse() {
        String console = mc.run("vfcore help").out();
        assertTrue(console.contains("/vfcore builds") && console.contains("/vfcore unlink"), console);
        mc.run("join bob");
        String bob = mc.run("as bob vfcore whatever").out();
        assertTrue(bob.contains("[bob] VellaVel Core: builds sent from"), bob);
        // bob, who isn't op, is expected to see neither the listing nor the link words.
        assertFalse(bob.contains("/vfcore list") || bob.contains("/vfcore link"), bob);
    }

    @Test
    void tabOffersThePermittedWordsAndOnOffAfterStats() {
        mc.run("join bob");
        assertEquals("[status, stats]", mc.run("tab console vfcore s").out().strip());
        // bob gets no completions at all, since both s-words need permissions he lacks.
        assertEquals("[]", mc.run("tab bob vfcore s").out().strip());
        assertEquals("[on, off]", mc.run("tab console vfcore stats ").out().strip());
        assertEquals("[]", mc.run("tab bob vfcore stats ").out().strip());
    }
}
