package unnamed;

import game.GameScreen;

/**
 * Keeps the 176x220 view centred on (offsetX, offsetY). 88 and 110 are half the view width and
 * height.
 */
public final class Camera
{
    public static int offsetX = 88;
    
    public static int offsetY = 110;
    
    public static int cameraX = 0;
    public static int cameraY = 0;
    
    public static short[] viewRect = new short[4];
    
    public static short[] bounds = new short[4];
    public static boolean clamped;
    public static Actor target;

    /**
     * When smooth is true, cameraX/Y step toward the target. Otherwise they snap to it and the
     * offset is re-centred on the clamped position.
     */
    public static void update(boolean smooth)
    {
        // Converts the centre point to a top-left corner. For example, offsetX 200 gives i = 112.
        int i = offsetX - 88;
        int j = offsetY - 110;
        int k = cameraX;
        int m;
        
        // Clamped mode keeps the view inside bounds (left, top, right, bottom) first, and then
        // inside the map.
        if (clamped)
        {
            if (i < bounds[0])
            {
                // Clamping subtracts 1 from the limit, so a clamped corner sits one pixel outside
                // the bounds edge.
                i = bounds[0] - 1;
            }
            
            if (i > bounds[2] - 176)
            {
                i = bounds[2] - 176 - 1;
            }
                    
            if (j < bounds[1])
            {
                j = bounds[1] - 1;
            }
                    
            if (j > bounds[3] - 220)
            {
                j = bounds[3] - 220 - 1;
            }
                    
            if (i < 0)
            {
                i = 0;
            }
                    
            // If the map is narrower than 176, the clamp below goes negative and overrides the i <
            // 0 step above it.
            if (i > Scene.map.width - 176)
            {
                i = Scene.map.width - 176 - 1;
            }
                    
            if (j < 0)
            {
                j = 0;
            }
                    
            if (j > Scene.map.height - 220)
            {
                j = Scene.map.height - 220 - 1;
            }
        }
        else
        {
            if (i < 0)
            {
                i = 0;
            }
                    
            if (i >= Scene.map.width - 176)
            {
                i = Scene.map.width - 176 - 1;
            }
                        
            if (j < 0)
            {
                j = 0;
            }
                        
            if (j >= Scene.map.height - 220)
            {
                j = Scene.map.height - 220 - 1;
            }
        }
        
        // The horizontal step is capped at 20 and the vertical at 80. The other axis is scaled by
        // the same ratio. For example, m=100, n=50 gives i3=128, m=20, n=10.
        if (smooth)
        {
            m = i - cameraX;
            int dy = (j - cameraY);
            int n = dy;
            int i1 = m >= 0 ? m : -m;
            int absDy = (n < 0 ? -n : dy);
            int i2 = absDy;
            // limit the step along the dominant axis and scale the other axis to match (8.8 fixed point)
            if (i1 > i2)
            {
                if (i1 > 20)
                {
                    // Computed only when |m| > 20, so m is never zero here. A tie (i1 == i2)
                    // applies no cap.
                    int i3 = (n << 8) / m;
                    m = m > 0 ? 20 : -20;
                    n = m * i3 >> 8;
                }
            }
            else if (i1 < i2)
            {
                if (absDy > 80)
                {
                    int i3 = (m << 8) / n;
                    n = n > 0 ? 80 : -80;
                    m = n * i3 >> 8;
                }
            }
            // X eases by half the step once it exceeds 5 pixels. Y always takes the full capped
            // step.
            if (Math.abs(m) > 5)
            {
                cameraX += (m / 2);
            }
            else
            {
                cameraX += m;
            }
            cameraY += n;
        }
        else
        {
            cameraY = j;
            cameraX = i;
            offsetX = (i + 88);
            offsetY = (j + 110);
        }
        
        viewRect[0] = ((short)cameraX);
        viewRect[1] = ((short)cameraY);
        viewRect[2] = ((short)(cameraX + 176));
        viewRect[3] = ((short)(cameraY + 220));
        if (Scene.backgroundImage != null)
        {
            if ((GameScreen.hasFlag((byte) 2)) || (GameScreen.hasFlag((byte) 4)))
            {
                // Background scroll follows half the camera's X motion, or the full motion when it
                // moved by less than 2 pixels. The result wraps at the image width.
                j = Math.abs(k - cameraX) < 2 ? k - cameraX : (k - cameraX) / 2;
                i = j;
                // Java's % keeps the sign, so scrolling left can leave a negative
                // backgroundScrollX.
                Scene.backgroundScrollX = (Scene.backgroundScrollX += i) % Scene.backgroundImage.getWidth();
            }
        }
    }

    public static void setOffset(int x, int y)
    {
        offsetX = x;
        offsetY = y;
    }
}
