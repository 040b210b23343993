/**
 * Keeps a fixed-capacity set of on-screen widgets as parallel arrays indexed by element number,
 * and draws and hit-tests them through the AssetLoader renderer. Callers build the screen with the
 * add methods, each of which fills the next free slot and returns its index. Each frame, input
 * goes in through handleMouse and handleKey before drawAll is called. handleMouse records the
 * pointer and activates hit boxes, checkboxes and repeat buttons, while clicks on text fields and
 * list entries are detected during drawing from the stored pressed button, which drawAll clears at
 * the end. Results are read back with consumeClick, getText and getHoverIndex.
 */
public class WidgetScreen {

   protected AssetLoader renderer;
   /**
    * Number of elements added so far, which is also the slot the next add method fills; every
    * per-element loop stops here rather than at capacity.
    */
   int count;
   int capacity;
   public boolean[] visible;
   public boolean[] highlighted;
   public boolean[] masked;
   public boolean[] activated;
   /**
    * Current first visible line of each list; drawScrollList clamps it into range every frame,
    * which appendLine relies on when it stores a very large value.
    */
   public int[] scrollOffsets;
   public int[] lineCounts;
   /**
    * For type 14 checkboxes this holds 0 or 1 and handleMouse flips it; for lists and entry rows
    * it holds the chosen entry, with -1 meaning none for list boxes.
    */
   public int[] selectedIndex;
   /**
    * Line under the pointer in a type 9 list, recomputed on every draw and -1 when no line is
    * hovered.
    */
   public int[] hoverIndex;
   boolean[] inverted;
   int[] xs;
   int[] ys;
   int[] types;
   int[] widths;
   int[] heights;
   /**
    * Line capacity for lists (appendLine drops the oldest line beyond it) and the maximum text
    * length for text fields (handleKey stops appending at it).
    */
   int[] maxLines;
   /**
    * Font used to draw the element's text, except for type 12 icons, where it holds the sprite
    * index passed to drawIcon.
    */
   int[] fontIndex;
   String[] texts;
   String[][] lines;
   int mouseX;
   int mouseY;
   /**
    * Last non-zero button reported to handleMouse; it stays set until drawAll clears it, so the
    * draw-time hit tests see a click for exactly one frame.
    */
   int pressed;
   int mouseDown;
   /**
    * Index of the text field that receives keys, or -1 for none; set by setFocus, by clicking a
    * field while it is drawn, or by tab in handleKey.
    */
   int focusedIndex = -1;
   /**
    * Counts consecutive handleMouse calls with the button held; handleMouse uses it to time the
    * auto-repeat of type 15 buttons.
    */
   int holdTicks;
   int frameColor;
   int shadowColor;
   int lightEdge;
   int thumbColor;
   int trackColor;
   int gradientTop;
   int gradientMid;
   int gradientLow;
   int buttonColor;
   int focusColor;
   int accentColor;
   int hintColor;
   public boolean flagHighlight = true;
   public static boolean ready;
   /**
    * Added to every sprite index drawn by drawWindow, drawPanel and drawScrollbar, so one value
    * shifts the whole set of frame and arrow sprites.
    */
   public static int cornerOffset;
   public static int baseRed;
   public static int baseGreen;
   public static int baseBlue;
   /**
    * Subtracted from the line step in drawScrollList only, tightening or widening the spacing of
    * plain list lines.
    */
   public static int lineGap;
   private static String[] labels;


   /**
    * Allocates every per-element array at the given capacity and computes the palette once through
    * scaledColor. The static initializer has already set the base components, so the colors match
    * them at construction time; changing baseRed, baseGreen or baseBlue later only affects screens
    * created afterwards.
    */
   public WidgetScreen(AssetLoader renderer, int capacity) {
      this.renderer = renderer;
      this.capacity = capacity;
      this.visible = new boolean[capacity];
      this.highlighted = new boolean[capacity];
      this.masked = new boolean[capacity];
      this.activated = new boolean[capacity];
      this.inverted = new boolean[capacity];
      this.scrollOffsets = new int[capacity];
      this.lineCounts = new int[capacity];
      this.selectedIndex = new int[capacity];
      this.hoverIndex = new int[capacity];
      this.xs = new int[capacity];
      this.ys = new int[capacity];
      this.types = new int[capacity];
      this.widths = new int[capacity];
      this.heights = new int[capacity];
      this.maxLines = new int[capacity];
      this.fontIndex = new int[capacity];
      this.texts = new String[capacity];
      this.lines = new String[capacity][];
      this.frameColor = this.scaledColor(114, 114, 176);
      this.shadowColor = this.scaledColor(14, 14, 62);
      this.lightEdge = this.scaledColor(200, 208, 232);
      this.thumbColor = this.scaledColor(96, 129, 184);
      this.trackColor = this.scaledColor(53, 95, 115);
      this.gradientTop = this.scaledColor(117, 142, 171);
      this.gradientMid = this.scaledColor(98, 122, 158);
      this.gradientLow = this.scaledColor(86, 100, 136);
      this.buttonColor = this.scaledColor(135, 146, 179);
      this.focusColor = this.scaledColor(97, 112, 151);
      this.accentColor = this.scaledColor(88, 102, 136);
      this.hintColor = this.scaledColor(84, 93, 120);
   }

   /**
    * Scales each component by the matching base component relative to its reference value (114,
    * 114, 176). With the bases left at those reference values the inputs pass through unchanged,
    * for example (98, 122, 158) stays (98, 122, 158); halving baseRed to 57 would turn a red of 98
    * into 57 * 98 / 114 = 49.
    */
   public int scaledColor(int red, int green, int blue) {
      return AssetLoader.rgb(baseRed * red / 114, baseGreen * green / 114, baseBlue * blue / 176);
   }

   /**
    * Stores pointer state, then runs three independent steps: a click with button 1 activates
    * visible hit boxes (type 10) and toggles checkboxes (type 14) under the pointer, the hold
    * counter advances or resets, and type 15 buttons are activated on click or by auto-repeat.
    */
   public void handleMouse(int mouseX, int mouseY, int button, int mouseDown) {
      this.mouseX = mouseX;
      this.mouseY = mouseY;
      this.mouseDown = mouseDown;
      // A zero button means no new click this call, so the previous pressed value is kept until
      // drawAll consumes it.
      if(button != 0) {
         this.pressed = button;
      }

      // The hit test is inclusive on all four edges, so a point exactly at xs + widths still
      // counts as inside.
      if(button == 1) {
         for(int index = 0; index < this.count; ++index) {
            if(this.visible[index] && this.types[index] == 10 && this.mouseX >= this.xs[index] && this.mouseY >= this.ys[index] && this.mouseX <= this.xs[index] + this.widths[index] && this.mouseY <= this.ys[index] + this.heights[index]) {
               this.activated[index] = true;
            }

            if(this.visible[index] && this.types[index] == 14 && this.mouseX >= this.xs[index] && this.mouseY >= this.ys[index] && this.mouseX <= this.xs[index] + this.widths[index] && this.mouseY <= this.ys[index] + this.heights[index]) {
               this.selectedIndex[index] = 1 - this.selectedIndex[index];
            }
         }
      }

      if(mouseDown == 1) {
         ++this.holdTicks;
      } else {
         this.holdTicks = 0;
      }

      // type 15 buttons fire on click and repeat while the mouse is held
      if(button != 1 && this.holdTicks <= 20) {
         return;
      }

      for(int index = 0; index < this.count; ++index) {
         if(this.visible[index] && this.types[index] == 15 && this.mouseX >= this.xs[index] && this.mouseY >= this.ys[index] && this.mouseX <= this.xs[index] + this.widths[index] && this.mouseY <= this.ys[index] + this.heights[index]) {
            this.activated[index] = true;
         }
      }

      // Pulling the counter back by five means that while the button stays held it passes 20 again
      // every fifth call: ticks 21 fires, drops to 16, and the next firing comes at the fifth call
      // after that.
      this.holdTicks -= 5;
   }

   /**
    * Reports an activation once and clears it, so polling the same element again in the same frame
    * returns false; hidden elements never report, although their flag stays set.
    */
   public boolean consumeClick(int index) {
      if(this.visible[index] && this.activated[index]) {
         this.activated[index] = false;
         return true;
      }

      return false;
   }

   /**
    * Edits the focused text field; it does nothing for a zero key, with no focus, for an element
    * without text, or for a hidden element.
    */
   public void handleKey(int key) {
      if(key == 0) {
         return;
      }

      if(this.focusedIndex == -1) {
         return;
      }

      if(this.texts[this.focusedIndex] == null) {
         return;
      }

      if(!this.visible[this.focusedIndex]) {
         return;
      }

      // The length is taken before any edit, so a backspace and the capacity check below both use
      // the old length; a full field can still be shortened but not extended in one call.
      int length = this.texts[this.focusedIndex].length();
      // Key 8 is the ASCII backspace and drops the last character; an empty field is left
      // unchanged.
      if(key == 8 && length > 0) {
         this.texts[this.focusedIndex] = this.texts[this.focusedIndex].substring(0, length - 1);
      }

      // Enter (line feed or carriage return) only activates a non-empty field, so consumeClick on
      // an empty field stays false.
      if((key == 10 || key == 13) && length > 0) {
         this.activated[this.focusedIndex] = true;
      }

      if(length < this.maxLines[this.focusedIndex]) {
         // only characters from the allowed set are appended
         for(int i = 0; i < labels[2].length(); ++i) {
            if(key == labels[2].charAt(i)) {
               this.texts[this.focusedIndex] += (char)key;
            }
         }
      }

      if(key == 9) {
         // tab moves the focus to the next text field
         do {
            // The index wraps through 0 by the modulo; with a single text field on the screen the
            // loop comes back to the same field.
            this.focusedIndex = (this.focusedIndex + 1) % this.count;
         } while(this.types[this.focusedIndex] != 5 && this.types[this.focusedIndex] != 6);
      }
   }

   /**
    * Draws every visible element in index order, so later elements paint over earlier ones; hit
    * tests for text fields and list entries happen inside these draw calls.
    */
   public void drawAll() {
      for(int index = 0; index < this.count; ++index) {
         if(!this.visible[index]) {
            continue;
         }

         if(this.types[index] == 0) {
            this.drawCenteredText(index, this.xs[index], this.ys[index], this.texts[index], this.fontIndex[index]);
         } else if(this.types[index] == 1) {
            // Type 1 labels are centered horizontally on their x by shifting left half the text
            // width; type 0 draws from x unchanged.
            this.drawCenteredText(index, this.xs[index] - this.renderer.textWidth(this.texts[index], this.fontIndex[index]) / 2, this.ys[index], this.texts[index], this.fontIndex[index]);
         } else if(this.types[index] == 2) {
            this.drawWindow(this.xs[index], this.ys[index], this.widths[index], this.heights[index]);
         } else if(this.types[index] == 3) {
            this.drawSeparator(this.xs[index], this.ys[index], this.widths[index]);
         } else if(this.types[index] == 4) {
            this.drawScrollList(index, this.xs[index], this.ys[index], this.widths[index], this.heights[index], this.fontIndex[index], this.lines[index], this.lineCounts[index], this.scrollOffsets[index]);
         } else if(this.types[index] == 5 || this.types[index] == 6) {
            this.drawTextField(index, this.xs[index], this.ys[index], this.widths[index], this.heights[index], this.texts[index], this.fontIndex[index]);
         } else if(this.types[index] == 7) {
            this.drawCenteredLines(index, this.xs[index], this.ys[index], this.fontIndex[index], this.lines[index]);
         } else if(this.types[index] == 8) {
            this.drawLeftLines(index, this.xs[index], this.ys[index], this.fontIndex[index], this.lines[index]);
         } else if(this.types[index] == 9) {
            this.drawSelectableList(index, this.xs[index], this.ys[index], this.widths[index], this.heights[index], this.fontIndex[index], this.lines[index], this.lineCounts[index], this.scrollOffsets[index]);
         } else if(this.types[index] == 11) {
            this.drawPanel(this.xs[index], this.ys[index], this.widths[index], this.heights[index]);
         } else if(this.types[index] == 12) {
            this.drawIcon(this.xs[index], this.ys[index], this.fontIndex[index]);
         } else if(this.types[index] == 14) {
            this.drawCheckbox(index, this.xs[index], this.ys[index], this.widths[index], this.heights[index]);
         }
      }

      // Clearing here ends the one-frame life of a click, so handleMouse must be called before
      // drawAll for draw-time hit tests to see it.
      this.pressed = 0;
   }

   protected void drawCheckbox(int index, int x, int y, int width, int height) {
      // The border uses buttonColor on the top and left edges and hintColor on the bottom and
      // right edges, inset by one pixel on the far side.
      this.renderer.fillRect(x, y, width, height, 16777215);
      this.renderer.drawHorizontalLine(x, y, width, this.buttonColor);
      this.renderer.drawVerticalLine(x, y, height, this.buttonColor);
      this.renderer.drawHorizontalLine(x, y + height - 1, width, this.hintColor);
      this.renderer.drawVerticalLine(x + width - 1, y, height, this.hintColor);
      if(this.selectedIndex[index] != 1) {
         return;
      }

      // checked: draw a cross
      for(int step = 0; step < height; ++step) {
         this.renderer.drawHorizontalLine(x + step, y + step, 1, 0);
         this.renderer.drawHorizontalLine(x + width - 1 - step, y + step, 1, 0);
      }
   }

   /**
    * Shifts the baseline down by a third of the font height so y acts roughly as the vertical
    * middle of the text; with a 12-pixel font the string is drawn at y + 4.
    */
   protected void drawCenteredText(int index, int x, int y, String text, int font) {
      this.drawText(index, x, y + this.renderer.textHeight(font) / 3, text, font);
   }

   protected void drawText(int index, int x, int y, String text, int font) {
      // The inverted flag picks between the two fixed text colors for the element.
      int color = this.inverted[index]?16777215:0;
      this.renderer.drawString(text, x, y, font, color);
   }

   protected void drawTextField(int index, int x, int y, int width, int height, String text, int font) {
      if(this.masked[index]) {
         int length = text.length();
         text = "";

         for(int i = 0; i < length; ++i) {
            text += "";
         }
      }

      // Type 5 fields are anchored at their left edge and vertically centered on y, so the click
      // area runs from x to x + width and half the height above and below y.
      if(this.types[index] == 5) {
         if(this.pressed == 1 && this.mouseX >= x && this.mouseY >= y - height / 2 && this.mouseX <= x + width && this.mouseY <= y + height / 2) {
            this.focusedIndex = index;
         }
      } else if(this.types[index] == 6) {
         if(this.pressed == 1 && this.mouseX >= x - width / 2 && this.mouseY >= y - height / 2 && this.mouseX <= x + width / 2 && this.mouseY <= y + height / 2) {
            this.focusedIndex = index;
         }

         x = x - this.renderer.textWidth(text, font) / 2;
      }

      if(this.focusedIndex == index) {
         text += "";
      }

      this.drawText(index, x, y + this.renderer.textHeight(font) / 3, text, font);
   }

   /**
    * Clips drawing to the window rectangle while the gradient and background tiles are painted,
    * then draws a three-pixel bevel and restores the clip; the clip matters because tiles start
    * outside the window.
    */
   public void drawWindow(int x, int y, int width, int height) {
      this.renderer.setBounds(x, y, x + width, y + height);
      this.renderer.drawGradient(x, y, width, height, this.hintColor, this.buttonColor);
      if(ready) {
         // Tiles start at x rounded down to a multiple of 64 and y rounded down to a multiple of
         // 32, then step by 128; for x = 100 the first tile column is at 64.
         for(int tileX = x - (x & 63); tileX < x + width; tileX += 128) {
            for(int tileY = y - (y & 31); tileY < y + height; tileY += 128) {
               this.renderer.drawSpriteTranslucent(tileX, tileY, 6 + cornerOffset, 128);
            }
         }
      }

      // Top and left edges use buttonColor for the outer two rings and focusColor for the third;
      // bottom and right use hintColor and accentColor, each ring one pixel further in and two
      // pixels shorter.
      this.renderer.drawHorizontalLine(x, y, width, this.buttonColor);
      this.renderer.drawHorizontalLine(x + 1, y + 1, width - 2, this.buttonColor);
      this.renderer.drawHorizontalLine(x + 2, y + 2, width - 4, this.focusColor);
      this.renderer.drawVerticalLine(x, y, height, this.buttonColor);
      this.renderer.drawVerticalLine(x + 1, y + 1, height - 2, this.buttonColor);
      this.renderer.drawVerticalLine(x + 2, y + 2, height - 4, this.focusColor);
      this.renderer.drawHorizontalLine(x, y + height - 1, width, this.hintColor);
      this.renderer.drawHorizontalLine(x + 1, y + height - 2, width - 2, this.hintColor);
      this.renderer.drawHorizontalLine(x + 2, y + height - 3, width - 4, this.accentColor);
      this.renderer.drawVerticalLine(x + width - 1, y, height, this.hintColor);
      this.renderer.drawVerticalLine(x + width - 2, y + 1, height - 2, this.hintColor);
      this.renderer.drawVerticalLine(x + width - 3, y + 2, height - 4, this.accentColor);
      this.renderer.resetBounds();
   }

   /**
    * Fills the area, draws three nested outlines in gradientTop, gradientMid and gradientLow, then
    * places four corner sprites, with the right and bottom ones positioned 7 pixels in from the
    * far edges.
    */
   public void drawPanel(int x, int y, int width, int height) {
      this.renderer.fillRect(x, y, width, height, 0);
      this.renderer.drawRect(x, y, width, height, this.gradientTop);
      this.renderer.drawRect(x + 1, y + 1, width - 2, height - 2, this.gradientMid);
      this.renderer.drawRect(x + 2, y + 2, width - 4, height - 4, this.gradientLow);
      this.renderer.drawSprite(x, y, 2 + cornerOffset);
      this.renderer.drawSprite(x + width - 7, y, 3 + cornerOffset);
      this.renderer.drawSprite(x, y + height - 7, 4 + cornerOffset);
      this.renderer.drawSprite(x + width - 7, y + height - 7, 5 + cornerOffset);
   }

   protected void drawIcon(int x, int y, int sprite) {
      this.renderer.drawSprite(x, y, sprite);
   }

   protected void drawSeparator(int x, int y, int width) {
      this.renderer.drawHorizontalLine(x, y, width, 0);
   }

   /**
    * Clamps the scroll into the range 0 to lineCount minus the lines that fit, writes it back,
    * handles the scrollbar when the lines do not all fit, then draws lines from the scroll
    * position until the next baseline would reach the bottom edge.
    */
   protected void drawScrollList(int index, int x, int y, int width, int height, int font, String[] entries, int lineCount, int scroll) {
      // For example a height of 100 with a 10-pixel font shows 10 lines; the upper clamp runs
      // first, so when fewer lines exist than fit the result ends at 0 after the lower clamp.
      int visibleLines = height / this.renderer.textHeight(font);
      if(scroll > lineCount - visibleLines) {
         scroll = lineCount - visibleLines;
      }

      if(scroll < 0) {
         scroll = 0;
      }

      this.scrollOffsets[index] = scroll;
      if(visibleLines < lineCount) {
         int barX = x + width - 12;
         // The thumb is proportional to the visible share of the 27-pixel-shortened track, with a
         // 6-pixel minimum: height 100, 10 visible of 40 lines gives 73 * 10 / 40 = 18.
         int thumbHeight = (height - 27) * visibleLines / lineCount;
         if(thumbHeight < 6) {
            thumbHeight = 6;
         }

         // arrow buttons at both ends of the scrollbar
         if(this.mouseDown == 1 && this.mouseX >= barX && this.mouseX <= barX + 12) {
            if(this.mouseY > y && this.mouseY < y + 12 && scroll > 0) {
               --scroll;
            }

            if(this.mouseY > y + height - 12 && this.mouseY < y + height && scroll < lineCount - visibleLines) {
               ++scroll;
            }

            this.scrollOffsets[index] = scroll;
         }

         // dragging the thumb; a drag in progress may stray a little beside the bar
         if(this.mouseDown == 1 && (this.mouseX >= barX && this.mouseX <= barX + 12 || this.mouseX >= barX - 12 && this.mouseX <= barX + 24 && this.highlighted[index])) {
            if(this.mouseY > y + 12 && this.mouseY < y + height - 12) {
               this.highlighted[index] = true;
               // Maps the pointer to a line with the thumb centered under it: height 100, 40
               // lines, thumb 18, pointer 50 below y gives (50 - 12 - 9) * 40 / 76 = 15, within
               // the clamp limit of 30.
               scroll = (this.mouseY - y - 12 - thumbHeight / 2) * lineCount / (height - 24);
               if(scroll > lineCount - visibleLines) {
                  scroll = lineCount - visibleLines;
               }

               if(scroll < 0) {
                  scroll = 0;
               }

               this.scrollOffsets[index] = scroll;
            }
         } else {
            this.highlighted[index] = false;
         }

         // The thumb offset scales scroll across the free track; continuing the example, (73 - 18)
         // * 15 / 30 = 27 pixels below the top of the track. The divisor is positive because this
         // branch only runs when lines exceed the visible count.
         this.drawScrollbar(x, y, width, height, (height - 27 - thumbHeight) * scroll / (lineCount - visibleLines), thumbHeight);
      }

      // The first baseline sits five sixths of a line down plus half the leftover pixels,
      // centering the visible block: height 100 with a 12-pixel font shows 8 lines, leaves 4
      // pixels, and puts the first baseline at y + 12.
      int lineY = y + this.renderer.textHeight(font) * 5 / 6 + (height - visibleLines * this.renderer.textHeight(font)) / 2;

      for(int line = scroll; line < lineCount; ++line) {
         this.drawText(index, x + 2, lineY, entries[line], font);
         lineY += this.renderer.textHeight(font) - lineGap;
         if(lineY >= y + height) {
            return;
         }
      }
   }

   /**
    * The bar occupies the rightmost 12 pixels of the element; the track runs from 14 pixels below
    * the top for height - 27 pixels, and thumbY is measured from the top of that track.
    */
   protected void drawScrollbar(int x, int y, int width, int height, int thumbY, int thumbHeight) {
      int barX = x + width - 12;
      this.renderer.drawRect(barX, y, 12, height, 0);
      this.renderer.drawSprite(barX + 1, y + 1, cornerOffset);
      this.renderer.drawSprite(barX + 1, y + height - 12, 1 + cornerOffset);
      this.renderer.drawHorizontalLine(barX, y + 13, 12, 0);
      this.renderer.drawHorizontalLine(barX, y + height - 13, 12, 0);
      this.renderer.drawGradient(barX + 1, y + 14, 11, height - 27, this.frameColor, this.shadowColor);
      this.renderer.fillRect(barX + 3, thumbY + y + 14, 7, thumbHeight, this.thumbColor);
      this.renderer.drawVerticalLine(barX + 2, thumbY + y + 14, thumbHeight, this.lightEdge);
      this.renderer.drawVerticalLine(barX + 2 + 8, thumbY + y + 14, thumbHeight, this.trackColor);
   }

   /**
    * Lays the entries out in one row, separated by labels[0] and centered on x as a whole; an
    * entry under the pointer is drawn in the hover color and, on a click this frame, becomes the
    * selected entry and activates the element.
    */
   protected void drawCenteredLines(int index, int x, int y, int font, String[] entries) {
      int totalWidth = 0;
      int length = entries.length;

      for(int i = 0; i < length; ++i) {
         totalWidth += this.renderer.textWidth(entries[i], font);
         if(i < length - 1) {
            // The separator width is added only between entries, so the row's total width has no
            // trailing separator and centers exactly.
            totalWidth += this.renderer.textWidth(labels[0], font);
         }
      }

      int entryX = x - totalWidth / 2;
      int entryY = y + this.renderer.textHeight(font) / 3;

      for(int i = 0; i < length; ++i) {
         int color = this.inverted[index]?16777215:0;
         // The vertical hit band is one font height tall ending at the baseline, so it covers the
         // glyphs drawn above entryY.
         if(this.mouseX >= entryX && this.mouseX <= entryX + this.renderer.textWidth(entries[i], font) && this.mouseY <= entryY && this.mouseY > entryY - this.renderer.textHeight(font)) {
            color = this.inverted[index]?8421504:16777215;
            if(this.pressed == 1) {
               this.selectedIndex[index] = i;
               this.activated[index] = true;
            }
         }

         // The selected color is applied after the hover color, so a selected entry keeps its
         // color while hovered.
         if(this.selectedIndex[index] == i) {
            color = this.inverted[index]?16711680:12582912;
         }

         this.renderer.drawString(entries[i], entryX, entryY, font, color);
         // The step measures the entry and separator together as one string, which keeps the next
         // entry aligned with how the separator is actually drawn.
         entryX += this.renderer.textWidth(entries[i] + labels[0], font);
      }
   }

   /**
    * Stacks the entries vertically, each centered horizontally on x, with hover, click selection
    * and selected coloring done the same way as in drawCenteredLines.
    */
   protected void drawLeftLines(int index, int x, int y, int font, String[] entries) {
      int length = entries.length;
      // Starts half the block's height above y so the stack is centered on it: three entries in a
      // 12-pixel font put the first baseline at y - 12.
      int entryY = y - this.renderer.textHeight(font) * (length - 1) / 2;

      for(int i = 0; i < length; ++i) {
         int color = this.inverted[index]?16777215:0;
         int entryWidth = this.renderer.textWidth(entries[i], font);
         // The pointer's y is lowered by 2 before testing, moving the hit band two pixels down
         // relative to the baseline.
         if(this.mouseX >= x - entryWidth / 2 && this.mouseX <= x + entryWidth / 2 && this.mouseY - 2 <= entryY && this.mouseY - 2 > entryY - this.renderer.textHeight(font)) {
            color = this.inverted[index]?8421504:16777215;
            if(this.pressed == 1) {
               this.selectedIndex[index] = i;
               this.activated[index] = true;
            }
         }

         if(this.selectedIndex[index] == i) {
            color = this.inverted[index]?16711680:12582912;
         }

         this.renderer.drawString(entries[i], x - entryWidth / 2, entryY, font, color);
         entryY += this.renderer.textHeight(font);
      }
   }

   /**
    * Works like drawScrollList for the scrollbar and line layout, but resets the scroll to 0 when
    * every line fits, steps lines by the full font height without lineGap, and tracks the hovered
    * line and click selection for each entry.
    */
   protected void drawSelectableList(int index, int x, int y, int width, int height, int font, String[] entries, int lineCount, int scroll) {
      int visibleLines = height / this.renderer.textHeight(font);
      if(visibleLines < lineCount) {
         int barX = x + width - 12;
         int thumbHeight = (height - 27) * visibleLines / lineCount;
         if(thumbHeight < 6) {
            thumbHeight = 6;
         }

         // arrow buttons at both ends of the scrollbar
         if(this.mouseDown == 1 && this.mouseX >= barX && this.mouseX <= barX + 12) {
            if(this.mouseY > y && this.mouseY < y + 12 && scroll > 0) {
               --scroll;
            }

            if(this.mouseY > y + height - 12 && this.mouseY < y + height && scroll < lineCount - visibleLines) {
               ++scroll;
            }

            this.scrollOffsets[index] = scroll;
         }

         // dragging the thumb; a drag in progress may stray a little beside the bar
         if(this.mouseDown == 1 && (this.mouseX >= barX && this.mouseX <= barX + 12 || this.mouseX >= barX - 12 && this.mouseX <= barX + 24 && this.highlighted[index])) {
            if(this.mouseY > y + 12 && this.mouseY < y + height - 12) {
               this.highlighted[index] = true;
               scroll = (this.mouseY - y - 12 - thumbHeight / 2) * lineCount / (height - 24);
               if(scroll < 0) {
                  scroll = 0;
               }

               if(scroll > lineCount - visibleLines) {
                  scroll = lineCount - visibleLines;
               }

               this.scrollOffsets[index] = scroll;
            }
         } else {
            this.highlighted[index] = false;
         }

         this.drawScrollbar(x, y, width, height, (height - 27 - thumbHeight) * scroll / (lineCount - visibleLines), thumbHeight);
      } else {
         scroll = 0;
         this.scrollOffsets[index] = 0;
      }

      // Cleared before the loop so a frame with no hovered line reports -1 through getHoverIndex.
      this.hoverIndex[index] = -1;
      int spare = height - visibleLines * this.renderer.textHeight(font);
      int lineY = y + this.renderer.textHeight(font) * 5 / 6 + spare / 2;

      for(int line = scroll; line < lineCount; ++line) {
         int color = this.inverted[index]?16777215:0;
         if(this.mouseX >= x + 2 && this.mouseX <= x + 2 + this.renderer.textWidth(entries[line], font) && this.mouseY - 2 <= lineY && this.mouseY - 2 > lineY - this.renderer.textHeight(font)) {
            color = this.inverted[index]?8421504:16777215;
            this.hoverIndex[index] = line;
            if(this.pressed == 1) {
               this.selectedIndex[index] = line;
               this.activated[index] = true;
            }
         }

         // The fixed selection color ignores the inverted flag, and clearing flagHighlight
         // disables the selection coloring for every list box on this screen.
         if(line == this.selectedIndex[index] && this.flagHighlight) {
            color = 16711680;
         }

         this.renderer.drawString(entries[line], x + 2, lineY, font, color);
         lineY += this.renderer.textHeight(font);
         if(lineY >= y + height) {
            return;
         }
      }
   }

   /**
    * Adds a type 1 label, which drawAll centers horizontally on x and vertically near y.
    */
   public int addLabel(int x, int y, String text, int font, boolean inverted) {
      this.types[this.count] = 1;
      this.visible[this.count] = true;
      this.activated[this.count] = false;
      this.fontIndex[this.count] = font;
      this.inverted[this.count] = inverted;
      this.xs[this.count] = x;
      this.ys[this.count] = y;
      this.texts[this.count] = text;
      return this.count++;
   }

   /**
    * Stores the top-left corner so the type 2 window is centered on the given point: a 200 by 100
    * box at (320, 240) starts at (220, 190).
    */
   public int addBox(int x, int y, int width, int height) {
      this.types[this.count] = 2;
      this.visible[this.count] = true;
      this.activated[this.count] = false;
      this.xs[this.count] = x - width / 2;
      this.ys[this.count] = y - height / 2;
      this.widths[this.count] = width;
      this.heights[this.count] = height;
      return this.count++;
   }

   /**
    * Centers a type 11 panel on the given point the same way addBox does.
    */
   public int addFrame(int x, int y, int width, int height) {
      this.types[this.count] = 11;
      this.visible[this.count] = true;
      this.activated[this.count] = false;
      this.xs[this.count] = x - width / 2;
      this.ys[this.count] = y - height / 2;
      this.widths[this.count] = width;
      this.heights[this.count] = height;
      return this.count++;
   }

   /**
    * Reads the sprite's size from the renderer so the icon is centered on the given point and has
    * a hit rectangle; the sprite index goes into fontIndex, where drawAll reads it for type 12.
    */
   public int addIcon(int x, int y, int sprite) {
      int spriteWidth = this.renderer.spriteWidths[sprite];
      int spriteHeight = this.renderer.spriteHeights[sprite];
      this.types[this.count] = 12;
      this.visible[this.count] = true;
      this.activated[this.count] = false;
      this.xs[this.count] = x - spriteWidth / 2;
      this.ys[this.count] = y - spriteHeight / 2;
      this.widths[this.count] = spriteWidth;
      this.heights[this.count] = spriteHeight;
      this.fontIndex[this.count] = sprite;
      return this.count++;
   }

   /**
    * Creates a type 4 scroll list whose line array is sized to the given capacity; that capacity
    * is also stored in maxLines so appendLine knows when to drop the oldest line.
    */
   public int addList(int x, int y, int width, int height, int font, int capacity, boolean inverted) {
      this.types[this.count] = 4;
      this.visible[this.count] = true;
      this.activated[this.count] = false;
      this.xs[this.count] = x;
      this.ys[this.count] = y;
      this.widths[this.count] = width;
      this.heights[this.count] = height;
      this.inverted[this.count] = inverted;
      this.fontIndex[this.count] = font;
      this.maxLines[this.count] = capacity;
      this.lineCounts[this.count] = 0;
      this.scrollOffsets[this.count] = 0;
      this.lines[this.count] = new String[capacity];
      return this.count++;
   }

   /**
    * Creates an empty left-anchored type 5 text field; maxLength becomes the character limit
    * enforced by handleKey.
    */
   public int addTextField(int x, int y, int width, int height, int font, int maxLength, boolean masked, boolean inverted) {
      this.types[this.count] = 5;
      this.visible[this.count] = true;
      this.masked[this.count] = masked;
      this.activated[this.count] = false;
      this.fontIndex[this.count] = font;
      this.inverted[this.count] = inverted;
      this.xs[this.count] = x;
      this.ys[this.count] = y;
      this.widths[this.count] = width;
      this.heights[this.count] = height;
      this.maxLines[this.count] = maxLength;
      this.texts[this.count] = "";
      return this.count++;
   }

   /**
    * Creates an empty centered type 6 text field, otherwise set up like addTextField.
    */
   public int addScrollBox(int x, int y, int width, int height, int font, int maxLength, boolean masked, boolean inverted) {
      this.types[this.count] = 6;
      this.visible[this.count] = true;
      this.masked[this.count] = masked;
      this.activated[this.count] = false;
      this.fontIndex[this.count] = font;
      this.inverted[this.count] = inverted;
      this.xs[this.count] = x;
      this.ys[this.count] = y;
      this.widths[this.count] = width;
      this.heights[this.count] = height;
      this.maxLines[this.count] = maxLength;
      this.texts[this.count] = "";
      return this.count++;
   }

   /**
    * Creates a type 9 selectable list starting with no selection and no hover, both marked by -1.
    */
   public int addListBox(int x, int y, int width, int height, int font, int capacity, boolean inverted) {
      this.types[this.count] = 9;
      this.visible[this.count] = true;
      this.activated[this.count] = false;
      this.fontIndex[this.count] = font;
      this.inverted[this.count] = inverted;
      this.xs[this.count] = x;
      this.ys[this.count] = y;
      this.widths[this.count] = width;
      this.heights[this.count] = height;
      this.maxLines[this.count] = capacity;
      this.lines[this.count] = new String[capacity];
      this.lineCounts[this.count] = 0;
      this.scrollOffsets[this.count] = 0;
      this.selectedIndex[this.count] = -1;
      this.hoverIndex[this.count] = -1;
      return this.count++;
   }

   /**
    * Creates an invisible-when-drawn type 10 hit box centered on the given point; only handleMouse
    * reacts to it, activating it on a click inside.
    */
   public int addHitBox(int x, int y, int width, int height) {
      this.types[this.count] = 10;
      this.visible[this.count] = true;
      this.activated[this.count] = false;
      this.xs[this.count] = x - width / 2;
      this.ys[this.count] = y - height / 2;
      this.widths[this.count] = width;
      this.heights[this.count] = height;
      return this.count++;
   }

   /**
    * Only the count is reset; the old strings stay in the array but are no longer drawn, since
    * drawing stops at the line count.
    */
   public void clearLines(int index) {
      this.lineCounts[index] = 0;
   }

   public void resetScroll(int index) {
      this.scrollOffsets[index] = 0;
      this.hoverIndex[index] = -1;
   }

   public void setLine(int index, int line, String text) {
      this.lines[index][line] = text;
      if(line + 1 > this.lineCounts[index]) {
         this.lineCounts[index] = line + 1;
      }
   }

   public void appendLine(int index, String text, boolean scrollToEnd) {
      int line = this.lineCounts[index]++;
      if(line >= this.maxLines[index]) {
         // list is full: drop the oldest line
         --line;
         --this.lineCounts[index];

         for(int i = 0; i < line; ++i) {
            this.lines[index][i] = this.lines[index][i + 1];
         }
      }

      this.lines[index][line] = text;
      if(scrollToEnd) {
         // A value far past any real line count; drawScrollList clamps it on the next frame so the
         // list shows its last page.
         this.scrollOffsets[index] = 999999;
      }
   }

   public void setText(int index, String text) {
      this.texts[index] = text;
   }

   public String getText(int index) {
      // Elements that never had text, such as boxes and lists, return labels[1] instead of null.
      return this.texts[index] == null?labels[1]:this.texts[index];
   }

   public void show(int index) {
      this.visible[index] = true;
   }

   public void hide(int index) {
      this.visible[index] = false;
   }

   public void setFocus(int index) {
      this.focusedIndex = index;
   }

   public int getHoverIndex(int index) {
      return this.hoverIndex[index];
   }

   // decodes the XOR-obscured label strings
   static {
      String[] decoded = new String[3];
      char[] chars = "".toCharArray();
      int position = 0;

      while(position < chars.length) {
         int key;
         // The key repeats with a period of five positions along each string.
         switch(position % 5) {
         case 0:
            key = 50;
            break;
         case 1:
            key = 37;
            break;
         case 2:
            key = 24;
            break;
         case 3:
            key = 81;
            break;
         default:
            key = 65;
         }

         chars[position] = (char)(chars[position] ^ key);
         ++position;
      }

      decoded[0] = (new String(chars)).intern();
      chars = "".toCharArray();
      position = 0;

      while(position < chars.length) {
         int key;
         switch(position % 5) {
         case 0:
            key = 50;
            break;
         case 1:
            key = 37;
            break;
         case 2:
            key = 24;
            break;
         case 3:
            key = 81;
            break;
         default:
            key = 65;
         }

         chars[position] = (char)(chars[position] ^ key);
         ++position;
      }

      decoded[1] = (new String(chars)).intern();
      chars = "".toCharArray();
      position = 0;

      while(position < chars.length) {
         int key;
         switch(position % 5) {
         case 0:
            key = 50;
            break;
         case 1:
            key = 37;
            break;
         case 2:
            key = 24;
            break;
         case 3:
            key = 81;
            break;
         default:
            key = 65;
         }

         chars[position] = (char)(chars[position] ^ key);
         ++position;
      }

      decoded[2] = (new String(chars)).intern();
      // labels[0] is the separator in drawCenteredLines, labels[1] the fallback in getText, and
      // labels[2] the set of characters handleKey accepts.
      labels = decoded;
      // Setting ready enables the background tiles in drawWindow, and the base components equal
      // the reference values in scaledColor, so the palette is used unscaled unless they are
      // changed before a screen is created.
      ready = true;
      baseRed = 114;
      baseGreen = 114;
      baseBlue = 176;
   }
}
