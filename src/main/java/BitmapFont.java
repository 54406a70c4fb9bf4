/*
 * Draws text with a bitmap font whose glyphs are 12 by 12 bit grids loaded from a resource,
 * plotting each set pixel as a one-point line on a Graphics target. loadFont must run first,
 * because it fills charset and glyphBits, and every draw method finds a character's glyph by that
 * character's position in charset. Characters below 127 advance 6 pixels and all others advance
 * 12. The width methods use the same rule, so the aligned draw methods can shift the start point
 * by a measured width before drawing.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class BitmapFont {
   final int narrowWidth = 6;
   final int glyphHeight = 12;
   final int wideWidth = 12;
   /**
    * Holds twelve row values per glyph in charset order, so glyph k fills entries k * 12 to k * 12
    * + 11; drawing reads only the low 12 bits of each row.
    */
   int[] glyphBits;
   /**
    * Target of drawText and drawChars; like bufferGraphics, it has to be assigned before drawing,
    * since a null target fails on the first plotted pixel.
    */
   Graphics screenGraphics;
   Graphics bufferGraphics;
   /**
    * Character k of this string is the code of glyph k; indexOf returns the first match, so a code
    * listed twice uses its first glyph.
    */
   String charset = "";
   public static BitmapFont instance;

   public void loadFont(String name) throws IOException {
      InputStream in = this.getClass().getResourceAsStream("/" + name + ".mcd");
      // The resource starts with a big-endian 32-bit glyph count, then one big-endian 16-bit
      // character code per glyph, then 12 big-endian 16-bit rows per glyph.
      int glyphCount = in.read() << 24 | in.read() << 16 | in.read() << 8 | in.read();

      int high;
      int low;
      int value;
      for(int i = 0; i < glyphCount; ++i) {
         high = in.read();
         low = in.read();
         value = high << 8 | low;
         this.charset = this.charset + "" + (char)value;
      }

      this.glyphBits = new int[glyphCount * 12];

      for(int i = 0; i < this.glyphBits.length; ++i) {
         high = in.read();
         low = in.read();
         this.glyphBits[i] = high << 8 | low;
      }

      in.close();
   }

   /**
    * The anchor values are MIDP Graphics anchor combinations: 20 is LEFT | TOP, 17 is HCENTER |
    * TOP and 24 is RIGHT | TOP, while 6, 3 and 10, or 36, 33 and 40, are the same three with
    * VCENTER or BOTTOM, which raise y by half the 12-pixel height or by all of it. Any other
    * value, BASELINE combinations included, draws from the top-left. Example: "Hi" with HCENTER |
    * VCENTER at (60, 40) is drawn from (54, 34).
    */
   public void drawAligned(String text, int x, int y, int anchor) {
      switch(anchor) {
      case 3:
         this.drawText(text, x - (this.stringWidth(text) >> 1), y - 6);
         break;
      case 6:
         this.drawText(text, x, y - 6);
         break;
      case 10:
         this.drawText(text, x - this.stringWidth(text), y - 6);
         break;
      case 17:
         this.drawText(text, x - (this.stringWidth(text) >> 1), y);
         break;
      case 20:
         this.drawText(text, x, y);
         break;
      case 24:
         this.drawText(text, x - this.stringWidth(text), y);
         break;
      case 33:
         this.drawText(text, x - (this.stringWidth(text) >> 1), y - 12);
         break;
      case 36:
         this.drawText(text, x, y - 12);
         break;
      case 40:
         this.drawText(text, x - this.stringWidth(text), y - 12);
         break;
      default:
         this.drawText(text, x, y);
      }

   }

   public int charWidth(char ch) {
      // Uses the same 127 split as the width methods and the drawing advance, whether or not the
      // font has a glyph for ch.
      return ch < 127?6:12;
   }

   public int getHeight() {
      return 12;
   }

   public int stringWidth(String text) {
      int width = 0;
      // Text made only of codes below 127 measures 6 pixels per character, so "Score" is 30; "A"
      // followed by a code above 126 is 6 + 12 = 18. A null text throws on equals.
      if(text.equals("")) {
         return 0;
      } else {
         char[] chars = text.toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            if(chars[i] < 127) {
               width += 6;
            } else {
               width += 12;
            }
         }

         return width;
      }
   }

   /**
    * The advance width of the characters from start up to, but not including, end.
    */
   public int substringWidth(String text, int start, int end) {
      return this.stringWidth(text.substring(start, end));
   }

   public int charsWidth(char[] chars) {
      int width = 0;
      // Unlike stringWidth, null gives 0 instead of throwing.
      if(chars == null) {
         return 0;
      } else {
         for(int i = 0; i < chars.length; ++i) {
            if(chars[i] < 127) {
               width += 6;
            } else {
               width += 12;
            }
         }

         return width;
      }
   }

   public void drawText(String text, int x, int y) {
      int offsetX = 0;
      char[] chars = text.toCharArray();
      // Reused across characters; a missing glyph leaves the previous rows in place, which has no
      // effect because a missing glyph plots its whole cell.
      int[] glyph = new int[12];
      int pixelCount = 144;

      for(int i = 0; i < chars.length; ++i) {
         boolean missing = true;
         int index = this.charset.indexOf(chars[i]);
         if(index != -1) {
            System.arraycopy(this.glyphBits, index * 12, glyph, 0, 12);
            missing = false;
         }

         // each glyph row is 12 bits, most significant bit is the leftmost pixel
         for(int pixel = 0; pixel < pixelCount; ++pixel) {
            // The shift binds after the additions, so the mask is 1 << (11 - column); pixel 13 is
            // row 1, column 1, and tests bit 10.
            int bit = glyph[pixel / 12] & 1 << 12 - pixel % 12 + -1;
            if(missing) {
               // A character absent from charset is drawn as a solid 12 by 12 block.
               this.screenGraphics.drawLine(x + offsetX + pixel % 12, y + pixel / 12, x + offsetX + pixel % 12, y + pixel / 12);
            } else if(bit != 0) {
               this.screenGraphics.drawLine(x + offsetX + pixel % 12, y + pixel / 12, x + offsetX + pixel % 12, y + pixel / 12);
            }
         }

         // The plotted cell is always 12 pixels wide while characters below 127 advance by 6, so
         // set pixels in the right half of a narrow glyph overlap the next character.
         if(chars[i] < 127) {
            offsetX += 6;
         } else {
            offsetX += 12;
         }
      }

   }

   /**
    * Same plotting and advance as drawText, but onto bufferGraphics.
    */
   public void drawTextToBuffer(String text, int x, int y) {
      int offsetX = 0;
      char[] chars = text.toCharArray();
      int[] glyph = new int[12];
      int pixelCount = 144;

      for(int i = 0; i < chars.length; ++i) {
         boolean missing = true;
         int index = this.charset.indexOf(chars[i]);
         if(index != -1) {
            System.arraycopy(this.glyphBits, index * 12, glyph, 0, 12);
            missing = false;
         }

         for(int pixel = 0; pixel < pixelCount; ++pixel) {
            int bit = glyph[pixel / 12] & 1 << 12 - pixel % 12 + -1;
            if(missing) {
               this.bufferGraphics.drawLine(x + offsetX + pixel % 12, y + pixel / 12, x + offsetX + pixel % 12, y + pixel / 12);
            } else if(bit != 0) {
               this.bufferGraphics.drawLine(x + offsetX + pixel % 12, y + pixel / 12, x + offsetX + pixel % 12, y + pixel / 12);
            }
         }

         if(chars[i] < 127) {
            offsetX += 6;
         } else {
            offsetX += 12;
         }
      }

   }

   public int getLineHeight() {
      return 12;
   }

   /**
    * Ignores text and column; row 3 gives 36.
    */
   public int getRowOffset(String text, int column, int row) {
      return row * 12;
   }

   public int measureWidth(String text) {
      int width = 0;
      if(text.equals("")) {
         return 0;
      } else {
         char[] chars = text.toCharArray();

         for(int i = 0; i < chars.length; ++i) {
            if(chars[i] < 127) {
               width += 6;
            } else {
               width += 12;
            }
         }

         return width;
      }
   }

   public void drawAlignedChars(char[] source, int start, int end, int x, int y, int anchor) {
      // Copies source from start up to, but not including, end; an end below start throws
      // NegativeArraySizeException.
      char[] part = new char[end - start];
      System.arraycopy(source, start, part, 0, end - start);
      String text = String.valueOf(part);
      char[] chars = text.toCharArray();
      // Same anchor handling as drawAligned, measured with charsWidth and drawn with drawChars.
      switch(anchor) {
      case 3:
         this.drawChars(chars, x - (this.charsWidth(chars) >> 1), y - 6);
         break;
      case 6:
         this.drawChars(chars, x, y - 6);
         break;
      case 10:
         this.drawChars(chars, x - this.charsWidth(chars), y - 6);
         break;
      case 17:
         this.drawChars(chars, x - (this.charsWidth(chars) >> 1), y);
         break;
      case 20:
         this.drawChars(chars, x, y);
         break;
      case 24:
         this.drawChars(chars, x - this.charsWidth(chars), y);
         break;
      case 33:
         this.drawChars(chars, x - (this.charsWidth(chars) >> 1), y - 12);
         break;
      case 36:
         this.drawChars(chars, x, y - 12);
         break;
      case 40:
         this.drawChars(chars, x - this.charsWidth(chars), y - 12);
         break;
      default:
         this.drawChars(chars, x, y);
      }

   }

   public void drawChars(char[] chars, int x, int y) {
      int offsetX = 0;
      int pixelCount = 144;

      for(int i = 0; i < chars.length; ++i) {
         boolean missing = true;
         // a NUL character ends the text
         if(chars[i] == 0) {
            return;
         }

         int index = this.charset.indexOf(chars[i]);
         int[] glyph = new int[12];
         if(index != -1) {
            System.arraycopy(this.glyphBits, index * 12, glyph, 0, 12);
            missing = false;
         }

         for(int pixel = 0; pixel < pixelCount; ++pixel) {
            int bit = glyph[pixel / 12] & 1 << 12 - pixel % 12 + -1;
            if(missing) {
               this.screenGraphics.drawLine(x + offsetX + pixel % 12, y + pixel / 12, x + offsetX + pixel % 12, y + pixel / 12);
            } else if(bit != 0) {
               this.screenGraphics.drawLine(x + offsetX + pixel % 12, y + pixel / 12, x + offsetX + pixel % 12, y + pixel / 12);
            }
         }

         if(chars[i] < 127) {
            offsetX += 6;
         } else {
            offsetX += 12;
         }
      }

   }
}
