package unnamed;

import game.GameState;
import game.Assets;
import java.util.Vector;

/**
 * Creates one Actor per object entry of each group listed for a spawn table row. The wrapper
 * instance only holds the actor during setup and is not kept.
 */
public final class Effects extends EffectLists {

    private Actor sprite;

    static
    {
        new Vector();
    }

    /**
     *  Spawns every object of each group listed for the given table entry.
     */
    public static void spawn(int x, int y, int absolutePosition, int direction, int animIDOffset)
    {
        // A zero direction would zero the mirrored velocity and acceleration, so it is treated as
        // 1 (facing right).
        if (direction == 0)
            direction = 1;
        for (int i = 0, tableCount = GameDataLoader.routes[absolutePosition].length; i < tableCount; i++)
        {
            int groupId = GameDataLoader.routes[absolutePosition][i][0];
            int baseOffset = animIDOffset;
            int baseDirection = direction;
            int baseY = y;
            int baseX = x;
            int baseGroup = groupId;
            for (int j = 0, groupCount = GameDataLoader.spawns[groupId].length; j < groupCount; j++)
            {
                int groupIndex = animIDOffset;
                int groupOrientation = direction;
                int groupY = y;
                int groupX = x;
                int ObjectID = baseGroup;
                int entryIndex = j;
                Effects localObject;
                (localObject = new Effects()).sprite = Actor.create(GameState.hero.readParam(16404), groupX, groupY, groupOrientation == 1);
                if (localObject.sprite != null)
                {
                    localObject.sprite.ownerId = -1;
                    localObject.sprite.playAnim(GameDataLoader.spawns[ObjectID][entryIndex][2]);
                    // Column 4 of params carries animIDOffset, narrowed to short.
                    localObject.sprite.params[4] = ((short)groupIndex);
                    // Table offsets are whole pixels, and shifting by 8 converts them to the 8.8
                    // fixed-point position. For example, an offset of 3 adds 768.
                    localObject.sprite.posX = (groupX + (GameDataLoader.spawns[ObjectID][entryIndex][9] << 8));
                    localObject.sprite.posY = (groupY + (GameDataLoader.spawns[ObjectID][entryIndex][10] << 8));
                    localObject.sprite.depth = ((byte)GameDataLoader.spawns[ObjectID][entryIndex][6]);
                    localObject.sprite.moveType = ((byte)GameDataLoader.spawns[ObjectID][entryIndex][0]);
                    localObject.sprite.setDirection(groupOrientation);
                    // Column 5 is speed and column 4 is an angle in degrees, rescaled to a 0..255
                    // turn: 90° gives (90<<8)/360 = 64. X is mirrored by direction.
                    localObject.sprite.velX = Assets.cosStep(GameDataLoader.spawns[ObjectID][entryIndex][5] << 8, (GameDataLoader.spawns[ObjectID][entryIndex][4] << 8) / 360);
                    localObject.sprite.velX *= groupOrientation;
                    localObject.sprite.velY = Assets.sinStep(GameDataLoader.spawns[ObjectID][entryIndex][5] << 8, (GameDataLoader.spawns[ObjectID][entryIndex][4] << 8) / 360);
                    // Negated so a positive table angle moves up the screen, because screen Y
                    // grows downward.
                    localObject.sprite.velY = (-localObject.sprite.velY);
                    localObject.sprite.accelX = (GameDataLoader.spawns[ObjectID][entryIndex][7] << 8);
                    localObject.sprite.accelX *= groupOrientation;
                    localObject.sprite.accelY = (GameDataLoader.spawns[ObjectID][entryIndex][8] << 8);
                    // Column 11 is a bit field, and only bits 0x20 and 0x10 are read here.
                    localObject.sprite.persistent = ((GameDataLoader.spawns[ObjectID][entryIndex][11] & 0x20) != 0);
                    localObject.sprite.stopOnLand = ((GameDataLoader.spawns[ObjectID][entryIndex][11] & 0x10) != 0);
                }
            }
        }

    }
}
