package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * The lists of visual effects (Effect objects) that GameState keeps and draws. Effects, the
 * attack spawner, extends this class, so GameState names them Effects.effects, Effects.draw etc.
 */
public class EffectLists {
    public static Vector effects = new Vector(), particles = new Vector(), labels = new Vector();

    /** Draws the world effects and particles; the labels go over the HUD (Actor.drawOverlay). */
    public static void draw(Graphics g) {
        Effect.drawAll(g, effects);
        Effect.drawAll(g, particles);
    }
}
