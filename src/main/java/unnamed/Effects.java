/*
 * Spawns the actors of a visual effect at a point, facing and moving by a direction, and carrying
 * a damage value. The row routes[effectId] lists group ids in column 0 of its entries, and each
 * group's rows in spawns give one actor each. A row supplies the animation, offset, depth, move
 * type, launch speed and angle, acceleration and flag bits. Offsets, speeds and accelerations are
 * shifted left by 8 into the same fixed-point units as x and y.
 */
package unnamed;

import game.GameState;
import game.Assets;

/**
 * Creates one Actor per object entry of each group listed for a spawn table row.
 */
public final class Effects extends EffectLists {

    /**
     *  Spawns every object of each group listed for the given table entry.
     */
    public static void spawn(int x, int y, int effectId, int direction, int damage)
    {
        // A zero direction becomes 1, so the products below keep their values and the actor faces
        // as for 1.
        if (direction == 0)
            direction = 1;
        for (int i = 0, tableCount = GameDataLoader.routes[effectId].length; i < tableCount; i++)
        {
            int groupId = GameDataLoader.routes[effectId][i][0];
            for (int j = 0, groupCount = GameDataLoader.spawns[groupId].length; j < groupCount; j++)
            {
                Actor sprite = Actor.create(GameState.hero.readParam(16404), x, y, direction == 1);
                // When create returns null, that spawn row is skipped.
                if (sprite != null)
                {
                    sprite.ownerId = -1;
                    sprite.playAnim(GameDataLoader.spawns[groupId][j][2]);
                    // Column 4 of params carries the damage, narrowed to short.
                    sprite.params[4] = (short) damage;
                    sprite.posX = (x + (GameDataLoader.spawns[groupId][j][9] << 8));
                    sprite.posY = (y + (GameDataLoader.spawns[groupId][j][10] << 8));
                    sprite.depth = ((byte)GameDataLoader.spawns[groupId][j][6]);
                    sprite.moveType = ((byte)GameDataLoader.spawns[groupId][j][0]);
                    sprite.setDirection(direction);
                    // The angle (column 4) is rescaled so 360 becomes 256: for 90, (90 << 8) / 360
                    // = 64.
                    sprite.velX = Assets.cosStep(GameDataLoader.spawns[groupId][j][5] << 8, (GameDataLoader.spawns[groupId][j][4] << 8) / 360);
                    sprite.velX *= direction;
                    sprite.velY = Assets.sinStep(GameDataLoader.spawns[groupId][j][5] << 8, (GameDataLoader.spawns[groupId][j][4] << 8) / 360);
                    // Negated, so a positive sine value gives a negative velY.
                    sprite.velY = (-sprite.velY);
                    sprite.accelX = (GameDataLoader.spawns[groupId][j][7] << 8);
                    sprite.accelX *= direction;
                    sprite.accelY = (GameDataLoader.spawns[groupId][j][8] << 8);
                    sprite.persistent = ((GameDataLoader.spawns[groupId][j][11] & 0x20) != 0);
                    sprite.stopOnLand = ((GameDataLoader.spawns[groupId][j][11] & 0x10) != 0);
                }
            }
        }

    }
}
