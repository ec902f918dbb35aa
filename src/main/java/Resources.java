import java.io.InputStream;
import java.util.Vector;

/** Reads the game's plain text resources. */
public final class Resources {
   /** The texts (/texts.txt), one a line: messages, dialogs and prompts. */
   public static String[] texts;

   /** The lines of a resource, without comments ('#') and blank lines; null when it is missing. */
   public static String[] lines(String name) {
      InputStream in = Resources.class.getResourceAsStream(name);
      if (in == null) {
         return null;
      }
      Vector lines = new Vector();
      StringBuffer line = new StringBuffer();
      try {
         try {
            int c;
            // Each byte becomes one char, so only single-byte characters come through as written.
            while ((c = in.read()) >= 0) {
               if (c == '\n') {
                  add(lines, line);
               } else if (c != '\r') {
                  line.append((char) c);
               }
            }
            // A last line without a newline is kept.
            add(lines, line);
         } finally {
            in.close();
         }
      } catch (java.io.IOException e) {
         throw new RuntimeException(name + ": " + e.getMessage());
      }
      String[] result = new String[lines.size()];
      lines.copyInto(result);
      return result;
   }

   private static void add(Vector lines, StringBuffer line) {
      String text = line.toString();
      int comment = text.indexOf('#');
      if (comment >= 0) {
         text = text.substring(0, comment);
      }
      // Lines left blank after the comment cut are dropped; other lines keep their spaces.
      if (text.trim().length() > 0) {
         lines.addElement(text);
      }
      line.setLength(0);
   }

   /** The whole numbers of a line, in order; any other character separates them. */
   public static short[] numbers(String line) {
      short[] found = new short[line.length()];
      int count = 0;
      for (int i = 0; i < line.length(); i++) {
         char c = line.charAt(i);
         // A minus counts only right before a digit. The character after a number is skipped, so
         // "3-4" gives 3 and 4, while "3 -4" gives 3 and -4.
         boolean minus = c == '-' && i + 1 < line.length() && Character.isDigit(line.charAt(i + 1));
         if (Character.isDigit(c) || minus) {
            int start = i;
            while (++i < line.length() && Character.isDigit(line.charAt(i))) {
            }
            // Values are narrowed to short; those outside -32768..32767 wrap.
            found[count++] = (short) Integer.parseInt(line.substring(start, i));
         }
      }
      short[] result = new short[count];
      System.arraycopy(found, 0, result, 0, count);
      return result;
   }
}
