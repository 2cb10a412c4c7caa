package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import unnamed.Flags;
import unnamed.GameData;
import unnamed.Inventory;

/** G10: scripts start when a map link asks for scene 16 (changeMap(..., true)), as no other line does. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptsTest {
    static void link() throws Exception {
        Host.onFrame(() -> GameState.changeMap(0, 64, 416, 1, true));
    }

    static void fireWhile(int scene) throws Exception {
        for (int i = 0; i < 20 && GameState.scene == scene; i++) {
            Host.press(Host.FIRE);
            Host.frames(4);
        }
    }

    @Test
    public void a_openingRunsDialogsChoiceBoardPanAndTrack() throws Exception {
        assertTrue(Host.newGame(0));
        link();
        assertTrue(Host.waitScene(15));
        fireWhile(15);
        assertTrue(Host.waitScene(18));
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(14));
        assertEquals(0, GameData.choiceResults[0]);
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(17));
        assertTrue(Host.waitScene(19));
        // the captions (modes 2 and 3) page without keys
        assertTrue(Host.waitScene(4));
        assertEquals(1, Flags.vars[0]);
        assertEquals(-1, GameState.activeSlot);
        assertEquals(200, GameState.hero.posX >> 8);
        assertTrue(GameState.dialogShown);
    }

    @Test
    public void b_returnHandsInTheTaskOpensTheChestAndSkipsTheCutscene() throws Exception {
        Flags.vars[0] = 1;
        link();
        assertTrue(Host.waitScene(15));
        fireWhile(15);
        assertTrue(Host.waitScene(14));
        int gold = GameState.hero.gold;
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(100, unnamed.Item.all[0].status);
        assertEquals(gold + 500, GameState.hero.gold);
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(26));
        Host.frames(6);
        assertNotNull(GameState.overlayActor);
        int items = Inventory.equipment.size() + Inventory.consumables.size();
        Host.press(Host.FIRE);
        assertTrue(Inventory.equipment.size() + Inventory.consumables.size() > items);
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(18));
        // the save question finds the bomb next, so that a continued game goes on from there
        assertEquals(2, Flags.vars[0]);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(4));
        assertTrue(Host.until(() -> GameState.activeSlot >= 0));
        Host.press(Host.SOFT1);
        assertEquals(-1, GameState.activeSlot);
        assertEquals(300, GameState.hero.posX >> 8);
        assertEquals(2, Flags.vars[0]);
    }

    /** At the save point's 是否存档？ down and fire take 否, and the world comes back. */
    @Test
    public void d_downAndFireTakeTheSecondAnswer() throws Exception {
        assertTrue(Host.newGame(0));
        Host.onFrame(() -> {
            Flags.vars[0] = 2;
            Flags.vars[13] = 1;
        });
        link();
        assertTrue(Host.waitScene(18));
        Host.press(Host.DOWN);
        // a player's pace: long enough for a hero that read the keys to be crouched
        Host.frames(20);
        Host.press(Host.FIRE);
        assertTrue(Host.until(() -> GameData.choiceResults[1] == 1 && GameState.scene == 4));
    }

    /** A bomb lost on time shows its result, and fire beside the talker brings it back. */
    @Test
    public void e_theBombLostOnTimeCanBeTriedAgain() throws Exception {
        assertTrue(Host.newGame(0));
        Host.onFrame(() -> Flags.vars[0] = 2);
        link();
        assertTrue(Host.waitScene(15));
        fireWhile(15);
        assertTrue(Host.waitScene(32));
        assertTrue(Host.until(() -> {
            unnamed.Actor bomb = (unnamed.Actor) Host.get("battleActor");
            return bomb != null && bomb.state > 1;
        }));
        // skips most of the 800 frames the round lasts
        Host.onFrame(() -> {
            try {
                Host.set("tick", Integer.valueOf(780));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // the round keeps running past the time limit while its result shows
        assertTrue(Host.until(() -> ((Boolean) Host.get("battleFailed")).booleanValue()
                && ((Integer) Host.get("tick")).intValue() > 840));
        Host.press(Host.SOFT2);
        assertTrue(Host.waitScene(4));
        Host.onFrame(() -> GameState.hero.setPosition(32, 416));
        Host.press(Host.FIRE);
        assertTrue(Host.waitScene(15));
        // the bomb's script again: 有人在这里埋下了炸弹！
        assertEquals(6, GameState.dialogIndex);
    }

    /** A caption (mode 2) straight after another dialog, as a script's DIALOG opens it, is drawn. */
    @Test
    public void f_aCaptionRightAfterAnotherDialogIsDrawn() throws Exception {
        assertTrue(Host.newGame(0));
        Image screen = Image.createImage(320, 240);
        Throwable[] failed = new Throwable[1];
        Host.onFrame(() -> {
            GameState.dialogId = -1;
            GameState.dialogItem = -1;
            GameState.dialogIndex = 0;
            GameState.dialogMode = 1;
            GameState.setScene(15);
            GameState.setScene(16);
            GameState.dialogIndex = 2;
            GameState.dialogMode = 2;
            GameState.setScene(15);
            try {
                GameMIDlet.game.paint(screen.getGraphics());
            } catch (Throwable t) {
                failed[0] = t;
            }
            GameState.setScene(4);
        });
        assertNull(failed[0]);
    }

    @Test
    public void c_taskStatusAndItsVariableFollowEachOther() throws Exception {
        unnamed.Item task = unnamed.Item.all[1];
        task.status = 1;
        assertEquals(1, Flags.activeTasks().length);
        assertEquals(1, Flags.vars[15]);
        // a script or Hero moving the variable moves the task
        Flags.vars[15] = 100;
        assertEquals(0, Flags.activeTasks().length);
        assertEquals(100, task.status);
    }
}
