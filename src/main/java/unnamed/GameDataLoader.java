/*
 * Reads the binary data file /bin/kk.bin into static tables once, when the class initialises. The
 * file is a run of sections read strictly in order: routes, spawns, triggers, blobs and hitboxes.
 * Each section is a big-endian short group count followed by groups, each a short entry count
 * followed by fixed-width records of shorts (blobs hold bytes). Only the routes and spawns results
 * are stored in fields; the later sections are parsed in turn.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class GameDataLoader {
   /**
    * routes[group][entry] holds 4 shorts per entry.
    */
   static short[][][] routes;
   /**
    * spawns[group][entry] holds 14 shorts per entry; field 4 is shifted by 360 when negative on
    * load.
    */
   static short[][][] spawns;

   /**
    * Any failure is printed and swallowed. A table assigned before the failure stays loaded and
    * later ones stay null. A missing resource gives a null stream, which fails on the first read.
    */
   public static void loadAll() {
      try {
         DataInputStream stream = new DataInputStream(GameDataLoader.class.getResourceAsStream("/bin/kk.bin"));
         routes = readRoutes(stream);
         spawns = readSpawns(stream);
         readTriggers(stream);
         readBlobs(stream);
         readHitboxes(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static short[][][] readRoutes(DataInputStream stream) throws IOException {
      // A negative count makes the array allocation throw, and loadAll catches it.
      short count = stream.readShort();
      short[][][] result = new short[count][][];

      for(int i = 0; i < count; ++i) {
         short entryCount = stream.readShort();
         short[][] entries = new short[entryCount][];

         for(int j = 0; j < entryCount; ++j) {
            short[] entry = new short[4];
            entry[0] = stream.readShort();
            entry[1] = stream.readShort();
            entry[2] = stream.readShort();
            entry[3] = stream.readShort();
            entries[j] = entry;
         }

         result[i] = entries;
      }

      return result;
   }

   private static short[][][] readSpawns(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      short[][][] result = new short[count][][];

      for(int i = 0; i < count; ++i) {
         short entryCount = stream.readShort();
         short[][] entries = new short[entryCount][];

         for(int j = 0; j < entryCount; ++j) {
            short[] entry = new short[14];
            entry[0] = stream.readShort();
            entry[1] = stream.readShort();
            entry[2] = stream.readShort();
            entry[3] = stream.readShort();
            entry[4] = stream.readShort();
            // Normalize negative angles to 0..359
            if (entry[4] < 0) {
               // e.g. -90 becomes 270; a value below -360 stays negative after this single
               // addition.
               entry[4] += 360;
            }

            entry[5] = stream.readShort();
            entry[6] = stream.readShort();
            entry[7] = stream.readShort();
            entry[8] = stream.readShort();
            entry[9] = stream.readShort();
            entry[10] = stream.readShort();
            entry[11] = stream.readShort();
            entry[12] = stream.readShort();
            entry[13] = stream.readShort();
            entries[j] = entry;
         }

         result[i] = entries;
      }

      return result;
   }

   private static short[][][] readTriggers(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      short[][][] result = new short[count][][];

      for(int i = 0; i < count; ++i) {
         short entryCount = stream.readShort();
         short[][] entries = new short[entryCount][];

         for(int j = 0; j < entryCount; ++j) {
            short[] entry = new short[5];
            entry[0] = stream.readShort();
            entry[1] = stream.readShort();
            entry[2] = stream.readShort();
            entry[3] = stream.readShort();
            entry[4] = stream.readShort();
            entries[j] = entry;
         }

         result[i] = entries;
      }

      return result;
   }

   private static short[][] readBlobs(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      short[][] result = new short[count][];

      for(int i = 0; i < count; ++i) {
         // The stored length is doubled, and one byte is read per slot, so a stored 3 reads 6
         // bytes, each sign-extended into a short.
         int length = stream.readShort() << 1;
         short[] blob = new short[length];

         for(int j = 0; j < length; ++j) {
            blob[j] = (short)stream.readByte();
            // result[i] is assigned inside the loop, so a blob of length 0 leaves its slot null.
            result[i] = blob;
         }
      }

      return result;
   }

   private static short[][][] readHitboxes(DataInputStream stream) throws IOException {
      short count = stream.readShort();
      short[][][] result = new short[count][][];

      for(int i = 0; i < count; ++i) {
         short entryCount = stream.readShort();
         short[][] entries = new short[entryCount][];

         for(int j = 0; j < entryCount; ++j) {
            System.out.println("");
            short[] entry = new short[3];
            entry[0] = stream.readShort();
            entry[1] = stream.readShort();
            entry[2] = stream.readShort();
            entries[j] = entry;
         }

         result[i] = entries;
      }

      return result;
   }

   // The tables load on first use (Effects.spawn reads them).
   static {
      // Runs once per class load; because loadAll catches its own exceptions, class initialisation
      // still succeeds on a bad file.
      loadAll();
   }
}
