package com.vellavel.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Jobs 10, 11 and 12: the builds menu, blueprints and packs. */
class MenuTest extends PluginTest {
    @BeforeEach
    void receiveAndJoin() throws Exception {
        // Links with the site and takes in the hut with its pack, so the builds list holds the hut
        // in slot 0 before each test.
        mc.received();
        // alice joins as op; the blueprint test uses her, and the pack test waits for the offer
        // made to her.
        mc.run("join alice op");
    }

    @Test
    void theMenuGivesABlueprintThatPlacesTheBuildTurnedToTheFacing() throws Exception {
        String menu = mc.run("as alice vfcore builds").out();
        assertTrue(menu.contains("[alice] opens \"Builds from VellaVel: click for a blueprint\" (9 slots) "
                + "[0: paper \"Hut\" / 3×2×3, from carol / With a resource pack]"), menu);
        String click = mc.run("click alice 0").out();
        assertTrue(click.contains("[alice] VellaVel » Blueprint for \"Hut\""), click);
        assertFalse(click.contains("takes"), click);

        // Right-clicking the top of the block at 5 63 5 puts the floor layer at y 64 and the
        // stairs layer at y 65.
        mc.run("use alice 5 63 5 south").until("[alice] VellaVel » Placed \"Hut\".");
        // The hut's stairs face north in its file; a player facing south gets them turned to
        // facing=south.
        assertEquals("minecraft:oak_stairs[facing=south,half=bottom]", mc.run("block 5 65 6").out().strip());
        assertEquals("minecraft:stone", mc.run("block 4 64 4").out().strip());
        assertTrue(mc.run("vfcore packs").out().contains("#1 from \"Hut\""));
    }

    @Test
    void theConsoleAndPlayersWithoutPermissionGetTheirLines() {
        // A line without "as" runs as the console, which gets the list hint instead of a menu.
        assertTrue(mc.run("vfcore builds").out().contains("The builds menu is for players; the console has /vfcore list"));
        // bob joins without op, so he lacks the permission.
        mc.run("join bob");
        assertTrue(mc.run("as bob vfcore builds").out().contains("[bob] VellaVel » You don't have permission to do that."));
    }

    @Test
    void packsAreOfferedOnJoinListedAndRemoved() throws Exception {
        // The offer to alice comes on a later tick, so the test ticks until it shows.
        mc.run("vfcore place 1 0 64 0").until("[alice] offered resource pack " + mc.site.url() + "/files/packs/");
        assertTrue(mc.run("join dave").out().contains("[dave] offered resource pack"));
        assertTrue(mc.run("vfcore packs").out().contains("These packs are offered to every player:"));
        String removed = mc.run("vfcore packs remove 1").out();
        // The removal line names the pack by the id Packs.id derives from the stored build's pack
        // SHA-1.
        assertTrue(removed.contains("[dave] resource pack " + Packs.id(new Builds(mc.dataFolder()).all().getFirst().packSha1()) + " removed"), removed);
        assertTrue(mc.run("vfcore packs").out().contains("No packs in use."));
        assertTrue(mc.run("vfcore packs remove 1").out().contains("No pack 1."));
    }
}
