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
            Host.onFrame(() -> GameState.setScene(2));
        }
        assertTrue(Host.newGame(0));
        Host.frames(6);
        h = GameState.hero;
    }

    /** Holds a key for some frames while the hero stays in the air; returns the highest feet position reached. */
    private int jump(int key, int held) throws Exception {
        int top = h.posY, start = Host.frame();
        GameMIDlet.game.keyPressed(key);
        while (Host.frame() - start < 50 && (h.state != 0 || Host.frame() - start < 6)) {
            if (Host.frame() - start > held) {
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
        Host.until(() -> Math.abs((h.posX >> 8) - x) <= 4);
        GameMIDlet.game.keyReleased(key);
        Host.frames(12);
    }

    /**
     * G4 on map 4: kind 108 fires its frame event's route, the hero stands on 107 and 400, the
     * falling shots of 121 and 126 hurt him, 1000 ends with its animation.
     */
    @Test
    public void theHeroMeetsMap4sActors() throws Exception {
        Host.onFrame(() -> Actor.travelRequested = true);
        assertTrue(Host.waitScene(3) && Host.waitScene(4));
        Host.onFrame(() -> h.setPosition(300, 415));
        assertTrue(Host.until(() -> GameState.actors[GameState.headActor].typeId == 2));
        walkTo(380);
        assertEquals(384, h.posY >> 8);
        Host.onFrame(() -> h.setPosition(470, 300));
        assertTrue(Host.until(() -> h.posY >> 8 == 328 && h.state == 0));
        int hp = h.stats[0];
        Host.onFrame(() -> h.setPosition(615, 415));
        assertTrue(Host.until(() -> h.stats[0] < hp));
        int hp2 = h.stats[0];
        Host.onFrame(() -> h.setPosition(760, 367));
        assertTrue(Host.until(() -> h.stats[0] < hp2));
        Host.onFrame(() -> h.setPosition(880, 415));
        assertTrue(Host.until(() -> GameState.actorSlot[9] >= 0));
        Actor fx = GameState.actors[GameState.actorSlot[9]];
        assertTrue(Host.until(() -> !fx.active));
    }

    /** G3: drawn, walks and stops, jumps higher while up is held, lands, dives, attacks. */
    @Test
    public void theHeroWalksJumpsAndAttacks() throws Exception {
        assertTrue(h.anim != null && h.hasFlag(0x80000008));
        int x = h.posX, ground = h.posY;
        walkTo((x >> 8) + 60);
        assertEquals(0, h.state);
        assertTrue(h.posX > x + (40 << 8));
        int tap = jump(Host.UP, 1), held = jump(Host.UP, 20);
        assertTrue(ground - tap > 10 << 8);
        assertTrue(tap - held > 20 << 8);
        assertEquals(ground >> 8, h.posY >> 8);
        Host.hold(Host.UP, 5);
        Host.press(Host.FIRE);
        assertEquals(19, h.animId);
        assertTrue(Host.until(() -> h.posY >> 8 == ground >> 8 && h.state == 0));
        GameMIDlet.game.keyPressed(Host.FIRE);
        Host.frames(3);
        assertEquals(3, h.state);
        GameMIDlet.game.keyReleased(Host.FIRE);
        // the crouch attack's wave (route 0) flies off and leaves the hero unhurt
        assertTrue(Host.until(() -> h.state == 0));
        int hp = h.stats[0];
        Host.press(Host.DOWN);
        assertTrue(Host.until(() -> h.animId == 20));
        Host.press(Host.FIRE);
        assertEquals(21, h.animId);
        assertTrue(Host.until(() -> GameState.actors[GameState.headActor].typeId == 2));
        Host.frames(20);
        assertEquals(hp, h.stats[0]);
    }

    /** G4: the first pet (always active) hurts the hero, takes three hits, dies and stays removed. */
    @Test
    public void aPetHurtsTheHeroAndDiesForExperience() throws Exception {
        Host.onFrame(() -> h.setPosition(392, 415));
        assertTrue(Host.until(() -> GameState.actorSlot[1] >= 0));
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
        Host.frames(4);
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
        Host.onFrame(() -> {
            h.stats[2] = cost - 1;
            EffectLists.labels.removeAllElements();
        });
        Host.press(48);
        assertTrue(h.stats[2] < cost && h.state != 13);
        assertEquals("魔能不足", ((Effect) EffectLists.labels.elementAt(0)).text);
        Host.onFrame(() -> h.stats[2] = h.stats[3]);
        Host.press(48);
        assertEquals(13, h.state);
        assertEquals(h.stats[3] - cost, h.stats[2], 1);
    }

    /** In forms 0 and 1 the special strikes what stands before the hero, each time it is used. */
    @Test
    public void eachSpecialStrikesThePetBeforeTheHero() throws Exception {
        Host.onFrame(() -> h.setPosition(392, 415));
        assertTrue(Host.until(() -> GameState.actorSlot[1] >= 0 && GameState.actors[GameState.actorSlot[1]].stats[0] == 37));
        Actor pet = GameState.actors[GameState.actorSlot[1]];
        Pet.frozen = true;
        Host.onFrame(() -> {
            h.setPosition((pet.posX >> 8) - 20, 415);
            h.setDirection(1);
        });
        for (int hp = 23; hp > 0; hp -= 14) {
            Host.onFrame(() -> h.stats[2] = h.stats[3]);
            Host.press(48);
            assertTrue(Host.until(() -> h.state == 0));
            assertEquals(hp, pet.stats[0]);
        }
    }

    /** With every pool slot taken, a spawn gives nothing and the world goes on. */
    @Test
    public void aSpawnIntoAFullPoolGivesNothing() throws Exception {
        Pet.frozen = true;
        Actor[] last = new Actor[1];
        Host.onFrame(() -> {
            for (int i = 0; i < 120 && (last[0] = Actor.create(1, h.posX >> 8, 100, true)) != null; i++) {
            }
        });
        assertEquals(null, last[0]);
        int frame = Host.frame();
        assertTrue(Host.until(() -> Host.frame() > frame + 4));
    }

    /** Crouching on tile 17 and pressing down again drops through it; tile 1 holds. */
    @Test
    public void downDropsThroughAPlatform() throws Exception {
        Pet.frozen = true;
        Host.onFrame(() -> h.setPosition(330, 300));
        assertTrue(Host.until(() -> h.posY >> 8 == 319 && h.onPlatform && h.state == 0));
        Host.press(Host.DOWN);
        Host.frames(8);
        Host.press(Host.DOWN);
        assertTrue(Host.until(() -> h.posY >> 8 == 415 && h.state == 0));
        Host.press(Host.DOWN);
        Host.frames(8);
        Host.press(Host.DOWN);
        Host.frames(8);
        assertEquals(415, h.posY >> 8);
    }

    /** Effects.spawn builds a /bin/kk.bin route's attack; it flies and hits. */
    @Test
    public void aSpawnedShotFliesAndHurtsTheHero() throws Exception {
        int hp = h.stats[0];
        Actor[] spawned = new Actor[1];
        Host.onFrame(() -> {
            Effects.spawn(h.posX + (80 << 8), h.posY - (32 << 8), 4, -1, 9);
            spawned[0] = GameState.actors[GameState.headActor];
        });
        Actor shot = spawned[0];
        assertTrue(shot instanceof Enemy && shot.moveType == 0 && shot.globalId == -1);
        int x = shot.posX;
        Host.frames(3);
        assertTrue(shot.posX < x && shot.stats[4] == 9);
        assertTrue(Host.until(() -> !shot.active));
        assertEquals(hp - 9 + h.stats[5], h.stats[0]);
    }
}
