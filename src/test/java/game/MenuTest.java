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

/** G9: the menu screen (scene 20) opened from the world with 8192, one test per page. */
public class MenuTest {
    private static final int F = Host.FIRE;
    private int[] saved;

    /** Stands in the world with full HP and a known bag, then opens the menu at page 1. */
    @Before
    public void openMenu() throws Exception {
        Host.start();
        if (GameState.scene == 20) {
            GameState.setScene(4);
        }
        if (GameState.scene != 4) {
            assertTrue(Host.newGame(0));
        }
        GameState.hero.stats[0] = GameState.hero.stats[1];
        saved = (int[]) GameState.hero.stats.clone();
        Inventory.reset();
        // the world may take a frame or two to take keys after it loads
        for (int i = 0; i < 3 && GameState.scene != 20; i++) {
            Host.press(Host.SOFT2);
            Host.waitScene(20, 1000);
        }
        assertEquals("scene", 20, GameState.scene);
        Thread.sleep(300); // the frame thread opens page 1 just after it sets the scene
        assertEquals("DBG prev " + Host.get("prevScene") + " tab " + MenuScreen.tab + " focus " + MenuScreen.dialog + " hp " + GameState.hero.stats[0], 1, MenuScreen.current);
    }

    /** Puts back the stats a test changed (level, attack, HP). */
    @After
    public void restore() {
        if (GameState.hero != null && GameState.scene != 2) {
            System.arraycopy(saved, 0, GameState.hero.stats, 0, saved.length);
        }
    }

    private static void keys(int[] codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Host.press(codes[i]);
        }
    }

    @Test
    public void statusTabBarWrapsAndBackReturnsToTheWorld() throws Exception {
        keys(new int[] { Host.LEFT });
        assertEquals(6, MenuScreen.current);
        keys(new int[] { Host.RIGHT, Host.RIGHT });
        assertEquals(2, MenuScreen.current);
        keys(new int[] { Host.LEFT, Host.SOFT2 });
        assertTrue(Host.waitScene(4, 1000));
    }

    @Test
    public void inventoryRefusesAFullHpPotionAndUsesItOtherwise() throws Exception {
        Inventory.addItem(Item.CONSUMABLE, 0, 2);
        keys(new int[] { Host.RIGHT, F, F, F, F });
        assertEquals(3, MenuScreen.dialog);
        GameState.hero.stats[0] = 1;
        keys(new int[] { Host.SOFT2, F, F });
        assertEquals(0, MenuScreen.dialog);
        assertEquals(Math.min(101, GameState.hero.stats[1]), GameState.hero.stats[0]);
        assertEquals(1, ((Item) Inventory.consumables.elementAt(0)).count);
    }

    @Test
    public void inventoryEquipsOnlyFromTheRequiredLevel() throws Exception {
        Inventory.addItem(Item.EQUIPMENT, 1, 1);
        int attack = GameState.hero.stats[4];
        GameState.hero.stats[19] = 2;
        keys(new int[] { Host.RIGHT, F, Host.RIGHT, F, F, F });
        assertEquals(3, MenuScreen.dialog);
        assertEquals(0, Inventory.equipped[0].id);
        GameState.hero.stats[19] = 3;
        keys(new int[] { Host.SOFT2, F, F });
        assertEquals(1, Inventory.equipped[0].id);
        assertEquals(attack + 15, GameState.hero.stats[4]);
        assertEquals(0, ((Item) Inventory.equipment.elementAt(0)).id);
    }

    @Test
    public void skillsLearnOnlyWithEnoughPoints() throws Exception {
        for (int i = 0; i < 15; i++) {
            MenuScreen.learnedSkills[i / 5][i % 5] = i % 5 == 0;
        }
        GameState.hero.stats[19] = 1;
        keys(new int[] { Host.RIGHT, Host.RIGHT, F, F, F, F });
        assertEquals(3, MenuScreen.dialog);
        assertFalse(MenuScreen.learnedSkills[0][1]);
        GameState.hero.stats[19] = 2;
        keys(new int[] { Host.SOFT2, F, F, F });
        assertTrue(MenuScreen.learnedSkills[0][1]);
    }

    @Test
    public void forgeSpendsTenMaterialsAPerLevel() throws Exception {
        Inventory.addItem(Item.CONSUMABLE, 8, 10);
        int attack = GameState.hero.stats[4];
        keys(new int[] { Host.LEFT, Host.LEFT, Host.LEFT, F, F, F, F, F });
        assertEquals(4, MenuScreen.current);
        assertEquals(2, Inventory.equipped[0].level);
        assertEquals(attack + 5, GameState.hero.stats[4]);
        assertEquals(0, Inventory.consumables.size());
    }

    @Test
    public void lotterySpendsATicketAndGivesThePrize() throws Exception {
        Inventory.addItem(Item.CONSUMABLE, 12, 1);
        keys(new int[] { Host.LEFT, Host.LEFT, F, F, F, F, F });
        assertEquals(0, Inventory.consumables.size());
        Field timer = MenuScreen.class.getDeclaredField("spinTimer");
        Field stop = MenuScreen.class.getDeclaredField("spinStop");
        timer.setAccessible(true);
        stop.setAccessible(true);
        stop.setInt(null, timer.getInt(null) - 10);
        for (int i = 0; i < 50 && MenuScreen.dialog != 4; i++) {
            Thread.sleep(50);
        }
        assertEquals(4, MenuScreen.dialog);
        assertEquals(1, Inventory.consumables.size());
    }

    @Test
    public void systemTogglesEffectsShowsHelpAndReturnsToTheMainMenu() throws Exception {
        keys(new int[] { Host.LEFT, F, Host.RIGHT, F });
        assertFalse(Settings.effectsOn);
        keys(new int[] { Host.LEFT, F, Host.RIGHT, Host.RIGHT, Host.RIGHT, F });
        assertTrue(Settings.effectsOn);
        assertFalse(Music.enabled);
        keys(new int[] { Host.RIGHT, F });
        assertTrue(Host.waitScene(9, 1000));
        keys(new int[] { Host.SOFT2 });
        assertEquals(6, MenuScreen.current);
        keys(new int[] { Host.RIGHT, F, Host.SOFT2 });
        assertEquals(20, GameState.scene);
        keys(new int[] { F, F });
        assertTrue(Host.waitScene(2, 2000));
    }
}
