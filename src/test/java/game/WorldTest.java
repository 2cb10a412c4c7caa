/*
 * Checks the world's drawing and travel in the running game: the tile ring buffer against tiles
 * drawn one by one, the camera zones and shake, the reuse of dialog panel slots, the looping main
 * menu animation, and a gate and map link that keep the saved actor states. Some tests set
 * GameState's paused flag before drawing on their own; resume clears it after each test so that
 * the next test runs normally.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import unnamed.*;

/** G5, Sound's panels, F2's menu animation, G11's maps. */
public class WorldTest {
    @After
    public void resume() throws Exception {
        Host.set("paused", Boolean.FALSE);
    }

    /** Scrolling, the ring buffer shows what drawing each tile shows. */
    @Test
    public void theRingBufferShowsTheMapAsTheViewMoves() throws Exception {
        // The path holds target points in pairs; the view moves toward each one by at most 23 px
        // in x and 17 px in y a step, so the buffer is only partly refilled each time (x goes 0,
        // 23, 46 … 483, then 500).
        assertTrue(Host.newGame(0));
        Host.set("paused", Boolean.TRUE);
        Host.frames(4);
        TileMap m = MapRenderer.tileMap;
        Image shown = Image.createImage(320, 240), ref = Image.createImage(320, 240);
        int[] a = new int[76800], b = new int[76800], path = { 0, 239, 500, 239, 500, 0, 37, 120, 959, 5, 3, 200 };
        int x = 0, y = 239;
        // The first call, with true, fills the whole buffer before scrolling begins.
        GameState.mapRenderer.updateView(x, y, true);
        for (int p = 2; p < path.length; p += 2) {
            while (x != path[p] || y != path[p + 1]) {
                x += Math.max(-23, Math.min(23, path[p] - x));
                y += Math.max(-17, Math.min(17, path[p + 1] - y));
                GameState.mapRenderer.updateView(x, y, false);
                GameState.mapRenderer.paint(shown.getGraphics(), x, y);
                Graphics g = ref.getGraphics();
                // The reference draws every 16-pixel tile that touches the 320×240 view, back
                // layer first and then front, at its offset from the view.
                for (int row = y / 16; row <= (y + 239) / 16; row++) {
                    for (int col = x / 16; col <= (x + 319) / 16; col++) {
                        int c = row * m.widthInTiles + col;
                        tile(g, m.backLayer[c], m.backTileDefs, m.backFrames, col * 16 - x, row * 16 - y);
                        tile(g, m.frontLayer[c], m.frontTileDefs, m.frontFrames, col * 16 - x, row * 16 - y);
                    }
                }
                shown.getRGB(a, 0, 320, 0, 0, 320, 240);
                ref.getRGB(b, 0, 320, 0, 0, 320, 240);
                // Compares every seventh of the 76800 pixels; the message names the view position
                // and the index.
                for (int i = 0; i < a.length; i += 7) {
                    assertEquals(x + "," + y + " " + i, b[i], a[i]);
                }
            }
        }
    }

    private static void tile(Graphics g, byte t, byte[] defs, byte[] frames, int x, int y) {
        if (t != -1) {
            // A tile byte of -1 is empty; otherwise it is read unsigned and picks a pair in defs,
            // whose first byte picks a pair in frames (the tile set and the frame), and whose
            // second byte is passed on to drawFrame; 20 is TOP | LEFT.
            int d = (t & 0xff) * 2, f = (defs[d] & 0xff) * 2;
            TileMap.tileSets[frames[f]].drawFrame(g, frames[f + 1] & 0xff, x, y, 20, defs[d + 1]);
        }
    }

    /** Map 0's two camera zones hold the view; a shake moves it and returns it. */
    @Test
    public void zonesClampTheViewAndAShakeReturnsIt() throws Exception {
        assertTrue(Host.newGame(0));
        Host.frames(4);
        // At the start the view is in the first zone, 0 to 960; with the hero at x 1000 the second
        // zone begins at 960, and viewX settles at 959.
        assertEquals(0, Config.bounds[0]);
        assertEquals(960, Config.bounds[2]);
        Host.onFrame(() -> GameState.hero.posX = 1000 << 8);
        assertTrue(Host.until(() -> Config.bounds[0] == 960 && Config.viewX == 959));
        Host.onFrame(() -> Sound.setShake(4, 500));
        assertTrue(Host.until(() -> Config.viewX != 959));
        // Two frames after the shake counter reaches 0, the view is back at 959.
        assertTrue(Host.until(() -> Sound.shakeFrames == 0));
        Host.frames(2);
        assertEquals(959, Config.viewX);
    }

    /** A dialog panel opens full width, closes, and its slot opens again. */
    @Test
    public void panelsOpenCloseAndReopenTheirSlot() throws Exception {
        assertTrue(Host.newGame(0));
        // Scene 16 starts a dialog, which shows in scene 15.
        Host.onFrame(() -> GameState.setScene(16));
        assertTrue(Host.waitScene(15));
        assertTrue(Host.until(() -> Sound.panelOpen));
        Host.set("paused", Boolean.TRUE);
        Host.frames(4);
        Image img = Image.createImage(320, 240);
        Sound.drawFront(img.getGraphics());
        int[] px = new int[1], box = (int[]) Host.get("boxRect");
        // Samples the pixel 5 px left of the box's right edge (box[1] + box[3]) and 5 px below its
        // top (box[2]), which must be the panel's fill.
        img.getRGB(px, 0, 1, box[1] + box[3] - 5, box[2] + 5, 1, 1);
        assertEquals(0x18121F, px[0] & 0xFFFFFF);
        Host.set("paused", Boolean.FALSE);
        int slot = Sound.mainPanel;
        Host.onFrame(() -> Sound.hide(slot));
        Host.frames(50);
        int[] opened = new int[1];
        // Hiding the panel and waiting 50 frames frees its slot, so the next open returns the same
        // slot.
        Host.onFrame(() -> opened[0] = Sound.open(10, 178, 300, 48, 6, Sound.style, 3));
        assertEquals(slot, opened[0]);
        assertTrue(Host.until(() -> Sound.panelOpen));
    }

    /** The main menu plays animation 1 of /bin/we.bin and starts it again at its end. */
    @Test
    public void theMainMenuAnimationPlaysAndRepeats() throws Exception {
        Host.toMainMenu();
        Anim anim = (Anim) Host.get("anim");
        assertTrue(anim.data == GameData.menuAnims[1]);
        int last = anim.frame, back = 0;
        // Counts the frames on which the frame number falls below the previous one; at least one
        // drop within 60 frames means the animation restarted.
        for (int i = 0; i < 60; i++, Host.frames(1)) {
            back += anim.frame < last ? 1 : 0;
            last = anim.frame;
        }
        assertTrue(back > 0);
    }

    /** Gate 0 leads onto map 4's ledge; a map link back reapplies a saved actor state: a killed pet stays removed. */
    @Test
    public void theGateAndTheMapLinkTravelAndKeepSavedStates() throws Exception {
        assertTrue(Host.newGame(0));
        Host.frames(6);
        int saved = -1;
        // Keeps the last actor record that has both 0x14 flag bits and type 8.
        for (int i = 0, o; i < GameData.actorCount; i++) {
            o = GameData.actorOffsets[i];
            saved = (GameData.actorData[o + 2] & 0x14) == 0x14 && GameData.actorTypes[GameData.actorData[o]] == 8 ? i : saved;
        }
        assertTrue(saved > 0);
        int record = saved;
        Actor pet = GameState.actors[GameState.actorSlot[1]];
        Host.onFrame(() -> {
            GameState.actors[GameState.actorSlot[record]].posX = 300 << 8;
            Pet.frozen = false;
            // A pet left with 1 HP and then hit is removed from record 1.
            pet.stats[0] = 1;
            pet.receiveHit(GameState.hero);
        });
        assertTrue(removed(1));
        Host.onFrame(() -> {
            Actor.gateIndex = 0;
            Actor.travelRequested = true;
        });
        assertTrue(Host.waitScene(3) && Host.waitScene(4));
        assertEquals(4, GameState.mapId);
        assertEquals(88, GameState.hero.posX >> 8);
        // After the gate, the hero stands at x 88 on map 4, and tile (5, 4) is 1.
        assertEquals(1, MapRenderer.tileMap.tileAt(5, 4));
        Host.frames(6);
        Host.onFrame(() -> GameState.changeMap(0, 800, 400, -1, false));
        assertTrue(Host.waitScene(3) && Host.waitScene(4));
        assertEquals(0, GameState.mapId);
        assertEquals(800, GameState.hero.posX >> 8);
        // After the link back, the moved actor is still at 300, record 1's data has bit 0x80, and
        // the pet stays removed.
        assertEquals(300, GameState.actors[GameState.actorSlot[saved]].posX >> 8);
        assertTrue((GameData.actorData[GameData.actorOffsets[1] + 2] & 0x80) != 0);
        assertTrue(removed(1));
    }

    private static boolean removed(int record) throws Exception {
        // A negative slot means the record has no live actor.
        return Host.until(() -> GameState.actorSlot[record] < 0);
    }
}
