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
        assertTrue(GameState.actors[0] == GameState.hero);
        assertEquals(GameState.hero.stats[1], GameState.hero.stats[0]);
        assertEquals(GameState.hero.stats[3], GameState.hero.stats[2]);
        assertNotNull(Skills.slots[0]);
    }

    @Test
    public void levelUpRefillsHpAndMp() throws Exception {
        assertTrue(Host.newGame(0));
        int level = GameState.hero.stats[19];
        GameState.hero.stats[0] = 1;
        GameState.hero.stats[2] = 0;
        GameState.hero.stats[35] = GameState.hero.stats[11];
        Thread.sleep(300);
        assertEquals(level + 1, GameState.hero.stats[19]);
        assertEquals(GameState.hero.stats[1], GameState.hero.stats[0]);
        assertEquals(GameState.hero.stats[3], GameState.hero.stats[2]);
    }

    @Test
    public void theTaskStripToggles() throws Exception {
        assertTrue(Host.newGame(0));
        Host.press(Host.SOFT1);
        assertTrue(((Boolean) Host.get("hudOpen")).booleanValue());
        assertNotNull(MenuScreen.taskLines);
        Host.press(Host.SOFT1);
        assertFalse(((Boolean) Host.get("hudOpen")).booleanValue());
    }

    @Test
    public void deathLeadsToTheDeathScreenAndAnyKeyToTheMenu() throws Exception {
        assertTrue(Host.newGame(0));
        GameState.hero.onHit(GameState.hero.stats[1] * 10);
        assertTrue(Host.waitScene(23, 10000));
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(2, 2000));
    }

    @Test
    public void losingTheScreenPausesAndAKeyResumes() throws Exception {
        assertTrue(Host.newGame(0));
        GameMIDlet.game.hideNotify();
        assertTrue(((Boolean) Host.get("paused")).booleanValue());
        Host.press(Host.FIRE);
        assertFalse(((Boolean) Host.get("paused")).booleanValue());
        assertEquals(4, GameState.scene);
    }

    @Test
    public void talkingToSomeoneStartsTheMapsScript() throws Exception {
        assertTrue(Host.newGame(0));
        GameState.hero.setPosition(32, 416);
        Thread.sleep(150);
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(15, 3000));
    }

    @Test
    public void aGateTakesTheHeroToItsMap() throws Exception {
        assertTrue(Host.newGame(0));
        GameState.hero.setPosition(1200, 416);
        assertTrue(Host.waitScene(3, 3000));
        assertTrue(Host.waitScene(4, 20000));
        assertEquals(4, GameState.mapId);
        // The next frame on map 4 ends the request.
        Thread.sleep(300);
        assertFalse(unnamed.Enemy.travelRequested);
    }
}
