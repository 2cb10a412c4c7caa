package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation bank: the current action, the frame within it and the ticks spent on that
 * frame. Draws at screen position (x, y) from AnimBank.layers. Flag bits: 2 the frame changed on
 * the last advance, 4 the action reached its end, 8 the next setAction keeps the frame index.
 */
public final class Anim {
    public AnimBank data;
    public int x;
    public int y;
    public int action;
    public int frame;
    public int time;
    public int flags;
    public boolean flipped;
    // 0 follows the action's own loop flag, negative always loops, positive never loops
    private int loopMode;

    public Anim(AnimBank data) {
        this(data, 0, 0, 0);
    }

    public Anim(AnimBank data, int x, int y) {
        this(data, x, y, 0);
    }

    public Anim(AnimBank data, int x, int y, int action) {
        this.data = data;
        this.x = x;
        this.y = y;
        setAction(action);
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** A negative direction mirrors the drawing horizontally. */
    public final void setFlip(int direction) {
        flipped = direction < 0;
    }

    public final void setLoop(int mode) {
        loopMode = mode;
    }

    public final int getFrame() {
        return frame;
    }

    public final void setFrame(int frame) {
        this.frame = frame < frameCount() ? frame : 0;
        time = 0;
    }

    /** Starts an action from its first frame (or at the same frame index when flag 8 is set). */
    public final void setAction(int action) {
        this.action = action;
        time = 0;
        if ((flags & 8) == 0 || frame >= frameCount()) {
            frame = 0;
        }
        flags &= ~14;
    }

    /** One tick: moves to the next frame when the current one has run its duration. */
    public final void advance() {
        short[] seq = sequence();
        if (seq == null) {
            return;
        }
        boolean loop = loopMode < 0 || loopMode == 0 && seq[0] != 0;
        flags &= loop ? ~6 : ~2;
        if (++time < seq[2 + frame * 2]) {
            return;
        }
        time = 0;
        flags |= 2;
        if (frame + 1 < frameCount()) {
            frame++;
        } else {
            flags |= 4;
            if (loop) {
                frame = 0;
            }
        }
    }

    public final void draw(Graphics g) {
        draw(g, null);
    }

    /** Draws the current frame; palette recolouring is not supported, the sheet draws as is. */
    public final void draw(Graphics g, short[] palette) {
        int f = frameRecord();
        if (f < 0 || AnimBank.layers == null || data.frames[f] >= AnimBank.layers.length) {
            return;
        }
        AnimBank sheet = AnimBank.layers[data.frames[f]];
        if (sheet == null || sheet.image == null) {
            return;
        }
        int r = data.frames[f + 1] << 2;
        int w = sheet.regions[r + 2];
        int dx = flipped ? -data.frames[f + 2] - w : data.frames[f + 2];
        sheet.drawFrame(g, data.frames[f + 1], x + dx, y + data.frames[f + 3], Graphics.TOP | Graphics.LEFT, flipped ? 2 : 0);
    }

    /**
     * Writes box `kind` (1 body, 2 attack) of the current frame as x1, y1, x2, y2 relative to the
     * anchor, mirrored when flipped. An empty box has x1 == x2.
     */
    public final short[] getBox(int kind, short[] out) {
        int f = frameRecord();
        out[0] = out[1] = out[2] = out[3] = 0;
        if (f < 0) {
            return out;
        }
        int b = f + (kind == 2 ? 8 : 4);
        out[1] = data.frames[b + 1];
        out[3] = data.frames[b + 3];
        if (flipped) {
            out[0] = (short) -data.frames[b + 2];
            out[2] = (short) -data.frames[b];
        } else {
            out[0] = data.frames[b];
            out[2] = data.frames[b + 2];
        }
        return out;
    }

    /** The current frame's event on the tick the frame is entered, otherwise -1. */
    public final int event() {
        int f = frameRecord();
        return f < 0 || time != 0 ? -1 : data.frames[f + 12];
    }

    public final boolean isDone(int flag) {
        return (flags & flag) != 0;
    }

    public final void setFlag(int flag) {
        flags |= flag;
    }

    public final void clearFlag(int flag) {
        flags &= ~flag;
    }

    public final void release() {
        data = null;
    }

    /** Number of frames in the current action. */
    public final int frameCount() {
        short[] seq = sequence();
        return seq == null ? 0 : (seq.length - 1) / 2;
    }

    private short[] sequence() {
        if (data == null || data.actions == null || action < 0 || action >= data.actions.length) {
            return null;
        }
        return data.actions[action];
    }

    private int frameRecord() {
        short[] seq = sequence();
        if (seq == null || data.frames == null || frame >= (seq.length - 1) / 2) {
            return -1;
        }
        return seq[1 + frame * 2] * AnimBank.FRAME_SIZE;
    }
}
