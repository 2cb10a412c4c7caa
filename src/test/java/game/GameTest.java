/*
 * Each test starts map 0 through Host.newGame(0). It then changes the hero's stats or position
 * inside Host.onFrame and waits for a scene number or a stat. Stat slots used: 0/1 HP and its
 * maximum, 2/3 MP and its maximum, 11 experience to the next level, 19 level, 35 experience.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import unnamed.Skills;

/** New game, HUD, death and pause, begun behind the emulator check. */
public class GameTest {
    @Test
    public void newGameLoadsMapZeroWithTheStartingKit() throws Exception {
        assertTrue(Host.newGame(0));
        assertEquals(0, GameState.mapId);
        // The hero always occupies actor slot 0.
        assertTrue(GameState.actors[0] == GameState.hero);
        assertEquals(GameState.hero.stats[1], GameState.hero.stats[0]);
        assertEquals(GameState.hero.stats[3], GameState.hero.stats[2]);
        assertNotNull(Skills.slots[0]);
    }

    @Test
    public void levelUpRefillsHpAndMp() throws Exception {
        assertTrue(Host.newGame(0));
        int level = GameState.hero.stats[19];
        // HP 1 and MP 0 make the refill after levelling visible. Setting experience equal to the
        // threshold triggers the level-up.
        Host.onFrame(() -> {
            GameState.hero.stats[0] = 1;
            GameState.hero.stats[2] = 0;
            GameState.hero.stats[35] = GameState.hero.stats[11];
        });
        assertTrue(Host.until(() -> GameState.hero.stats[19] == level + 1));
        assertEquals(GameState.hero.stats[1], GameState.hero.stats[0]);
        assertEquals(GameState.hero.stats[3], GameState.hero.stats[2]);
    }

    @Test
    public void theTaskStripToggles() throws Exception {
        assertTrue(Host.newGame(0));
        Host.press(Host.SOFT1);
        assertTrue(((Boolean) Host.get("taskStripOpen")).booleanValue());
        assertNotNull(MenuScreen.taskLines);
        Host.press(Host.SOFT1);
        assertFalse(((Boolean) Host.get("taskStripOpen")).booleanValue());
    }

    @Test
    public void deathLeadsToTheDeathScreenAndAnyKeyToTheMenu() throws Exception {
        assertTrue(Host.newGame(0));
        // Damage of ten times maximum HP kills the hero whatever the defence.
        Host.onFrame(() -> GameState.hero.onHit(GameState.hero.stats[1] * 10));
        assertTrue(Host.waitScene(23));
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(2));
    }

    @Test
    public void losingTheScreenPausesAndAKeyResumes() throws Exception {
        assertTrue(Host.newGame(0));
        // Calls hideNotify as the platform would when the screen is lost. FIRE then clears the
        // paused flag, and play stays in scene 4.
        Host.onFrame(() -> GameMIDlet.game.hideNotify());
        assertTrue(((Boolean) Host.get("paused")).booleanValue());
        Host.press(Host.FIRE);
        assertFalse(((Boolean) Host.get("paused")).booleanValue());
        assertEquals(4, GameState.scene);
    }

    @Test
    public void talkingToSomeoneStartsTheMapsScript() throws Exception {
        assertTrue(Host.newGame(0));
        // This spot is beside someone to talk to; FIRE there opens script scene 15.
        Host.onFrame(() -> GameState.hero.setPosition(32, 416));
        Host.frames(3);
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(15));
    }

    @Test
    public void aGateTakesTheHeroToItsMap() throws Exception {
        assertTrue(Host.newGame(0));
        // This position is on a gate, which passes through loading scene 3 into play on map 4.
        Host.onFrame(() -> GameState.hero.setPosition(1200, 416));
        assertTrue(Host.waitScene(3));
        assertTrue(Host.waitScene(4));
        assertEquals(4, GameState.mapId);
        // The next frame on map 4 ends the request.
        assertTrue(Host.until(() -> !unnamed.Enemy.travelRequested));
    }
}
