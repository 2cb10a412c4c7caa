/*
 * Runs the game's screen effects; nothing here plays audio. Per-frame calls advance shared static
 * state as they draw: update jitters Config.viewX and viewY for a shake, drawBack paints
 * full-screen blink colours, drawMiddle runs the fade overlay, a bar, fireflies and ghost fires
 * for effect ids switched on through setEffectState, setCinema, setMode or startFade, and
 * drawFront animates up to six bordered panels started with open and ended with hide or close.
 * Because drawing also steps each animation, calling a draw method twice in one frame advances it
 * twice.
 */
package unnamed;

import game.Assets;
import game.GameState;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sound
{
    /**
     * Read by drawMiddle at indices 10, 14, 15 and 16; setEffectState writes effectStates instead,
     * so its changes show here only when slots refers to the array readSlots returns.
     */
    public static int[] slots;
    
    /**
     * One state per effect id, 19 in all; drawMiddle treats a value above 0 as active. Index 8 is
     * written by setCinema, 10 by startFade and 2 by setMode.
     */
    private static int[] effectStates = new int[19];
    private static byte fadeMode;

    private static int sparkLimit = 20;
    private static int shakeAmount;
    public static int shakeFrames;
    /**
     * fadeDirection 1 raises fadeAlpha by fadeStep on each drawMiddle call; any other value lowers
     * it.
     */
    private static byte fadeDirection;
    private static int fadeStep;
    private static int fadeAlpha;
    /**
     * Corners of the 176 by 220 fade rectangle, in drawing order for fillPolygon.
     */
    private static final int[] fadeX = {0, 176, 176, 0};
    private static final int[] fadeY = {0, 0, 220, 220};

    private static boolean blinking;
    public static boolean blinkWhite;
    public static boolean blinkRed;
    public static boolean blinkBlack;
    private static int frameCounter = 0;
    public static boolean slowMode;
    public static int seed = -1877079028;
    /**
     * Animation steps drawFront runs per panel per frame, drawing only on the last; starts at 1
     * and becomes 3 once any row in state 4 is handled, after which every panel animates three
     * steps per frame.
     */
    private static int effectPasses = 1;

    public static int activeEffect = -1;
    public static boolean panelOpen = false;

    /**
     * Six panel rows of ten ints: [0] state (0 free, 1 open, 2, 5 or 6 opening, 3, 7 or 8 closing,
     * 4 the phased state), [1] to [4] x, y, width, height, [5] border colour, [6] and [7] x and y
     * inset counters, [8] grow or shrink phase for state 4, [9] the opening state that just
     * finished.
     */
    private static int[][] effectTable = new int[6][10];
    /**
     * Counts frames with a row in state 1; any row in an opening, closing or state-4 animation
     * resets it to 0.
     */
    private static int stepCount;

    private static int fillColor = 14027531;

    public static void setMode(int b, int state)
    {
        fadeMode = (byte) b;
        setEffectState(state, 2);
    }

    /**
     * Ids 0, 1, 2, 4 and 5 turn effect 8 on, 3 turns it off, 6 clears the current screen graphics
     * to colour 0 without touching effect 8, and any other id does nothing.
     */
    public static void setCinema(int id)
    {
        if(id == 1)
        {
            setEffectState(1, 8);
            return;
        }
        
        if(id == 2)
        {
            setEffectState(1, 8);
            return;
        }
        
        if(id == 4)
        {
            setEffectState(1, 8);
            return;
        }
        
        if(id == 5)
        {
            setEffectState(1, 8);
            return;
        }
        
        if(id == 0)
        {
            setEffectState(1, 8);
            return;
        }
        
        if(id == 3)
        {
            setEffectState(0, 8);
            return;
        }
        
        if(id == 6)
        {
            GameState.clearScreen(GameState.currentGraphics, 0);
            return;
        }
    }

    /**
     * A zero argument keeps the previous value, so setShake(0, 1000) restarts a 20-frame shake at
     * the old amount. Frames are millis / 50, so 120 ms gives 2 frames and anything under 50 ms
     * gives none.
     */
    public static void setShake(int amount, int millis)
    {
        if (amount != 0)
        {
            shakeAmount = amount;
        }

        if (millis != 0)
        {
            shakeFrames = millis / 50;
        }

    }

    /**
     * Adds shakeAmount on even frame counts and subtracts it on odd ones. With 3 frames and amount
     * 4 the view moves -4, +4, -4, ending 4 px off; an even count returns to the start if nothing
     * else moved the view between calls.
     */
    public static void update()
    {
        if (shakeFrames > 0)
        {
            if ((shakeFrames & 1) == 0)
            {
                Config.viewX += shakeAmount;
                Config.viewY += shakeAmount;
            }
            else
            {
                Config.viewX -= shakeAmount;
                Config.viewY -= shakeAmount;
            }
            shakeFrames--;
        }
    }

    /**
     * b == 1 fades toward opaque from alpha 0; any other b fades from 255 down. fadeStep = 12750 /
     * millis is 255 * 50 / millis, so 1000 ms gives 12 per call and about 22 calls to reach 255.
     * millis must not be 0, since integer division throws, and above 12750 the step is 0 and alpha
     * never moves. Parameter i is not used.
     */
    public static void startFade(byte b, int i, int millis)
    {
        if (b == 1)
        {
            fadeAlpha = 0;
        }
        else
        {
            fadeAlpha = 255;
        }

        fadeDirection = b;
        fadeStep = 12750 / millis;
        setEffectState(1, 10);
    }

    /**
     * Stops all three blinks and slow mode; the fade and shake keep running.
     */
    public static void resetEffects()
    {
        blinking = false;
        blinkWhite = false;
        blinkRed = false;
        blinkBlack = false;
        setSlowMode(false);
    }

    /**
     * frameCounter runs 1 to 102 and wraps from 102 to 1, so its parity still alternates on every
     * call. Each active blink flag clears the whole screen in one of two colours chosen by that
     * parity; if several are on, later ones paint over earlier ones, so blinkBlack's colours are
     * the ones seen.
     */
    public static void drawBack(Graphics g)
    {
        if (frameCounter > 101)
        {
            frameCounter = 0;
        }

        frameCounter++;

        if (blinkWhite)
        {
            if (frameCounter % 2 == 0)
            {
                GameState.clearScreen(g, 0);
            }
            else
            {
                GameState.clearScreen(g, 16777215);
            }
        }

        if (blinkRed)
        {
            if (frameCounter % 2 == 0)
            {
                GameState.clearScreen(g, 16777215);
            }
            else
            {
                GameState.clearScreen(g, 16711680);
            }
        }

        if (blinkBlack)
        {
            if (frameCounter % 2 == 0)
            {
                GameState.clearScreen(g, 0);
            }
            else
            {
                GameState.clearScreen(g, 16711680);
            }
        }
    }

    /**
     * Ids outside 0 to 18 are ignored without error. Zero or negative states are stored too, which
     * turns the effect off.
     */
    public static void setEffectState(int newState, int effectID)
    {
        if (effectID >= 0 && effectID < 19)
        {
            effectStates[effectID] = newState;

            if (newState <= 0)
            {
                return;
            }

        }
    }

    /**
     * Returns the live array, not a copy, so writes through it change the effect states directly.
     */
    public static final int[] readSlots()
    {
        return effectStates;
    }

    public static void clearEffectStates()
    {
        for (int i = 0; i < effectStates.length; i++)
        {
            effectStates[i] = 0;
        }
    }

    /**
     * Each call also advances the effects it draws by one step.
     */
    public static void drawMiddle(Graphics g)
    {
        if (slots[10] > 0)
        {
            // Fading in stops at 255 but leaves effect 10 on, so a fully opaque overlay keeps
            // being drawn; fading out switches effect 10 off once alpha reaches 0.
            if (fadeDirection == 1)
            {
                fadeAlpha += fadeStep;

                if (fadeAlpha >= 255)
                {
                    fadeAlpha = 255;
                }
            }
            else
            {
                fadeAlpha -= fadeStep;

                if (fadeAlpha <= 0)
                {
                    fadeAlpha = 0;
                    setEffectState(0, 10);
                }
            }

            // Alpha goes in the top byte with the colour bits at 0, giving a black ARGB fill;
            // alpha 128 gives 0x80000000.
            int fillColor = fadeAlpha << 24;
            g.setClip(0, 0, 176, 220);
            GameState.directGraphics.fillPolygon(fadeX, 0, fadeY, 0, 4, fillColor);
        }

        if (slots[14] > 0)
        {
            int percent = 0 / 0;
            g.setColor(16777215);
            g.drawRect(10, 70, 156, 7);
            g.setColor(fillColor);
            g.fillRect(11, 71, percent, 6);
        }

        if (slots[15] > 0)
        {
            drawFireflies(g);
        }

        if (slots[16] > 0)
        {
            drawGhostFires(g);
        }

    }

    /**
     * Returns early when the flag is unchanged; only the flag is stored.
     */
    public static void setSlowMode(boolean slow)
    {
        if (Sound.slowMode == slow)
        {
            return;
        }
        Sound.slowMode = slow;

    }

    /**
     * Fills the first free slot of the six, or returns -1 when all are full. effectID and speed are
     * ignored, and new slots always start with state 6 at the given place and size.
     */
    public static int open(int x, int y, int width, int height, int effectID, int color, int speed)
    {
        int index = -1;
        
        for (int i = 0; i < 6; i++)
        {
            if (effectTable[i][0] == 0)
            {
                effectTable[i][0] = 6;
                effectTable[i][1] = x;
                effectTable[i][2] = y;
                effectTable[i][3] = width;
                effectTable[i][4] = height;
                effectTable[i][5] = color;
                effectTable[i][6] = 0;

                // State was just set to 6, so only this branch's state-6 case runs: x inset 0, y
                // inset 2. The panel then opens vertically over two steps, drawn 12 px in from top
                // and bottom, then 6 px, then at full size in state 1.
                if (effectTable[i][0] == 4)
                {
                    effectTable[i][6] = 38;
                    effectTable[i][7] = 10;
                }
                else if (effectTable[i][0] == 2)
                {
                    effectTable[i][6] = 12;
                    effectTable[i][7] = 2;
                }
                else if (effectTable[i][0] == 6)
                {
                    effectTable[i][7] = 2;
                }
                else if (effectTable[i][0] == 5)
                {
                    effectTable[i][6] = 12;
                }

                // [8] is only read by state 4, where any non-zero value starts the shrinking
                // phase.
                effectTable[i][8] = 3;
                index = i;
                // Setting i to 6 ends the loop after the first free slot.
                i = 6;
            }

        }
        
        return index;
    }

    /**
     * Frees all six rows at once, with no closing animation; their other fields are rewritten by
     * open.
     */
    public static void reset()
    {

        if (effectTable == null)
        {
            return;
        }
        
        for (int i = 0; i < 6; i++)
        {
            effectTable[i][0] = 0;
        }
        
        panelOpen = false;
    }

    /**
     * Frees the row immediately, unlike hide, which animates closing. index must be below 6;
     * negative indexes, such as a closed panel's -1, are ignored.
     */
    public static void close(int index)
    {
        if (effectTable != null && index >= 0)
        {
            effectTable[index][0] = 0;
        }
    }

    public static void drawFront(Graphics g)
    {
        // Resets the clip to 320 by 240 before drawing, replacing any earlier clip such as the
        // fade's 176 by 220.
        g.setClip(0, 0, 320, 240);

        if (effectTable == null)
        {
            return;
        }

        // Rows are handled in index order, so a higher slot is drawn over a lower one.
        for (int i = 0; i < 6; i++)
        {
            int effectID = i;
            Graphics graphics = g;
            
            if (effectID < 0)
            {
                continue;
            }

            switch(effectTable[effectID][0])
            {
                // Full-size panel. stepCount is shared: panelOpen turns true after four
                // increments, which is four frames with one open row but two frames with two.
                case 1:
                    drawPanel(graphics, effectTable[effectID][1],
                                        effectTable[effectID][2],
                                        effectTable[effectID][3],
                                        effectTable[effectID][4],
                                        effectTable[effectID][5], 0);

                    if (++stepCount > 3) {
                        panelOpen = true;
                    }
                    break;
                // Opening: the inset on each side is counter * 6 px, so width 100 with [6] = 2 is
                // drawn at x + 12 with width 76. State 2 shrinks both counters, 5 only x and 6
                // only y; when both reach 0 the opening state is saved in [9] and the row becomes
                // state 1.
                case 2:
                case 5:
                case 6:
                    stepCount = 0;
                    panelOpen = false;
                    int passes = 0;

                    for(; passes < effectPasses; passes++) {
                        int currentState = effectTable[effectID][0];
                        int offsetX = effectTable[effectID][6] * 6;
                        int offsetY = effectTable[effectID][7] * 6;

                        // Only the last pass draws; earlier passes just step the counters.
                        if (passes == effectPasses - 1)
                        {
                            drawPanel(graphics,
                                    effectTable[effectID][1] + offsetX,
                                    effectTable[effectID][2] + offsetY,
                                    effectTable[effectID][3] - 2 * offsetX,
                                    effectTable[effectID][4] - 2 * offsetY,
                                    effectTable[effectID][5], 0);
                        }

                        if (effectTable[effectID][0] == 2) {
                            if (effectTable[effectID][6] > 0) {
                                effectTable[effectID][6]--;
                            }

                            if (effectTable[effectID][7] > 0) {
                                effectTable[effectID][7]--;
                            }
                        }
                        else if (effectTable[effectID][0] == 5) {
                            if (effectTable[effectID][6] > 0) {
                                effectTable[effectID][6]--;
                            }
                        }
                        else if (effectTable[effectID][0] == 6) {
                            if (effectTable[effectID][7] > 0) {
                                effectTable[effectID][7]--;
                            }
                        }

                        if (effectTable[effectID][6] == 0) {
                            if (effectTable[effectID][7] == 0) {

                                effectTable[effectID][9] = effectTable[effectID][0];
                                effectTable[effectID][0] = 1;
                            }
                        }

                    }

                    break;
                // Closing: counters grow toward size / 2 / 6 - 1, so width 100 stops at 7, an
                // inset of 42 px leaving 16 px. State 3 grows both, 7 only x and 8 only y, and the
                // row is freed as soon as the growing counter reaches its limit, so the last drawn
                // frame is one step short of it.
                case 3:
                case 7:
                case 8:

                    stepCount = 0;
                    panelOpen = false;
                    passes = 0;

                    for(; passes < effectPasses; passes++) {
                        int currentState = effectTable[effectID][0];
                        int offsetX = effectTable[effectID][6] * 6;
                        int offsetY = effectTable[effectID][7] * 6;

                        int maxOffsetX = effectTable[effectID][3] / 2 / 6 - 1;
                        int maxOffsetY = effectTable[effectID][4] / 2 / 6 - 1;

                        if (passes == effectPasses - 1) {
                            drawPanel(graphics,
                                    effectTable[effectID][1] + offsetX,
                                    effectTable[effectID][2] + offsetY,
                                    effectTable[effectID][3] - 2 * offsetX,
                                    effectTable[effectID][4] - 2 * offsetY,
                                    effectTable[effectID][5], 0);
                        }

                        if(effectTable[effectID][0] == 3) {
                            if (effectTable[effectID][6] < maxOffsetX) {
                                effectTable[effectID][6]++;
                            }

                            if (effectTable[effectID][7] < maxOffsetY) {
                                effectTable[effectID][7]++;
                            }
                        } else if(effectTable[effectID][0] == 7) {
                            if (effectTable[effectID][6] < maxOffsetX) {
                                effectTable[effectID][6]++;
                            }
                        } else if(effectTable[effectID][0] == 8) {
                            if (effectTable[effectID][7] < maxOffsetY) {
                                effectTable[effectID][7]++;
                            }
                        }

                        if (effectTable[effectID][0] == 3) {
                            if (effectTable[effectID][6] == maxOffsetX) {
                                if (effectTable[effectID][7] == maxOffsetY) {
                                    effectTable[effectID][0] = 0;
                                }
                            }
                        } else if (effectTable[effectID][0] == 7) {
                            if (effectTable[effectID][6] == maxOffsetX) {
                                effectTable[effectID][0] = 0;
                            }
                        } else if (effectTable[effectID][0] == 8) {
                            if (effectTable[effectID][7] == maxOffsetY) {
                                effectTable[effectID][0] = 0;
                            }
                        }
                    }

                    break;

                // Insets here are in pixels, one per pass, growing to width / 4 - 1 and height / 4
                // - 1; then [8] flips to 1, they shrink back to 0 and it flips again. Drawing
                // passes effectID 4, which drawPanel skips, so nothing appears. This state sets
                // effectPasses to 3 for all panels and, unlike the others, leaves panelOpen as it
                // is.
                case 4:
                    stepCount = 0;
                    effectPasses = 3;

                if(effectTable[effectID][8]==0) {
                    passes = 0;

                    for(; passes < effectPasses; passes++) {
                        int offsetX = effectTable[effectID][6];
                        int offsetY = effectTable[effectID][7];

                        if (passes == effectPasses - 1) {
                            drawPanel(graphics,
                                    effectTable[effectID][1] + offsetX,
                                    effectTable[effectID][2] + offsetY,
                                    effectTable[effectID][3] - 2 * offsetX,
                                    effectTable[effectID][4] - 2 * offsetY,
                                    effectTable[effectID][5], effectTable[effectID][0]);
                        }

                        if (effectTable[effectID][6] < effectTable[effectID][3] / 4 - 1) {
                            effectTable[effectID][6]++;
                        }
                        if (effectTable[effectID][7] < effectTable[effectID][4] / 4 - 1) {
                            effectTable[effectID][7]++;
                        }
                        // The phase flips only when both counters sit at their limits; whichever
                        // arrives first waits there.
                        if (effectTable[effectID][6] == effectTable[effectID][3] / 4 - 1) {
                            if (effectTable[effectID][7] == effectTable[effectID][4] / 4 - 1) {
                                effectTable[effectID][8] = 1;
                            }
                        }
                    }
                } else {
                    passes = 0;

                    for(; passes < effectPasses; passes++) {
                        int offsetX = effectTable[effectID][6];
                        int offsetY = effectTable[effectID][7];

                        if (passes == effectPasses - 1) {
                            drawPanel(graphics,
                                    effectTable[effectID][1] + offsetX,
                                    effectTable[effectID][2] + offsetY,
                                    effectTable[effectID][3] - 2 * offsetX,
                                    effectTable[effectID][4] - 2 * offsetY,
                                    effectTable[effectID][5], effectTable[effectID][0]);
                        }

                        if (effectTable[effectID][6] > 0) {
                            effectTable[effectID][6]--;
                        }
                        if (effectTable[effectID][7] > 0) {
                            effectTable[effectID][7]--;
                        }
                        if (effectTable[effectID][6] == 0) {
                            if (effectTable[effectID][7] == 0) {
                                effectTable[effectID][8] = 0;
                            }
                        }
                    }
                }


                    break;

            }
        }
    }

    public static void drawPanel(Graphics g, int x, int y, int width, int height, int color, int effectID)
    {

        if (effectID == 4)
        {
            return;
        }

        g.setColor(1577503);
        g.fillRect(x, y, width, height);
        int borderColor = color;
        int panelHeight = height;
        int panelWidth = width;
        int top = y;
        int left = x;
        Graphics gfx;
        g.setColor(8421504);
        (gfx = g).drawLine(left, top - 4, left + panelWidth, top - 4);
        gfx.drawLine(left, top + panelHeight + 3, left + panelWidth, top + panelHeight + 3);
        gfx.drawLine(left - 4, top, left - 4, top + panelHeight);
        gfx.drawLine(left + panelWidth + 3, top, left + panelWidth + 3, top + panelHeight);
        gfx.setColor(borderColor);
        gfx.drawLine(left, top - 3, left + panelWidth, top - 3);
        gfx.drawLine(left, top + panelHeight + 2, left + panelWidth, top + panelHeight + 2);
        gfx.drawLine(left - 3, top, left - 3, top + panelHeight);
        gfx.drawLine(left + panelWidth + 2, top, left + panelWidth + 2, top + panelHeight);

    }

    private static int[] ghostData = new int[25];
    private static Image ghostImage;
    private static boolean ghostInitialized;

    /**
     * Each ghost uses five ints: x, base y, the wave size passed to Assets.sinStep, x speed and
     * frame count. A ghost starts just off one side, at 186 or -10, and moves toward the other at
     * 2 or 3 px per call, with the sign taken from the start side.
     */
    private static void initGhost(int index)
    {
        ghostData[index * 5] = Assets.random(0, 1) != 0 ? 186 : -10;
        ghostData[index * 5 + 1] = Assets.random(40, 180);
        ghostData[index * 5 + 2] = Assets.random(20, 25);
        ghostData[index * 5 + 3] = Assets.random(2, 3) * (ghostData[index * 5] < 0 ? 1 : -1);
        ghostData[index * 5 + 4] = 0;
    }
    
    static
    {
        int[] tmp = new int[]{
           0, 0, 11, 11, 
           2, 12, 7, 7, 
           14, 2, 15, 15, 
           34, 3, 15, 15};
    }
    
    // source rectangles (x, y, width, height) of the four ghost fire frames
    private static int[] ghostRegions = new int[]{4, 3, 16, 22, 33, 3, 16, 22, 3, 37, 16, 22, 31, 37, 16, 22};

    /**
     * The first call loads the image if needed and places all five ghosts.
     */
    public static void drawGhostFires(Graphics g) {

        if (!ghostInitialized) {

            ghostInitialized = true;

            if (ghostImage == null)
            {
                ghostImage = Assets.loadImage("ghostfire");
            }

            for (int i = 0; i < 5; i++)
            {
                initGhost(i);
            }

        }

        for (int i = 0; i < 5; i++)
        {
            // frame picks one of four 4-int source rectangles in ghostRegions; frame 2 reads
            // entries 8 to 11. The wave phase steps by 4 per call and wraps at 256.
            int frame = ghostData[i * 5 + 4] % 4;
            ghostData[i * 5 + 4]++;
            ghostData[i * 5] += ghostData[i * 5 + 3];
            int offsetX = ghostData[i * 5];
            int offsetY = ghostData[i * 5 + 1] + Assets.sinStep(ghostData[i * 5 + 2], (ghostData[i * 5 + 4] << 2) % 256);
            g.drawRegion(ghostImage, ghostRegions[frame << 2], ghostRegions[(frame << 2) + 1], ghostRegions[(frame << 2) + 2], ghostRegions[(frame << 2) + 3], 0, ghostData[i * 5], offsetY, 0);

            // These bounds lie past both starting points, so a ghost from -10 leaves at 196 or
            // more and one from 186 at -20 or less, then restarts on a random side.
            if (offsetX >= 196 || offsetX <= -20)
            {
                initGhost(i);
            }

        }

    }

    public static Image fireflyImage = null;
    private static int fireflyFrame = 0;
    private static int[][] fireflyPos = new int[15][2];
    private static int[][] fireflyVel = new int[15][2];
    private static int[][] fireflyExtra = new int[15][2];
    public static boolean fireflyInitialized = false;
    
    /**
     * Positions and speeds are 8.8 fixed point: x starts at 78 to 98 px and y at 220 px, with x
     * speed 2 to 8 px per call either way and y speed 6 to 8 px per call upward.
     */
    private static void initFirefly(int index) {

        int random = Assets.random(1, 2);

        if (random % 2 == 0) {
            fireflyPos[index][0] = Assets.random(78, 98) * 256;
            fireflyPos[index][1] = 220 * 256;
            fireflyVel[index][0] = -Assets.random(512, 2048);
            if (Assets.random(0, 1) == 0)
            {
                fireflyVel[index][0] = -fireflyVel[index][0];
            }
            fireflyVel[index][1] = -Assets.random(1536, 2048);
        } else {
            fireflyPos[index][0] = Assets.random(78, 98) * 256;
            fireflyPos[index][1] = 220 * 256;
            fireflyVel[index][0] = -Assets.random(512, 2048);
            if (Assets.random(0, 1) == 0)
            {
                fireflyVel[index][0] = -fireflyVel[index][0];
            }
            fireflyVel[index][1] = -Assets.random(1536, 2048);
        }

    }

    /**
     * The first call picks the image by GameState.mapId, with 7 or more using firefly1, then
     * zeroes and respawns all 15.
     */
    public static void drawFireflies(Graphics g) {

        if (!fireflyInitialized) {
            fireflyInitialized = true;
            if (fireflyImage == null) {

                if (GameState.mapId >= 7) {

                    fireflyImage = Assets.loadImage("firefly1");
                } else {

                    fireflyImage = Assets.loadImage("firefly");
                }
            }

            for (int i = 0; i < 15; i++) {

                fireflyPos[i][1] = 0;
                fireflyPos[i][0] = 0;
                fireflyVel[i][1] = 0;
                fireflyVel[i][0] = 0;
                fireflyExtra[i][1] = 0;
                fireflyExtra[i][0] = 0;
            }

            for (int i = 0; i < 15; i++) {
                initFirefly(i);
            }
        }

        for (int i = 0; i < 15; i++) {
            // Drawn before moving, so a new position shows on the next call; fireflyFrame % 2
            // picks the 12 px wide frame, and all fireflies share it.
            g.drawRegion(fireflyImage, fireflyFrame % 2 * 12, 0, 12, 13, 0, fireflyPos[i][0] >> 8, fireflyPos[i][1] >> 8, 0);
            fireflyPos[i][0] += fireflyVel[i][0];
            fireflyPos[i][1] += fireflyVel[i][1];

            // Respawn happens only when x or y drops below 0; rising from 220 at 6 to 8 px per
            // call takes at most about 37 calls, and a firefly drifting right past the screen edge
            // keeps going until y turns negative.
            if (fireflyPos[i][0] < 0 || fireflyPos[i][1] < 0) {
                initFirefly(i);
            }

        }

        fireflyFrame++;

    }

    // Slots of the open text panels, -1 when closed
    public static int mainPanel = -1;
    public static int choicePanel = -1;
    public static int popupPanel = -1;
    // Border colour of the text panels
    public static int style = 0xFFCF00;
    // Sound loading state of the loading scene
    public static boolean ready;
    public static Object pending;
    // Extra view offset, cleared on entering a map
    public static int offsetX;
    public static int offsetY;

    /**
     * Starts closing a panel: state 3 grows the inset until the slot is freed.
     */
    public static void hide(int index)
    {
        // From state 1 both counters are 0, so closing starts at full size; from an opening state
        // it starts at the current inset. An index of -1 is ignored.
        if (index >= 0 && effectTable[index][0] != 0)
        {
            effectTable[index][0] = 3;
        }
    }

    /**
     * Uses style as the border colour; effectID 4 still draws nothing.
     */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int effectID)
    {
        drawPanel(g, x, y, width, height, style, effectID);
    }
}
