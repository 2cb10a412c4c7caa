package unnamed;

/**
 * The hero's actions: ANIMATIONS[state][k] is the action of the hero's bank that plays as part k
 * of that state. MOTION lists {action, speed ahead, vertical speed (0 keeps it)} set when an
 * action starts, in 1/256 pixel per tick.
 */
public interface Actions {
    int[][] ANIMATIONS = {
        { 0 },                              // 0 idle
        { 0 },
        { 1, 2 },                           // 2 walk, stop
        { 16, 16, 16, 19 },                 // 3 attack; 3 the dive (no turning)
        { 12 },                             // 4 death
        { 11 },                             // 5 hurt
        { 3, 4, 5, 6, 7, 8, 9, 5, 5, 10 },  // 6 take-off, rise, fall, side jump, spin fall, air side jump, air jump, -, -, air hit
        { 0 },
        { 0 },
        { 20, 15, 14, 20, 17, 21 },         // 9 crouch, stand up, crouch down, -, crouch hit, crouch attack
        { 13 },                             // 10 landing
        { 22 },                             // 11
        { 23 },                             // 12
        { 18 },                             // 13 special
        { 25 },                             // 14
    };
    int[][] MOTION = {
        { 0, 0, 0 }, { 1, 768, 0 }, { 2, 256, 0 }, { 3, 0, 0 }, { 4, 0, -2560 }, { 6, 1024, -2048 },
        { 8, 1024, -1536 }, { 9, 0, -2304 }, { 10, -512, -512 }, { 11, -512, 0 }, { 12, 0, 0 },
        { 13, 0, 0 }, { 14, 0, 0 }, { 15, 0, 0 }, { 16, 0, 0 }, { 17, 0, 0 }, { 18, 0, 0 },
        { 20, 0, 0 }, { 21, 0, 0 }, { 24, 2048, 0 }, { 26, 0, 0 },
    };
}
