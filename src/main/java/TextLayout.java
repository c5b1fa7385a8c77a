/*
 * Wraps a string into lines and pages that fit a pixel box, then draws them on a MIDP Graphics
 * with inline color changes and an optional one-character-per-call reveal. setText runs the
 * pipeline in a fixed order. First format substitutes "%kN%" arguments, then parseColorTags strips
 * "%c" tags into parallel color and offset arrays indexed against the stripped text, and then
 * layoutLines turns that text into line start/end pairs grouped into pages. setFont and setSize
 * rerun the layout when they change anything, and text arguments and colors must be set before
 * setText to take effect. drawLines only reads the layout and color arrays, but it reuses the
 * lineStart, lineEnd, drawX and runLength fields as scratch, as layoutLines also does.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLayout {
    /**
     * Both the starting capacity of the color arrays and the number of slots added each time they
     * fill up.
     */
    private final int bufferStep = 5;
    private final int minLines = 1;
    /**
     * Characters that layoutLines will not let begin a line, in ASCII and full-width forms; a
     * break in front of one is pulled back.
     */
    private final String closingPunctuation = ".,)]}:;'\"!?。，）：；’”！？";
    /**
     * Characters that layoutLines will not let end a line; they are pushed down to the next line
     * instead.
     */
    private final String openingPunctuation = "([{'\"（‘“";
    /**
     * Text after argument substitution with color tags removed; "%n%" and "%p%" markers stay in it
     * and are skipped by the line bounds rather than deleted.
     */
    private String text;
    private String segment;
    private int textLength;
    /**
     * Box size in pixels; assigning it directly skips updateLayout, so setSize is the way to
     * change it.
     */
    public int width;
    public int height;
    private Font font;
    /**
     * How many lines fit in height, with each line taking the font height plus a 2 px gap.
     */
    private int linesPerPage;
    /**
     * The box width minus a 2 px margin on each side.
     */
    private int maxLineWidth;
    private int pageIndex;
    private int lineCount;
    /**
     * pageStarts[p] is the index of the first line of page p, and the last entry equals lineCount,
     * so page p covers lines pageStarts[p] up to pageStarts[p + 1] and the page count is length -
     * 1.
     */
    private int[] pageStarts;
    /**
     * Two entries per line: [2i] is the start offset in text and [2i + 1] the exclusive end.
     */
    private int[] lineBounds;
    /**
     * Reveal cursor used when drawAll is false: an offset into text up to which the current run is
     * drawn.
     */
    private int highlightPos;
    /**
     * Page shown by the previous drawLines call; setText sets it to -2 so that even page -1 counts
     * as a change and resets the cursor.
     */
    private int lastPage;
    private String[] textArgs;
    private int[] colorArgs;
    /**
     * Number of entries in use in colorStack and colorOffsets; entry 0 is the default color at
     * offset 0, so this is at least 1 after parseColorTags.
     */
    private int colorDepth;
    private int colorIndex;
    /**
     * Parallel to colorOffsets: colorStack[i] is the color that applies from text offset
     * colorOffsets[i] on, with -1 meaning defaultColor; entries are only appended during parsing.
     */
    private int[] colorStack;
    private int[] colorOffsets;
    private int defaultColor;
    /**
     * Scratch state for the line being measured or drawn; layoutLines and drawLines both overwrite
     * these.
     */
    private int drawX;
    private int lineStart;
    private int lineEnd;
    private int runLength;

    /**
     * width and height start at 0, so this setSize call always reaches updateLayout, which only
     * computes metrics because text is still null.
     */
    public TextLayout() {
        this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.setSize(24, 22);
        // 16777215 is 0xFFFFFF, white.
        this.defaultColor = 16777215;
    }

    /**
     * After this, setText must run again before drawLines, which reads text and both layout
     * arrays.
     */
    public void clear() {
        this.text = null;
        this.pageStarts = null;
        this.lineBounds = null;
    }

    /**
     * Runs whenever the font or box size changes; with text set it rebuilds every line and page,
     * so earlier page indexes may now point to different lines.
     */
    private void updateLayout() {
        this.maxLineWidth = this.width - 4;
        // The +2 allows for the last line having no trailing gap; for example, height 22 and font
        // height 10 give 24 / 12 = 2 lines.
        this.linesPerPage = (this.height + 2) / (this.font.getHeight() + 2);
        if (this.text != null) {
            this.layoutLines();
        }

    }

    /**
     * The order matters: color offsets are taken from the substituted text, textLength must be the
     * stripped length before layoutLines uses it, and the reveal state is reset last.
     */
    public void setText(String value) {
        this.text = null;
        this.text = format(value, this.textArgs);
        this.parseColorTags();
        this.textLength = this.text.length();
        this.layoutLines();
        // -2 differs from every page argument drawLines accepts, including -1, so the next draw
        // resets highlightPos to the start of its first line.
        this.lastPage = -2;
        this.highlightPos = 0;
    }

    public void setDefaultColor(int color) {
        this.defaultColor = color;
    }

    /**
     * Only parseColorTags reads this, so new colors take effect at the next setText; with null,
     * "%c" tags are left in the text.
     */
    public void setColorArgs(int[] colors) {
        this.colorArgs = null;
        this.colorArgs = colors;
    }

    /**
     * Only format reads this during setText, so it must be set before that call.
     */
    public void setTextArgs(String[] args) {
        this.textArgs = null;
        this.textArgs = args;
    }

    // Replaces "%kN%" placeholders with args[N]
    public static String format(String text, String[] args) {
        // Returns the text unchanged when either argument is null. After a replacement the scan
        // resumes at the start of the inserted value, so an argument that itself contains "%kN%"
        // is expanded too. A "%k" with no later '%' ends the scan.
        if (text != null && args != null) {
            StringBuffer buffer = new StringBuffer(text);
            int tagStart = text.indexOf("%k");

            while (tagStart >= 0) {
                int tagEnd = text.indexOf("%", tagStart + 1);
                if (tagEnd >= 0) {
                    try {
                        // A non-numeric or out-of-range index leaves the tag in place. A
                        // non-numeric one resumes at its closing '%', which may open the next tag;
                        // an out-of-range one resumes past it. For example, "Hi %k0%" with
                        // {"Bob"} gives "Hi Bob".
                        int argIndex = Integer.parseInt(text.substring(tagStart + 2, tagEnd));
                        if (argIndex < args.length) {
                            buffer.delete(tagStart, tagEnd + 1);
                            buffer.insert(tagStart, args[argIndex]);
                            text = null;
                            // text is rebuilt from buffer after each replacement, so later indexOf
                            // calls and offsets match the edited string.
                            text = buffer.toString();
                        } else {
                            tagStart = tagEnd + 1;
                        }
                    } catch (NumberFormatException e) {
                        tagStart = tagEnd;
                    }

                    // Stops the scan when a skipped tag was the last thing in the string.
                    if (tagStart < text.length()) {
                        tagStart = text.indexOf("%k", tagStart);
                    } else {
                        tagStart = -1;
                    }
                } else {
                    tagStart = -1;
                }
            }

            return text;
        } else {
            return text;
        }
    }

    // Strips "%cN%" / "%c%" tags and records color changes with their text offsets
    private void parseColorTags() {
        // Resets the color list to one entry, the default color from offset 0, before scanning;
        // with no colorArgs the method stops there and "%c" tags stay in the text as literal
        // characters.
        StringBuffer buffer = new StringBuffer(this.text);
        this.colorDepth = 1;
        this.colorStack = new int[bufferStep];
        this.colorOffsets = new int[bufferStep];

        for (int i = 4; i >= 0; --i) {
            if (i == 0) {
                this.colorStack[i] = -1;
                this.colorOffsets[i] = 0;
            } else {
                this.colorStack[i] = -1;
                this.colorOffsets[i] = -1;
            }
        }

        this.colorIndex = 0;
        if (this.colorArgs == null) {
            return;
        }

        // Each tag's offset is its position in the already stripped text, so offsets index the
        // final text; for example, "a%c0%bc" becomes "abc" with colorArgs[0] starting at offset 1.
        int tagStart = this.text.indexOf("%c");

        while (tagStart >= 0) {
            int tagEnd = this.text.indexOf("%", tagStart + 1);
            if (tagEnd >= 0) {
                // "%c%", with nothing between the percent signs, switches back to defaultColor by
                // recording -1.
                if (tagEnd == tagStart + 2) {
                    this.pushColorTag(-1, tagStart);
                    // tagStart is not advanced here, because the text after the tag has shifted
                    // into its place and is searched next.
                    buffer.delete(tagStart, tagEnd + 1);
                    this.text = null;
                    this.text = buffer.toString();
                } else {
                    try {
                        int argIndex = Integer.parseInt(this.text.substring(tagStart + 2, tagEnd));
                        if (argIndex < this.colorArgs.length) {
                            this.pushColorTag(this.colorArgs[argIndex], tagStart);
                            buffer.delete(tagStart, tagEnd + 1);
                            this.text = null;
                            this.text = buffer.toString();
                        } else {
                            tagStart = tagEnd + 1;
                        }
                    } catch (NumberFormatException e) {
                        tagStart = tagEnd;
                    }
                }

                if (tagStart < this.text.length()) {
                    tagStart = this.text.indexOf("%c", tagStart);
                } else {
                    tagStart = -1;
                }
            } else {
                tagStart = -1;
            }
        }
    }

    /**
     * Appends a color change unless it repeats the color already in effect. When both arrays are
     * full they grow by bufferStep together, keeping their indexes aligned and filling new slots
     * with -1; the fifth change, at depth 5, grows them to 10.
     */
    private void pushColorTag(int color, int offset) {
        if (this.colorDepth <= 0 || this.colorStack[this.colorDepth - 1] != color) {
            if (this.colorDepth == this.colorStack.length) {
                int[] old = this.colorStack;
                this.colorStack = new int[old.length + bufferStep];

                int i;
                for (i = this.colorStack.length - 1; i >= 0; --i) {
                    if (i >= old.length) {
                        this.colorStack[i] = -1;
                    } else {
                        this.colorStack[i] = old[i];
                    }
                }

                old = this.colorOffsets;
                this.colorOffsets = new int[old.length + bufferStep];

                for (i = this.colorOffsets.length - 1; i >= 0; --i) {
                    if (i >= old.length) {
                        this.colorOffsets[i] = -1;
                    } else {
                        this.colorOffsets[i] = old[i];
                    }
                }
            }

            this.colorStack[this.colorDepth] = color;
            this.colorOffsets[this.colorDepth] = offset;
            ++this.colorDepth;
        }
    }

    // Splits the text into lines and pages; "%n%" forces a new line, "%p%" a new page
    private void layoutLines() {
        // text must be non-empty, since its first character seeds the width estimate.
        int breakPos = -1;
        int newlinePos = this.text.indexOf("%n%");
        int pageBreakPos = this.text.indexOf("%p%");
        char firstChar = this.text.charAt(0);
        // The first character's width gives only a starting guess of characters per line; every
        // line is then measured with stringWidth, and the guess is updated to the last line's
        // length.
        int charWidth = this.font.charWidth(firstChar);
        int charsPerLine = this.maxLineWidth / charWidth;
        this.pageStarts = null;
        this.lineBounds = null;
        // Both arrays are sized as upper bounds and cut to the real counts when layout ends.
        this.pageStarts = new int[this.textLength + 1];
        this.lineBounds = new int[this.textLength << 1];
        this.pageIndex = 0;
        this.lineCount = 0;
        this.pageStarts[this.pageIndex] = 0;
        this.lineBounds[this.lineCount] = 0;
        this.lineStart = 0;
        this.lineEnd = 0;
        boolean isPageBreak;
        // breakPos is whichever of the next "%n%" and "%p%" comes first, and isPageBreak tells
        // which kind it is; -1 means no marker remains.
        if (pageBreakPos >= 0 || newlinePos >= 0) {
            if (pageBreakPos < 0 || pageBreakPos > newlinePos && newlinePos >= 0) {
                breakPos = newlinePos;
                isPageBreak = false;
            } else {
                breakPos = pageBreakPos;
                isPageBreak = true;
            }
        } else {
            breakPos = -1;
            isPageBreak = false;
        }

        while (true) {
            // lineBounds is cut to 2 * lineCount entries, and a final page start equal to
            // lineCount closes the last page; text ending in "%p%" therefore leaves a last page
            // with no lines.
            if (this.lineEnd >= this.textLength) {
                int[] trimmed = new int[this.lineCount << 1];
                System.arraycopy(this.lineBounds, 0, trimmed, 0, trimmed.length);
                this.lineBounds = trimmed;
                this.pageStarts[++this.pageIndex] = this.lineCount;
                trimmed = new int[this.pageIndex + 1];
                System.arraycopy(this.pageStarts, 0, trimmed, 0, trimmed.length);
                this.pageStarts = trimmed;
                return;
            }

            // Starts from the guessed length, then shrinks one character at a time while the line
            // is too wide, or grows while the next character still fits; either way the new length
            // becomes the next guess.
            this.lineEnd = Math.min(this.lineStart + charsPerLine, this.textLength);
            int lineWidth = this.font.stringWidth(this.text.substring(this.lineStart, this.lineEnd));
            int savedEnd;
            if (lineWidth > this.maxLineWidth) {
                while (true) {
                    --this.lineEnd;
                    lineWidth = this.font.stringWidth(this.text.substring(this.lineStart, this.lineEnd));
                    if (lineWidth <= this.maxLineWidth) {
                        charsPerLine = this.lineEnd - this.lineStart;
                        break;
                    }
                }
            } else if (this.lineEnd < this.textLength && lineWidth < this.maxLineWidth) {
                lineWidth = this.font.stringWidth(this.text.substring(this.lineStart, this.lineEnd + 1));

                while (lineWidth <= this.maxLineWidth) {
                    ++this.lineEnd;
                    if (this.lineEnd == this.textLength) {
                        break;
                    }

                    lineWidth = this.font.stringWidth(this.text.substring(this.lineStart, this.lineEnd + 1));
                }

                charsPerLine = this.lineEnd - this.lineStart;
            }

            // A marker inside the candidate line cuts it there: the part before the marker is
            // recorded and lineStart jumps past the 3 marker characters, so "a%n%%n%b" gives the
            // lines "a", an empty line, and "b".
            if (breakPos > -1 && this.lineEnd >= breakPos) {
                this.lineEnd = breakPos;
                if (this.lineEnd == this.lineStart) {
                    lineWidth = 0;
                } else if (this.lineEnd > this.lineStart) {
                    lineWidth = this.font.stringWidth(this.text.substring(this.lineStart, this.lineEnd));
                }

                if (lineWidth <= this.maxLineWidth) {
                    this.lineBounds[this.lineCount << 1] = this.lineStart;
                    this.lineBounds[1 + (this.lineCount << 1)] = this.lineEnd;
                    this.lineStart = this.lineEnd + 3;
                    if (this.lineCount - this.pageStarts[this.pageIndex] >= this.linesPerPage) {
                        this.pageStarts[++this.pageIndex] = this.lineCount;
                    }

                    ++this.lineCount;
                    if (isPageBreak) {
                        // The line before "%p%" ends its page; the next line starts the new one.
                        this.pageStarts[++this.pageIndex] = this.lineCount;
                        // Only the marker just consumed is searched for again; the other one was
                        // already found further on, and its position still holds.
                        pageBreakPos = this.text.indexOf("%p%", this.lineStart);
                    } else {
                        newlinePos = this.text.indexOf("%n%", this.lineStart);
                    }

                    // Picks the nearer of the remaining markers again, as before the loop.
                    if (pageBreakPos >= 0 || newlinePos >= 0) {
                        if (pageBreakPos >= 0 && (pageBreakPos <= newlinePos || newlinePos <= 0)) {
                            breakPos = pageBreakPos;
                            isPageBreak = true;
                        } else {
                            breakPos = newlinePos;
                            isPageBreak = false;
                        }
                    } else {
                        breakPos = -1;
                        isPageBreak = false;
                    }
                }
            }

            // For an ordinary line, savedEnd keeps the measured end so the line can fall back to a
            // hard break if the adjustments below would leave it empty.
            if (this.lineEnd > this.lineStart && this.lineEnd <= this.textLength) {
                savedEnd = this.lineEnd;
                if (this.lineEnd < this.textLength) {
                    // Avoid starting the next line with closing punctuation or splitting a word/number
                    char nextChar;
                    // Moves the break back over closing punctuation and then to the start of an
                    // ASCII word or digit run, so in "say word." a break before "." sends "word."
                    // whole to the next line; case is folded first, so capitals count as letters.
                    for (nextChar = Character.toLowerCase(this.text.charAt(this.lineEnd)); this.lineEnd > this.lineStart && this.closingPunctuation.indexOf(nextChar) >= 0; nextChar = Character.toLowerCase(this.text.charAt(this.lineEnd))) {
                        --this.lineEnd;
                    }

                    char prevChar;
                    if (nextChar >= 'a' && nextChar <= 'z') {
                        if (this.lineEnd > this.lineStart) {
                            for (prevChar = Character.toLowerCase(this.text.charAt(this.lineEnd - 1)); prevChar >= 'a' && prevChar <= 'z'; prevChar = Character.toLowerCase(this.text.charAt(this.lineEnd - 1))) {
                                --this.lineEnd;
                                // A word or number that fills the whole line is split at the
                                // measured end instead.
                                if (this.lineEnd <= this.lineStart) {
                                    this.lineEnd = savedEnd;
                                    break;
                                }
                            }
                        } else {
                            this.lineEnd = savedEnd;
                        }
                    } else if (nextChar >= '0' && nextChar <= '9') {
                        if (this.lineEnd > this.lineStart) {
                            for (prevChar = this.text.charAt(this.lineEnd - 1); prevChar >= '0' && prevChar <= '9'; prevChar = this.text.charAt(this.lineEnd - 1)) {
                                --this.lineEnd;
                                if (this.lineEnd <= this.lineStart) {
                                    this.lineEnd = savedEnd;
                                    break;
                                }
                            }
                        } else {
                            this.lineEnd = savedEnd;
                        }
                    }
                }

                if (this.lineEnd > this.lineStart) {
                    // Avoid ending a line with opening punctuation
                    for (char lastChar = this.text.charAt(this.lineEnd - 1); this.lineEnd > this.lineStart && this.openingPunctuation.indexOf(lastChar) >= 0; lastChar = this.text.charAt(this.lineEnd - 1)) {
                        --this.lineEnd;
                        if (this.lineEnd <= this.lineStart) {
                            break;
                        }
                    }
                }

                // If every character was backed off, the measured end is restored; otherwise a
                // single leading space, not a run of spaces, is dropped from the line's start
                // while staying in text.
                if (this.lineEnd == this.lineStart) {
                    this.lineEnd = savedEnd;
                } else if (this.text.charAt(this.lineStart) == ' ' && this.lineStart < this.textLength - 1 && this.text.charAt(this.lineStart + 1) != ' ') {
                    ++this.lineStart;
                }

                this.lineBounds[this.lineCount << 1] = this.lineStart;
                this.lineBounds[1 + (this.lineCount << 1)] = this.lineEnd;
                this.lineStart = this.lineEnd;
                // Same page rule as for lines cut at a marker.
                if (this.lineCount - this.pageStarts[this.pageIndex] >= this.linesPerPage) {
                    this.pageStarts[++this.pageIndex] = this.lineCount;
                }

                ++this.lineCount;
            }
        }
    }

    /**
     * Compares by reference, so passing the same Font object again skips the relayout.
     */
    public void setFont(Font value) {
        if (this.font != value) {
            this.font = value;
            this.updateLayout();
        }
    }

    /**
     * Only an actual change reruns updateLayout.
     */
    public void setSize(int newWidth, int newHeight) {
        if (this.width != newWidth || this.height != newHeight) {
            this.width = newWidth;
            this.height = newHeight;
            this.updateLayout();
        }
    }

    public void draw(Graphics graphics, int x, int y) {
        this.drawLines(graphics, x, y, Graphics.TOP | Graphics.LEFT, -1, true);
    }

    // Draws the given page (or the visible clip area if page < 0); when drawAll is false,
    // text is revealed one character per call and false is returned until the page is complete
    public boolean drawLines(Graphics graphics, int x, int y, int anchor, int page, boolean drawAll) {
        // For a reveal, callers keep calling with the same page until true comes back; each call
        // repaints all earlier text and adds one character.
        boolean finished = true;
        graphics.setFont(this.font);
        int firstLine;
        int endLine;
        int offsetY;
        if (page >= 0) {
            firstLine = this.pageStarts[page];
            endLine = this.pageStarts[page + 1];
            // Centers the page's lines vertically as (height - block) >> 1, since shift binds
            // looser than minus; for example, height 40, font height 10 and two lines give a 22 px
            // block and an offset of 9.
            offsetY = this.height - ((endLine - firstLine) * (this.font.getHeight() + 2) - 2) >> 1;
        } else {
            firstLine = Math.max(0, (graphics.getClipY() - y + 2) / (this.font.getHeight() + 2));
            if (firstLine >= this.lineCount) {
                return finished;
            }

            endLine = Math.min(this.lineCount, (graphics.getClipY() + graphics.getClipHeight() - y + this.font.getHeight() + 1) / (this.font.getHeight() + 2));
            if (endLine < 0) {
                return finished;
            }
            offsetY = 0;
        }

        // Switching pages moves the reveal cursor to the start of the new page's first line.
        if (page != this.lastPage) {
            this.highlightPos = this.lineBounds[firstLine << 1];
            this.lastPage = page;
        }

        // Walks back from the last color change to the latest one at or before the first drawn
        // line's start; entry 0 at offset 0 stops the walk.
        this.colorIndex = this.colorDepth - 1;

        while (this.colorIndex >= 0 && this.colorOffsets[this.colorIndex] > this.lineBounds[firstLine << 1]) {
            --this.colorIndex;
        }

        int color;
        if (this.colorStack[this.colorIndex] != -1) {
            color = this.colorStack[this.colorIndex];
        } else {
            color = this.defaultColor;
        }

        graphics.setColor(color);

        for (int line = firstLine; line < endLine; line++) {
            this.lineStart = this.lineBounds[line << 1];
            this.lineEnd = this.lineBounds[(line << 1) + 1];
            if (this.lineStart < this.lineEnd) {
                // Right alignment keeps the 2 px margin; otherwise text is left-aligned at x + 2.
                if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
                    this.drawX = this.width - 2 - this.font.stringWidth(this.text.substring(this.lineStart, this.lineEnd));
                } else if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
                    // Centered text is offset by half the spare width; x is added at drawString.
                    this.drawX = this.width - this.font.stringWidth(this.text.substring(this.lineStart, this.lineEnd)) >> 1;
                } else {
                    this.drawX = 2;
                }

                // offset - 1 < lineStart means the change takes effect at or before this line's
                // start.
                while (this.colorIndex + 1 < this.colorDepth && this.colorOffsets[this.colorIndex + 1] - 1 < this.lineStart) {
                    ++this.colorIndex;
                }

                // runLength counts the characters up to the next color change inside this line, or
                // to the line's end if there is none.
                if (this.colorIndex + 1 < this.colorDepth && this.colorOffsets[this.colorIndex + 1] < this.lineEnd) {
                    this.runLength = this.colorOffsets[this.colorIndex + 1] - this.lineStart;
                } else {
                    this.runLength = this.lineEnd - this.lineStart;
                }

                while (true) {
                    // setColor is called only when the color differs from the one last set.
                    if (this.colorStack[this.colorIndex] != -1) {
                        if (color != this.colorStack[this.colorIndex]) {
                            color = this.colorStack[this.colorIndex];
                            graphics.setColor(color);
                        }
                    } else if (color != this.defaultColor) {
                        color = this.defaultColor;
                        graphics.setColor(color);
                    }

                    // When the cursor lies inside or at the end of this run, only text up to it is
                    // drawn, the cursor advances by one, and the call returns false at once. When
                    // the cursor is still behind lineStart, for instance over a skipped marker,
                    // the segment is empty, so those positions cost calls that draw nothing new.
                    if (!drawAll && this.highlightPos <= this.lineStart + this.runLength) {
                        this.segment = this.text.substring(this.lineStart, Math.max(this.lineStart, this.highlightPos));
                        ++this.highlightPos;
                        finished = false;
                    } else {
                        this.segment = this.text.substring(this.lineStart, this.lineStart + this.runLength);
                    }

                    // Page mode places lines relative to the page's first line; clip mode uses the
                    // absolute line index, so y scrolls the whole text.
                    if (page >= 0) {
                        graphics.drawString(this.segment, x + this.drawX, y + offsetY + (line - firstLine) * (this.font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    } else {
                        graphics.drawString(this.segment, x + this.drawX, y + line * (this.font.getHeight() + 2), Graphics.TOP | Graphics.LEFT);
                    }

                    if (!finished) {
                        return finished;
                    }

                    // The line is done once this run covers the rest of it; otherwise the next run
                    // is drawn right after this one's pixels.
                    if (this.lineEnd - this.lineStart - this.runLength <= 0) {
                        break;
                    }

                    this.drawX += this.font.stringWidth(this.segment);
                    // lineStart is reused as the cursor within the line, which leaves the stored
                    // lineBounds untouched.
                    this.lineStart += this.runLength;
                    if (this.colorIndex + 1 < this.colorDepth && this.colorOffsets[this.colorIndex + 1] - 1 < this.lineStart) {
                        ++this.colorIndex;
                    }

                    if (this.colorIndex + 1 < this.colorDepth && this.colorOffsets[this.colorIndex + 1] < this.lineEnd) {
                        this.runLength = this.colorOffsets[this.colorIndex + 1] - this.lineStart;
                        continue;
                    }

                    this.runLength = this.lineEnd - this.lineStart;
                }
            }
        }

        return finished;
    }

    /**
     * Height of all lines stacked with 2 px gaps and no gap after the last; 3 lines of font height
     * 10 give 34 px.
     */
    public int getContentHeight() {
        return this.lineCount * (this.font.getHeight() + 2) - 2;
    }
}
