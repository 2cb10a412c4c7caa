/*
 * Checks saving and continuing against the shared running game. The tests run in name order and
 * depend on each other: a_ writes the "JGZ_GAME" record through the save point script, b_ finds
 * that record and deletes it, and c_ then finds none. a_ changes values before saving and again
 * after it, returns to the main menu with no hero, and continues, so every value it checks must
 * come from the store and not from memory.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Flags;
import unnamed.Inventory;
import unnamed.SaveStore;

/** G2: the save point script writes "JGZ_GAME"; Continue is what the menu calls after the emulator check. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Leaves the world the way the pause menu and the death screen do: unload, then the main menu
     * (scene 2).
     */
    static void toMenu() throws Exception {
        Host.onFrame(() -> {
            GameState.unload(true);
            GameState.setScene(2);
        });
        Host.waitScene(2);
    }

    @Test
    public void a_continueRestoresWhatTheSavePointWrote() throws Exception {
        assertTrue(Host.newGame(0));
        // These flag values make the map-link script go straight to the save question (scene 18).
        Flags.vars[0] = 2;
        Flags.vars[13] = 1;
        ScriptsTest.link();
        assertTrue(Host.waitScene(18));
        Host.onFrame(() -> {
            // Positions are fixed point with 8 fraction bits: 300 << 8 is 76800, and >> 8 reads
            // 300 back.
            GameState.hero.posX = 300 << 8;
            GameState.hero.gold = 777;
            Flags.vars[5] = 9;
            // taken on the board, which sets the status alone
            unnamed.Item.all[2].status = 1;
            Inventory.addItem(1, 5, 3);
            GameState.getActor(10).posX = 500 << 8;
        });
        // Fire takes the first answer, which saves; the dialog that follows (scene 15) is paged
        // through with fire.
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(15));
        assertTrue(SaveStore.exists());
        ScriptsTest.fireWhile(15);
        assertTrue(Host.waitScene(4));
        // Changed after the save, so that the assertions below can only pass if Continue restores
        // the saved values.
        Host.onFrame(() -> {
            GameState.hero.gold = 1;
            Flags.vars[5] = 0;
            GameState.getActor(10).posX = 100 << 8;
        });
        toMenu();
        // as after the emulator was closed and started again: no hero yet
        Host.onFrame(() -> GameState.hero = null);
        assertTrue(Host.continueGame());
        assertEquals(0, GameState.mapId);
        assertEquals(300, GameState.hero.posX >> 8);
        assertEquals(777, GameState.hero.gold);
        assertEquals(9, Flags.vars[5]);
        assertTrue(Arrays.binarySearch(Flags.activeTasks(), 2) >= 0);
        assertEquals(3, count(5));
        assertEquals(500, GameState.getActor(10).posX >> 8);
        // the continued hero comes down from a jump as a new one does
        int ground = GameState.hero.posY >> 8;
        // Six frames of UP start a jump; the hero must rise and then land back on the same ground
        // row with state 0.
        Host.hold(Host.UP, 6);
        assertTrue(GameState.hero.posY >> 8 < ground);
        assertTrue(Host.until(() -> GameState.hero.state == 0));
        assertEquals(ground, GameState.hero.posY >> 8);
    }

    static int count(int id) {
        for (int i = 0; i < Inventory.consumables.size(); i++) {
            Item it = (Item) Inventory.consumables.elementAt(i);
            if (it.id == id) {
                return it.count;
            }
        }
        return 0;
    }

    @Test
    public void b_newGameWithASaveAsksBeforeItDeletes() throws Exception {
        toMenu();
        assertTrue(SaveStore.exists());
        // Set directly to stand at the delete question; SOFT2 declines and keeps the save, while
        // FIRE deletes it and starts a new game, in which the gold is 0.
        Host.set("deleteConfirm", Boolean.TRUE);
        Host.press(Host.SOFT2);
        assertFalse(((Boolean) Host.get("deleteConfirm")).booleanValue());
        assertTrue(SaveStore.exists());
        Host.set("deleteConfirm", Boolean.TRUE);
        Host.press(Host.FIRE);
        assertFalse(SaveStore.exists());
        assertTrue(Host.waitScene(4));
        assertTrue(Host.until(() -> GameState.hero.gold == 0));
    }

    @Test
    public void c_withoutASaveContinueShowsTheMessageUntilAKey() throws Exception {
        toMenu();
        assertFalse(SaveStore.load("JGZ_GAME", 1));
        // Stands at the missing-save message; any key, here fire, hides it and stays on the main
        // menu.
        Host.set("saveMessageShown", Boolean.TRUE);
        Host.press(Host.FIRE);
        assertFalse(((Boolean) Host.get("saveMessageShown")).booleanValue());
        assertEquals(2, GameState.scene);
    }
}
