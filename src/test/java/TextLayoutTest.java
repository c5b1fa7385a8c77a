import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextLayoutTest {

    private static Font font;

    @BeforeClass
    public static void startEmulator() {
        TestGame.start();
        font = Font.getFont(64, 0, 8);
    }

    /** Records each string drawn with its colour, a line break wherever y changes. */
    static class Runs extends TestGame.Screen {
        int lastY = Integer.MIN_VALUE;

        public void drawString(String s, int x, int y, int anchor) {
            if (lastY != Integer.MIN_VALUE && y != lastY) {
                text.append('|');
            }
            lastY = y;
            text.append(Integer.toHexString(g.getColor())).append(':').append(s).append(' ');
            g.drawString(s, x, y, anchor);
        }
    }

    private static String page(TextLayout layout, int page) {
        Runs runs = new Runs();
        layout.drawLines(runs, 0, 0, 20, page, true);
        return runs.text.toString();
    }

    private static TextLayout layout(int width, String text) {
        TextLayout layout = new TextLayout();
        layout.setFont(font);
        layout.setColorArgs(new int[] {0xffff00, 0xff0000});
        layout.setSize(width, 200);
        layout.setText(text);
        return layout;
    }

    @Test
    public void wrapsColoursArgumentsBreaksAndPages() {
        TextLayout layout = new TextLayout();
        layout.setFont(font);
        layout.setColorArgs(new int[] {0xffff00, 0xff0000});
        layout.setTextArgs(new String[] {"Bob"});
        layout.setSize(200, 200);
        layout.setText("Hi %k0%, %c0%gold%c% coins%n%next line%p%page two");
        assertEquals("ffffff:Hi Bob,  ffff00:gold ffffff: coins |ffffff:next line ", page(layout, 0));
        assertEquals("ffffff:page two ", page(layout, 1));
        assertEquals(3 * (font.getHeight() + 2) - 2, layout.getContentHeight());

        // A page holds as many lines as its height takes; the text wraps to the width.
        TextLayout narrow = layout(font.stringWidth("一二三") + 5, "一二三四五六七");
        narrow.setSize(narrow.width, font.getHeight() * 2 + 2);
        assertEquals("ffffff:一二三 |ffffff:四五六 ", page(narrow, 0));
        assertEquals("ffffff:七 ", page(narrow, 1));

        // A newline at the very start is an empty first line, also when a page break follows.
        TextLayout leading = layout(200, "%n%a%p%b");
        assertEquals("ffffff:a ", page(leading, 0));
        assertEquals("ffffff:b ", page(leading, 1));
        assertEquals(3 * (font.getHeight() + 2) - 2, leading.getContentHeight());
        // Two colour changes before a line's start both take effect there.
        assertEquals("ffff00:Title |ff0000:Body ", page(layout(200, "%c0%Title%c%%c1%%n%Body"), 0));
        // A marker's closing '%' before a word starting with k or c does not hide the next tag.
        assertEquals("Stats%n%kills: 12", TextLayout.format("Stats%n%kills: %k0%", new String[] {"12"}));
        assertEquals("ffffff:Bonus! |ffffff:collect  ffff00:50 ffffff: coins ",
                page(layout(200, "Bonus!%n%collect %c0%50%c% coins"), 0));
    }

    // Calls drawLines in typewriter mode until it reports the page complete.
    private static String reveal(TextLayout layout) {
        StringBuffer shown = new StringBuffer();
        boolean done = false;
        while (!done) {
            Runs runs = new Runs();
            done = layout.drawLines(runs, 0, 0, 20, 0, false);
            shown.append(runs.text).append('/');
        }
        return shown.toString();
    }

    @Test
    public void revealsOneCharacterPerCall() {
        assertEquals("ffffff: /ffffff:a /ffffff:ab /ffffff:ab ff0000:c /ffffff:ab ff0000:c /", reveal(layout(200, "ab%c1%c")));
        // The reveal goes on past a newline marker into the next line.
        assertEquals("ffffff: /ffffff:a /ffffff:ab /ffffff:ab |ffffff: /ffffff:ab |ffffff: /ffffff:ab |ffffff: /"
                + "ffffff:ab |ffffff:c /ffffff:ab |ffffff:cd /ffffff:ab |ffffff:cd /", reveal(layout(200, "ab%n%cd")));
    }

    @Test
    public void breaksKeepWordsNumbersAndPunctuationTogether() {
        assertEquals("ffffff:aaaa  |ffffff:bbbb ", page(layout(font.stringWidth("aaaa bb") + 4, "aaaa bbbb"), 0));
        assertEquals("ffffff:aaaa  |ffffff:1234 ", page(layout(font.stringWidth("aaaa 12") + 4, "aaaa 1234"), 0));
        // A line exactly as wide as the room is not wrapped.
        assertEquals("ffffff:Hello world ", page(layout(font.stringWidth("Hello world") + 4, "Hello world"), 0));
        // A capitalised word backs off as a whole, inside it and before its closing punctuation.
        assertEquals("ffffff:aaaa  |ffffff:Hello  |ffffff:there ", page(layout(font.stringWidth("aaaa Hel") + 4, "aaaa Hello there"), 0));
        assertEquals("ffffff:aaaa  |ffffff:OK.  |ffffff:there ", page(layout(font.stringWidth("aaaa OK") + 6, "aaaa OK. there"), 0));
        // A word longer than the line is cut at the width.
        assertEquals("ffffff:aaaa |ffffff:aaaa |ffffff:aa ", page(layout(font.stringWidth("aaaa") + 4, "aaaaaaaaaa"), 0));
        // Closing punctuation takes the character before it to the next line; opening punctuation
        // does not end a line.
        assertEquals("ffffff:一二三 |ffffff:四，五六 ", page(layout(font.stringWidth("一二三四") + 4, "一二三四，五六"), 0));
        assertEquals("ffffff:aa |ffffff:(b ", page(layout(font.stringWidth("aa(") + 5, "aa(b"), 0));
    }
}
