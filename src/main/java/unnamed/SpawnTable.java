/*
 * Holds one constant jagged table of 17 int rows of varying length, two empty; being final fixes
 * only the reference, so rows stay writable in place.
 */
package unnamed;

public abstract interface SpawnTable
{
    public static final int[][] table = {
            {3, -1},
            {-1},
            {4, 5},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {26},
            {0},
            {6, 7, 9, 10, 12, 11, 8, 13, 14, 1},
            new int[0],
            new int[0],
            {20, 23, 22, -1, 2, 21},
            {15, -1},
            {25, -1},
            {-1},
            {17},
            {25},
            {-1},
            {-1}
    };
}
