package unnamed;

import game.GameState;

/**
 * Keeps the 320x240 view centred on (focusX, focusY). 160 and 120 are half the view width and
 * height.
 */
public final class Config
{
    public static int focusX = 160;
    
    public static int focusY = 120;
    
    public static int viewX = 0;
    public static int viewY = 0;
    
    public static short[] origin = new short[4];
    
    public static short[] bounds = new short[4];
    public static boolean clamped;
    public static Actor target;

    /**
     * When smooth is true, viewX/Y step toward the target. Otherwise they snap to it and the
     * offset is re-centred on the clamped position.
     */
    public static void update(boolean smooth)
    {
        // Converts the centre point to a top-left corner. For example, focusX 200 gives i = 40.
        int i = focusX - 160;
        int j = focusY - 120;
        int k = viewX;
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
            
            if (i > bounds[2] - 320)
            {
                i = bounds[2] - 320 - 1;
            }
                    
            if (j < bounds[1])
            {
                j = bounds[1] - 1;
            }
                    
            if (j > bounds[3] - 240)
            {
                j = bounds[3] - 240 - 1;
            }
                    
            if (i < 0)
            {
                i = 0;
            }
                    
            // If the map is narrower than 320, the clamp below goes negative and overrides the i <
            // 0 step above it.
            if (i > MapRenderer.tileMap.pixelWidth - 320)
            {
                i = MapRenderer.tileMap.pixelWidth - 320 - 1;
            }
                    
            if (j < 0)
            {
                j = 0;
            }
                    
            if (j > MapRenderer.tileMap.pixelHeight - 240)
            {
                j = MapRenderer.tileMap.pixelHeight - 240 - 1;
            }
        }
        else
        {
            if (i < 0)
            {
                i = 0;
            }
                    
            if (i >= MapRenderer.tileMap.pixelWidth - 320)
            {
                i = MapRenderer.tileMap.pixelWidth - 320 - 1;
            }
                        
            if (j < 0)
            {
                j = 0;
            }
                        
            if (j >= MapRenderer.tileMap.pixelHeight - 240)
            {
                j = MapRenderer.tileMap.pixelHeight - 240 - 1;
            }
        }
        
        // The horizontal step is capped at 20 and the vertical at 80. The other axis is scaled by
        // the same ratio. For example, m=100, n=50 gives i3=128, m=20, n=10.
        if (smooth)
        {
            m = i - viewX;
            int dy = (j - viewY);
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
                viewX += (m / 2);
            }
            else
            {
                viewX += m;
            }
            viewY += n;
        }
        else
        {
            viewY = j;
            viewX = i;
            focusX = (i + 160);
            focusY = (j + 120);
        }
        
        origin[0] = ((short)viewX);
        origin[1] = ((short)viewY);
        origin[2] = ((short)(viewX + 320));
        origin[3] = ((short)(viewY + 240));
        if (MapRenderer.layerImage != null)
        {
            if ((GameState.hasFlag((byte) 2)) || (GameState.hasFlag((byte) 4)))
            {
                // Background scroll follows half the camera's X motion, or the full motion when it
                // moved by less than 2 pixels. The result wraps at the image width.
                j = Math.abs(k - viewX) < 2 ? k - viewX : (k - viewX) / 2;
                i = j;
                // Java's % keeps the sign, so scrolling left can leave a negative
                // MapRenderer.layerOffsetX.
                MapRenderer.layerOffsetX = (MapRenderer.layerOffsetX += i) % MapRenderer.layerImage.getWidth();
            }
        }
    }

    public static void moveTo(int x, int y)
    {
        focusX = x;
        focusY = y;
    }

    // The hero is held in lockedState while locked; the background layer is shifted up by
    // parallaxOffsetY.
    public static boolean locked;
    public static int lockedState;
    public static int parallaxOffsetY;
}
