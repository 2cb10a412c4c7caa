package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

import unnamed.*;

/** G3 (hero control), G4 (map actors, enemies, spawned attacks), G5's camera following the hero. */
public class ActorsTest {
    private Hero h;

    @Before
    public void map0() throws Exception {
        Host.start();
        Pet.frozen = false;
        if (GameState.scene == 4) {
            GameState.setScene(2);
        }
        assertTrue(Host.newGame(0));
        Thread.sleep(300);
        h = GameState.hero;
    }

    /** Holds a key while the hero stays in the air; returns the highest feet position reached. */
    private int jump(int key, long held) throws Exception {
        int top = h.posY;
        long start = System.currentTimeMillis();
        GameMIDlet.game.keyPressed(key);
        while (System.currentTimeMillis() - start < 2500 && (h.state != 0 || System.currentTimeMillis() - start < 300)) {
            if (System.currentTimeMillis() - start > held) {
                GameMIDlet.game.keyReleased(key);
            }
            top = Math.min(top, h.posY);
            Thread.sleep(5);
        }
        GameMIDlet.game.keyReleased(key);
        return top;
    }

    private void walkTo(int x) throws Exception {
        int key = h.posX >> 8 < x ? Host.RIGHT : Host.LEFT;
        GameMIDlet.game.keyPressed(key);
        for (int i = 0; i < 500 && Math.abs((h.posX >> 8) - x) > 4; i++) {
            Thread.sleep(10);
        }
        GameMIDlet.game.keyReleased(key);
        Thread.sleep(600);
    }

    private static boolean until(java.util.function.BooleanSupplier c) throws Exception {
        for (int i = 0; i < 300 && !c.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        return c.getAsBoolean();
    }

    /**
     * G4 on map 4: kind 108 fires its frame event's route, the hero stands on 107 and 400, the
     * falling shots of 121 and 126 hurt him, 1000 ends with its animation.
     */
    @Test
    public void theHeroMeetsMap4sActors() throws Exception {
        Host.onFrame(() -> Actor.travelRequested = true);
        assertTrue(Host.waitScene(3, 2000) && Host.waitScene(4, 20000));
        Host.onFrame(() -> h.setPosition(300, 415));
        assertTrue(until(() -> GameState.actors[GameState.headActor].typeId == 2));
        walkTo(380);
        assertEquals(384, h.posY >> 8);
        Host.onFrame(() -> h.setPosition(470, 300));
        assertTrue(until(() -> h.posY >> 8 == 328 && h.state == 0));
        int hp = h.stats[0];
        Host.onFrame(() -> h.setPosition(615, 415));
        assertTrue(until(() -> h.stats[0] < hp));
        int hp2 = h.stats[0];
        Host.onFrame(() -> h.setPosition(760, 367));
        assertTrue(until(() -> h.stats[0] < hp2));
        Host.onFrame(() -> h.setPosition(880, 415));
        assertTrue(until(() -> GameState.actorSlot[9] >= 0));
        Actor fx = GameState.actors[GameState.actorSlot[9]];
        assertTrue(until(() -> !fx.active));
    }

    /** G3: drawn, walks and stops, jumps higher while up is held, lands, dives, attacks. */
    @Test
    public void theHeroWalksJumpsAndAttacks() throws Exception {
        assertTrue(h.anim != null && h.hasFlag(0x80000008));
        int x = h.posX, ground = h.posY;
        walkTo((x >> 8) + 60);
        assertEquals(0, h.state);
        assertTrue(h.posX > x + (40 << 8));
        int tap = jump(Host.UP, 60), held = jump(Host.UP, 1000);
        assertTrue(ground - tap > 10 << 8);
        assertTrue(tap - held > 20 << 8);
        assertEquals(ground >> 8, h.posY >> 8);
        Host.hold(Host.UP, 250);
        Host.press(Host.FIRE);
        assertEquals(19, h.animId);
        Thread.sleep(1200);
        assertEquals(ground >> 8, h.posY >> 8);
        GameMIDlet.game.keyPressed(Host.FIRE);
        Thread.sleep(120);
        assertEquals(3, h.state);
        GameMIDlet.game.keyReleased(Host.FIRE);
    }

    /** G4: the first pet (always active) hurts the hero, takes three hits, dies and stays removed. */
    @Test
    public void aPetHurtsTheHeroAndDiesForExperience() throws Exception {
        h.setPosition(392, 415);
        Thread.sleep(400);
        Actor pet = GameState.actors[GameState.actorSlot[1]];
        assertTrue(pet instanceof Pet && pet.stats[0] == 37 && pet.stats[4] > 0);
        int hp = h.stats[1], exp = h.stats[35];
        boolean hurt = false;
        for (int i = 0; i < 60 && GameState.actorSlot[1] >= 0; i++) {
            int dx = pet.posX - h.posX >> 8;
            Host.press(dx > 36 ? Host.RIGHT : dx < -36 ? Host.LEFT : Host.FIRE);
            // HP and damage outlast Pet's clearing of its stats
            hurt |= pet.stats[0] == 23;
        }
        assertTrue(hurt);
        assertEquals(-1, GameState.actorSlot[1]);
        assertEquals(exp + 8, h.stats[35]);
        assertTrue(h.stats[0] < hp);
        Thread.sleep(200);
        assertEquals(-1, GameState.actorSlot[1]);
    }

    /** G5, G4: the view follows the hero; map actors spawn in view and go as they leave it. */
    @Test
    public void theCameraFollowsTheHeroAndActorsComeAndGo() throws Exception {
        walkTo(300);
        assertEquals((h.posX >> 8) - 160, Config.viewX, 6);
        assertEquals(MapRenderer.tileMap.pixelHeight - 241, Config.viewY);
        assertTrue(GameState.actorSlot[7] >= 0);
        walkTo(150);
        assertEquals(0, Config.viewX);
        assertEquals(-1, GameState.actorSlot[7]);
    }

    /** 512: a fifth of MP; short of it, "魔能不足" and no special. */
    @Test
    public void theSpecialCostsAFifthOfMp() throws Exception {
        int cost = h.stats[3] / 5;
        h.stats[2] = cost - 1;
        EffectLists.labels.removeAllElements();
        Host.press(48);
        assertTrue(h.stats[2] < cost && h.state != 13);
        assertEquals("魔能不足", ((Effect) EffectLists.labels.elementAt(0)).text);
        h.stats[2] = h.stats[3];
        Host.press(48);
        assertEquals(13, h.state);
        assertEquals(h.stats[3] - cost, h.stats[2], 1);
    }

    /** Crouching on tile 17 and pressing down again drops through it; tile 1 holds. */
    @Test
    public void downDropsThroughAPlatform() throws Exception {
        Pet.frozen = true;
        h.setPosition(330, 300);
        Thread.sleep(500);
        assertEquals(319, h.posY >> 8);
        assertTrue(h.onPlatform);
        Host.press(Host.DOWN);
        Thread.sleep(400);
        Host.press(Host.DOWN);
        Thread.sleep(800);
        assertEquals(415, h.posY >> 8);
        Host.press(Host.DOWN);
        Thread.sleep(400);
        Host.press(Host.DOWN);
        Thread.sleep(400);
        assertEquals(415, h.posY >> 8);
    }

    /** Effects.spawn builds a /bin/kk.bin route's attack; it flies and hits. */
    @Test
    public void aSpawnedShotFliesAndHurtsTheHero() throws Exception {
        int hp = h.stats[0];
        Effects.spawn(h.posX + (80 << 8), h.posY - (32 << 8), 4, -1, 9);
        Actor shot = GameState.actors[GameState.headActor];
        assertTrue(shot instanceof Enemy && shot.moveType == 0 && shot.globalId == -1);
        int x = shot.posX;
        Thread.sleep(150);
        assertTrue(shot.posX < x && shot.stats[4] == 9);
        Thread.sleep(1200);
        assertEquals(hp - 9 + h.stats[5], h.stats[0]);
        assertTrue(!shot.active);
    }
}
