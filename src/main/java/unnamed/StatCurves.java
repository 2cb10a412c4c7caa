package unnamed;

/**
 * Attribute curves: coefficients[curve][stat] = {a, b, c, d}, the value at level lv being
 * a*lv^3/100 + b*lv^2/100 + c*lv/100 + d/100. Curve 0 is the hero's, 1 and 2 the enemies'.
 * Stats: 0/1 HP, 3 MP maximum, 4 attack, 5 defence, 11 experience to the next level.
 */
public final class StatCurves {
    public static final int[][][] coefficients = {
        { { 0, 500, 2000, 8000 }, { 0, 500, 2000, 8000 }, { 0, 0, 0, 0 }, { 0, 100, 1000, 4000 },
          { 0, 50, 500, 1000 }, { 0, 20, 200, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
          { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { 100, 1000, 2000, 0 } },
        { { 0, 200, 1500, 2000 }, { 0, 200, 1500, 2000 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
          { 0, 30, 300, 500 }, { 0, 10, 100, 0 } },
        { { 0, 400, 3000, 5000 }, { 0, 400, 3000, 5000 }, { 0, 0, 0, 0 }, { 0, 0, 0, 0 },
          { 0, 60, 600, 1000 }, { 0, 20, 200, 0 } },
    };

    public static int value(int curve, int stat, int lv) {
        int[] c = coefficients[curve][stat];
        return c[0] * lv * lv * lv / 100 + c[1] * lv * lv / 100 + c[2] * lv / 100 + c[3] / 100;
    }
}
