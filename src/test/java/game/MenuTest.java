/*
 * Drives the in-game menu screen (scene 20) with key presses in the headless host and checks each
 * page by reading MenuScreen's private fields through reflection. Before each test, openMenu puts
 * the shared game in the world (scene 4), fills HP, resets the inventory and opens the menu at
 * page 1. After each test, restore puts the hero's stats back. The step helpers press a key, then
 * wait frame by frame until a probe reads the expected value, so a press the busy host drops costs
 * time rather than a failure.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import unnamed.Inventory;
import unnamed.Music;
import unnamed.Settings;

/** G9: the menu screen (scene 20), opened from the world with 8192; one test per page. */
public class MenuTest {
    /**
     * BACK is SOFT2, which opens the menu from the world and also leaves dialogs and pages.
     */
    private static final int F = Host.FIRE, L = Host.LEFT, R = Host.RIGHT, BACK = Host.SOFT2;
    /**
     * Lets step wait on scene changes the same way it waits on MenuScreen fields.
     */
    private static final Probe SCENE = () -> GameState.scene;
    /**
     * The hero's stats, copied once HP is full, so that changes a test makes to level (stats[19])
     * or attack (stats[4]) are undone.
     */
    private int[] saved;

    /** Opens the menu at page 1 from the world, with full HP and a fresh bag. */
    @Before
    public void openMenu() throws Exception {
        // The MIDlet starts only once, so every test after the first reuses the running game.
        Host.start();
        // A test that ended inside the menu left scene 20; setting scene 4 on the display thread
        // returns to the world without starting a new game.
        if (GameState.scene == 20) {
            Host.onFrame(() -> GameState.setScene(4));
        }
        // Any other scene, such as the main menu the system test ends on, needs a new game on map
        // 0.
        if (GameState.scene != 4) {
            assertTrue(Host.newGame(0));
        }
        // stats[0] set to stats[1] is full HP; the potion test relies on a potion being refused at
        // full HP.
        GameState.hero.stats[0] = GameState.hero.stats[1];
        saved = (int[]) GameState.hero.stats.clone();
        Host.onFrame(() -> Inventory.reset());
        // BACK from the world opens the menu; step with key 0 then only waits until page 1 is
        // current.
        step(BACK, SCENE, 20);
        step(0, "current", 1);
    }

    @After
    public void restore() {
        // Skipped when a test ended on the main menu (scene 2).
        if (GameState.scene != 2) {
            System.arraycopy(saved, 0, GameState.hero.stats, 0, saved.length);
        }
    }

    interface Probe {
        int get() throws Exception;
    }

    /** MenuScreen's field, booleans as 0 and 1. */
    private static int val(String name) throws Exception {
        Field f = MenuScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        // Booleans become 0 or 1 so that step compares ints; any other field must be readable by
        // getInt.
        return f.getType() == boolean.class ? (f.getBoolean(null) ? 1 : 0) : f.getInt(null);
    }

    /** Presses key (0: none) until probe reads value: a busy host may drop a press. */
    private static void step(int key, String field, int value) throws Exception {
        step(key, () -> val(field), value);
    }

    private static void step(int key, Probe probe, int value) throws Exception {
        // At most three presses, and none at all when the probe already reads the value; each
        // press is followed by up to 60 frames of waiting.
        for (int i = 0; i < 3 && probe.get() != value; i++) {
            if (key != 0) {
                Host.press(key);
            }
            for (int t = 0; t < 60 && probe.get() != value; t++) {
                Host.frames(1);
            }
        }
        // Reports the last reading when all three tries failed.
        assertEquals(value, probe.get());
    }

    @Test
    public void statusTabsWrapAndBackReturnsToTheWorld() throws Exception {
        // Page 1 wraps left to 6 and page 6 wraps right back to 1.
        step(L, "current", 6);
        step(R, "current", 1);
        step(R, "current", 2);
        step(BACK, SCENE, 4);
    }

    @Test
    public void inventoryUsesPotionsButNotAtFullHp() throws Exception {
        Host.onFrame(() -> Inventory.addItem(Item.CONSUMABLE, 0, 2));
        step(R, "current", 2);
        // Two fires move focus to 3 and a third opens dialog 1; at full HP the next fire ends in
        // dialog 3, with no potion used.
        step(F, "focus", 2);
        step(F, "focus", 3);
        step(F, "dialog", 1);
        step(F, "dialog", 3);
        // With HP at 1, a potion raises it to min(101, max HP): a heal of 100, leaving one of the
        // two potions.
        GameState.hero.stats[0] = 1;
        step(BACK, "dialog", 0);
        step(F, "dialog", 1);
        step(F, () -> GameState.hero.stats[0], Math.min(101, GameState.hero.stats[1]));
        assertEquals(1, ((Item) Inventory.consumables.elementAt(0)).count);
    }

    /** Right stops at the last slot of an empty category, as of a full page. */
    @Test
    public void inventoryCursorStopsInAnEmptyCategory() throws Exception {
        step(R, "current", 2);
        step(F, "focus", 2);
        // The bag was reset, so the category at cursorPos 2 is empty and lastPage reads -1.
        step(R, "cursorPos", 1);
        step(R, "cursorPos", 2);
        step(F, "focus", 3);
        assertEquals(-1, val("lastPage"));
        // Fourteen presses are more than a page's slots; the cursor stops at slot 11, the last
        // one.
        for (int i = 0; i < 14; i++) {
            Host.press(R);
        }
        assertEquals(11, val("cursorSub"));
    }

    @Test
    public void inventoryEquipsOnlyFromTheRequiredLevel() throws Exception {
        Host.onFrame(() -> Inventory.addItem(Item.EQUIPMENT, 1, 1));
        int attack = GameState.hero.stats[4];
        // At level 2 the equip dialog ends in 3, refused; at level 3 it equips item 1, adding 15
        // attack, and item id 0 becomes the bag's first equipment.
        GameState.hero.stats[19] = 2;
        step(R, "current", 2);
        step(F, "focus", 2);
        step(R, "cursorPos", 1);
        step(F, "focus", 3);
        step(F, "dialog", 2);
        step(F, "dialog", 3);
        GameState.hero.stats[19] = 3;
        step(BACK, "dialog", 0);
        step(F, "dialog", 2);
        step(F, () -> Inventory.equipped[0].id, 1);
        assertEquals(attack + 15, GameState.hero.stats[4]);
        assertEquals(0, ((Item) Inventory.equipment.elementAt(0)).id);
    }

    /** The skills page, with only the first column learned and the hero at a level. */
    private static void skillsPageWithTheFirstColumnAt(int level) throws Exception {
        for (int i = 0; i < 15; i++) {
            // i / 5 picks the row and i % 5 the column, so only column 0 of each of the three rows
            // is learned (i = 0, 5, 10).
            MenuScreen.learnedSkills[i / 5][i % 5] = i % 5 == 0;
        }
        GameState.hero.stats[19] = level;
        step(R, "current", 2);
        step(R, "current", 3);
        step(F, "focus", 2);
    }

    @Test
    public void skillsLearnOnlyWithEnoughPoints() throws Exception {
        // At level 1 the learn dialog ends in 3, refused; at level 2 the same fires learn skill
        // [0][1].
        skillsPageWithTheFirstColumnAt(1);
        step(F, "dialog", 1);
        step(F, "dialog", 2);
        step(F, "dialog", 3);
        GameState.hero.stats[19] = 2;
        step(BACK, "dialog", 0);
        step(F, "dialog", 1);
        step(F, "dialog", 2);
        step(F, () -> MenuScreen.learnedSkills[0][1] ? 1 : 0, 1);
    }

    @Test
    public void aNewGameForgetsTheSkillsLearned() throws Exception {
        skillsPageWithTheFirstColumnAt(2);
        step(F, "dialog", 1);
        step(F, "dialog", 2);
        step(F, () -> MenuScreen.learnedSkills[0][1] ? 1 : 0, 1);
        // A new game clears [0][1] but keeps the first column learned.
        assertTrue(Host.newGame(0));
        assertFalse(MenuScreen.learnedSkills[0][1]);
        assertTrue(MenuScreen.learnedSkills[0][0]);
    }

    @Test
    public void forgeSpendsTenMaterialsALevel() throws Exception {
        // Ten of consumable 8 reach the forge on page 4 by going left from page 1; one level
        // spends all ten and adds 5 attack.
        Host.onFrame(() -> Inventory.addItem(Item.CONSUMABLE, 8, 10));
        int attack = GameState.hero.stats[4];
        step(L, "current", 6);
        step(L, "current", 5);
        step(L, "current", 4);
        step(F, "focus", 2);
        step(F, "dialog", 1);
        step(F, "dialog", 2);
        step(F, "dialog", 3);
        step(F, () -> Inventory.equipped[0].level, 2);
        assertEquals(attack + 5, GameState.hero.stats[4]);
        assertEquals(0, Inventory.consumables.size());
    }

    @Test
    public void lotterySpendsATicketAndGivesThePrize() throws Exception {
        Host.onFrame(() -> Inventory.addItem(Item.CONSUMABLE, 12, 1));
        step(L, "current", 6);
        step(L, "current", 5);
        step(F, "focus", 2);
        step(F, "dialog", 1);
        step(F, "focus", 3);
        step(F, "dialog", 3);
        step(F, "dialog", 2);
        Field stop = MenuScreen.class.getDeclaredField("spinStop");
        stop.setAccessible(true);
        // Setting spinStop 10 below spinTimer ends the spin without waiting it out, so dialog 4,
        // the result, appears; the ticket is spent and one consumable remains.
        stop.setInt(null, val("spinTimer") - 10);
        step(0, "dialog", 4);
        assertEquals(1, Inventory.consumables.size());
    }

    @Test
    public void systemEffectsMusicHelpAndMainMenu() throws Exception {
        step(L, "current", 6);
        step(F, "focus", 2);
        step(R, "cursorPos", 1);
        // Effects and music are each switched off by fire at cursor positions 1 and 3.
        step(F, () -> Settings.effectsOn ? 1 : 0, 0);
        step(R, "cursorPos", 2);
        step(R, "cursorPos", 3);
        step(F, () -> Music.enabled ? 1 : 0, 0);
        step(R, "cursorPos", 4);
        // Position 4 opens help (scene 9) and BACK returns to page 6; position 5 asks confirmExit,
        // BACK cancels it, and confirming leaves for the main menu.
        step(F, SCENE, 9);
        step(BACK, SCENE, 20);
        step(0, "current", 6);
        step(R, "cursorPos", 5);
        step(F, "confirmExit", 1);
        step(BACK, "confirmExit", 0);
        step(F, "confirmExit", 1);
        step(F, SCENE, 2);
    }
}
