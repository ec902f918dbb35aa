/**
 * One animation set, read from /sets/N.txt: its actions (frame ids with ticks), and for each
 * frame id its picture (a blank rectangle), its boxes (0 picture, 1 body, 2 and on attack) and
 * its anchors. Lines: "c rrggbb" colour, "f id x1 y1 x2 y2 ..." boxes, "n id x y ..." anchors,
 * "a id:ticks id:ticks ..." one action each, in order. Coordinates are pixels facing as drawn.
 */
public final class Animation {
   public int color;
   public short[][] actions;
   public short[][] frames;
   public short[][] table;
   public short[][] anchors;

   public static Animation load(int id) {
      String[] lines = Resources.lines("/sets/" + id + ".txt");
      if (lines == null) {
         return null;
      }
      Animation set = new Animation();
      int actionCount = 0;
      int frameCount = 0;
      for (int i = 0; i < lines.length; i++) {
         short[] v = Resources.numbers(lines[i]);
         if (lines[i].startsWith("a")) {
            actionCount++;
         } else if (!lines[i].startsWith("c") && v.length > 0 && v[0] >= frameCount) {
            frameCount = v[0] + 1;
         }
      }
      set.actions = new short[actionCount][];
      set.frames = new short[frameCount][];
      set.table = new short[frameCount][];
      set.anchors = new short[frameCount][];
      actionCount = 0;
      for (int i = 0; i < lines.length; i++) {
         String line = lines[i];
         short[] v = Resources.numbers(line);
         short[] rest = new short[v.length > 0 ? v.length - 1 : 0];
         System.arraycopy(v, v.length > 0 ? 1 : 0, rest, 0, rest.length);
         switch (line.length() > 0 ? line.charAt(0) : ' ') {
         case 'c':
            set.color = Integer.parseInt(line.substring(2).trim(), 16);
            break;
         case 'a':
            set.actions[actionCount++] = v;
            break;
         case 'f':
            set.table[v[0]] = rest;
            set.frames[v[0]] = rest.length >= 4 && (rest[0] != rest[2] || rest[1] != rest[3]) ? new short[]{rest[0], rest[1], rest[2], rest[3]} : new short[0];
            break;
         case 'n':
            set.anchors[v[0]] = rest;
            break;
         }
      }
      for (int i = 0; i < frameCount; i++) {
         if (set.frames[i] == null) {
            set.frames[i] = new short[0];
            set.table[i] = new short[0];
         }
      }
      return set;
   }

   /** Ticks that an action lasts. */
   public int length(int action) {
      short[] seq = this.actions[action];
      int ticks = 0;
      for (int i = 1; i < seq.length; i += 2) {
         ticks += seq[i];
      }
      return ticks;
   }

   /** The frame id shown at tick t of an action, which repeats. */
   public int frameAt(int action, int t) {
      short[] seq = this.actions[action];
      int ticks = this.length(action);
      if (ticks > 0) {
         t %= ticks;
      }
      for (int i = 1; i < seq.length; i += 2) {
         if ((t -= seq[i]) < 0) {
            return seq[i - 1];
         }
      }
      return seq[seq.length - 2];
   }

   /**
    * Fills box (8.8, relative to the position) with box k of the frame at tick t of the action,
    * or of frame t itself when action < 0, turned by the MIDP transform; box[4] and the result
    * tell whether the frame has that box.
    */
   public int fillBox(int[] box, int action, int t, int k, int direction) {
      short[] row = this.table[action < 0 ? t : this.frameAt(action, t)];
      int i = k << 2;
      if (i + 3 >= row.length || row[i] == row[i + 2] && row[i + 1] == row[i + 3]) {
         return box[4] = 0;
      }
      int x1 = turnX(row[i], row[i + 1], direction);
      int y1 = turnY(row[i], row[i + 1], direction);
      int x2 = turnX(row[i + 2], row[i + 3], direction);
      int y2 = turnY(row[i + 2], row[i + 3], direction);
      box[0] = (x1 < x2 ? x1 : x2) << 8;
      box[1] = (y1 < y2 ? y1 : y2) << 8;
      box[2] = (x1 < x2 ? x2 : x1) << 8;
      box[3] = (y1 < y2 ? y2 : y1) << 8;
      return box[4] = 1;
   }

   /** Fills vec[0..1] (8.8) with anchor point k of a frame; 1 when the frame has it. */
   public int fillAnchor(int[] vec, int frame, int k, int direction) {
      short[] points = this.anchors[frame];
      if (points == null || (k << 1) + 1 >= points.length) {
         return 0;
      }
      vec[0] = turnX(points[k << 1], points[(k << 1) + 1], direction) << 8;
      vec[1] = turnY(points[k << 1], points[(k << 1) + 1], direction) << 8;
      return 1;
   }

   // The MIDP transforms: 0 none, 1 mirror+180, 2 mirror, 3 180, 4 mirror+270, 5 90, 6 270, 7 mirror+90.
   private static final byte[] TURN = {1, 0, 0, 1, 1, 0, 0, -1, -1, 0, 0, 1, -1, 0, 0, -1,
         0, 1, 1, 0, 0, -1, 1, 0, 0, 1, -1, 0, 0, -1, -1, 0};

   public static int turnX(int x, int y, int direction) {
      return TURN[direction << 2] * x + TURN[(direction << 2) + 1] * y;
   }

   public static int turnY(int x, int y, int direction) {
      return TURN[(direction << 2) + 2] * x + TURN[(direction << 2) + 3] * y;
   }
}
