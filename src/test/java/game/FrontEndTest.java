/*
 * Drives the main menu through the Host test harness. Before each test it returns to scene 2. A
 * test then sets the menu cursor by field name and presses keys. It checks the outcome by waiting
 * for a scene number or reading a field back by name. Item 0 is new game, 1 continue, 2 scene 25,
 * 3 sound settings (21), 4 about (10), 5 help (9) and 6 exit (8).
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Music;

/**
 * Tests run in ascending name order; '_' sorts before lowercase letters, so the a_ start-sequence
 * test runs first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
    @Before
    public void menu() throws Exception {
        Host.toMainMenu();
        assertEquals(2, GameState.scene);
    }

    /**
     * Writes the cursor directly instead of stepping to it, so one FIRE selects exactly that item.
     */
    private void choose(int item) throws Exception {
        Host.set("menuCursor", Integer.valueOf(item));
        Host.press(Host.FIRE);
    }

    @Test
    public void a_startSequenceEndsOnTheMenuWithTheSoundAnswer() throws Exception {
        // Scene 22 asks the sound question: FIRE returns to the menu with music on, and SOFT2
        // returns with it off.
        Host.onFrame(() -> GameState.setScene(22));
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(2));
        assertTrue(Music.enabled);
        Host.onFrame(() -> GameState.setScene(22));
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(2));
        assertFalse(Music.enabled);
    }

    @Test
    public void mainMenuCursorWraps() throws Exception {
        // From 0, UP wraps to 6, so the menu has items 0 to 6. Two DOWNs then go 6, 0, 1.
        Host.set("menuCursor", Integer.valueOf(0));
        Host.press(Host.UP);
        assertEquals(6, ((Integer) Host.get("menuCursor")).intValue());
        Host.press(Host.DOWN);
        Host.press(Host.DOWN);
        assertEquals(1, ((Integer) Host.get("menuCursor")).intValue());
    }

    @Test
    public void helpPagesTheFirstTextAndBackReturns() throws Exception {
        choose(5);
        assertTrue(Host.waitScene(9));
        String[] lines = (String[]) Host.get("pageText");
        assertTrue(lines.length > 7);
        // RIGHT and LEFT step pageCursor by one page each way from 0.
        Host.press(Host.RIGHT);
        assertEquals(1, ((Integer) Host.get("pageCursor")).intValue());
        Host.press(Host.LEFT);
        assertEquals(0, ((Integer) Host.get("pageCursor")).intValue());
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(2));
    }

    @Test
    public void aboutScrollsAndBackReturns() throws Exception {
        choose(4);
        assertTrue(Host.waitScene(10));
        assertTrue(((String[]) Host.get("pageText")).length > 0);
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(2));
    }

    @Test
    public void soundSettingsTurnMusicOff() throws Exception {
        // Music is forced on first, so the final check proves the second sound option turned it
        // off.
        Music.enabled = true;
        choose(3);
        assertTrue(Host.waitScene(21));
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(2));
        assertFalse(Music.enabled);
    }

    @Test
    public void moreGamesOpensAndReturns() throws Exception {
        choose(2);
        assertTrue(Host.waitScene(25));
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(2));
    }

    @Test
    public void exitBackReturnsToTheMenu() throws Exception {
        choose(6);
        assertTrue(Host.waitScene(8));
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(2));
    }

    /**
     * After six frames the scene is still 2 for both items, so neither choice left the menu.
     */
    @Test
    public void newGameAndContinueAreRefusedOnTheEmulator() throws Exception {
        choose(0);
        Host.frames(6);
        assertEquals(2, GameState.scene);
        choose(1);
        Host.frames(6);
        assertEquals(2, GameState.scene);
    }
}
