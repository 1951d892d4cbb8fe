import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Writes fn0: item 0 the character table, then for fonts 0..3 a metrics item and a glyph sheet
 * (GameMidlet.loadCharTable, loadFont, drawGlyph). Glyphs are rendered with java.awt from the
 * TrueType files named in fonts.txt.
 */
final class Fonts {
    /** Grey levels of the anti-aliased glyphs; palette index 0 is transparent. */
    static final int LEVELS = 8;
    static final int SHEET_WIDTH = 256;

    /**
     * Code c holds the character that byte c stands for in Windows-1252 (Latin-1 plus the
     * punctuation at 0x80..0x9F), so GameMidlet.drawChar's raw bytes hit the same letters. Space
     * must be code 0 (buildLines breaks only there) and 254/255 are the newline and composite
     * markers, so code 1 is the no-break space, codes 2 and 3 take 0xFE and 0xFF, and unused
     * codes hold U+0000.
     */
    static char[] charTable() {
        char[] table = new char[254];
        Charset cp1252 = Charset.forName("windows-1252");
        for (int code = 0x20; code < table.length; code++) {
            char c = new String(new byte[] {(byte) code}, cp1252).charAt(0);
            table[code] = c == '\uFFFD' || c == 0x7F ? 0 : c;
        }
        table[0] = ' ';
        table[1] = '\u00A0';
        table[2] = '\u00FE';
        table[3] = '\u00FF';
        return table;
    }

    /**
     * fonts.txt lines: "dir PATH" (where the font files are), "colours RGB..." (one per
     * glyph-sheet frame, as chosen by GameMidlet.setFontFrame), "font N FILE PIXELSIZE".
     */
    static void write(Path config, char[] table, Path out) throws IOException {
        Path dir = null;
        int[] colours = null;
        List<byte[]> items = new ArrayList<>();
        DataGen.Bytes chars = new DataGen.Bytes().u16be(table.length);
        for (char c : table) {
            chars.u16be(c);
        }
        items.add(chars.toByteArray());
        for (String line : DataGen.lines(config)) {
            String[] w = line.trim().split("\\s+");
            switch (w[0]) {
                case "dir":
                    dir = Paths.get(w[1]);
                    break;
                case "colours":
                    colours = new int[w.length - 1];
                    for (int i = 1; i < w.length; i++) {
                        colours[i - 1] = Integer.parseInt(w[i], 16);
                    }
                    break;
                case "font":
                    if (Integer.parseInt(w[1]) != items.size() / 2) {
                        throw new IllegalArgumentException("fonts must be listed in order: " + line);
                    }
                    Path file = dir.resolve(w[2]);
                    if (!Files.exists(file)) {
                        throw new IOException(file + " missing (Debian package fonts-dejavu-core)");
                    }
                    Font font;
                    try {
                        font = Font.createFont(Font.TRUETYPE_FONT, file.toFile()).deriveFont(Float.parseFloat(w[3]));
                    } catch (FontFormatException e) {
                        throw new IOException(file + ": " + e.getMessage());
                    }
                    render(font, table, colours, items);
                    break;
                default:
                    throw new IllegalArgumentException("fonts.txt: " + line);
            }
        }
        if (items.size() != 9) {
            throw new IllegalArgumentException("fonts.txt must list fonts 0..3");
        }
        DataGen.writeChunks(out.resolve("fn0"), items);
    }

    /**
     * Adds the metrics item (s8 height, s8 ascent, s8 space width, u16 BE glyph count, 6 bytes a
     * glyph: code, width, height, sheet x, sheet y, baseline drop) and the glyph sheet. A glyph is
     * drawn at the pen x and advances by its width plus GameMidlet.letterSpacing (1), so its box
     * is its advance less one, widened where the ink reaches further.
     */
    static void render(Font font, char[] table, int[] colours, List<byte[]> items) {
        int size = font.getSize();
        int pad = size;
        BufferedImage cell = new BufferedImage(4 * size, 3 * size, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D g = cell.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        FontMetrics fm = g.getFontMetrics();
        LineMetrics lm = font.getLineMetrics("Ag", g.getFontRenderContext());
        int ascent = Math.round(lm.getAscent());
        int height = ascent + Math.round(lm.getDescent());
        int baseline = pad + ascent;

        byte[] sheet = new byte[SHEET_WIDTH * 256];
        DataGen.Bytes glyphs = new DataGen.Bytes();
        int count = 0;
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int code = 2; code < table.length; code++) {
            char c = table[code];
            if (c == 0 || !font.canDisplay(c)) {
                continue;
            }
            g.setColor(java.awt.Color.BLACK);
            g.fillRect(0, 0, cell.getWidth(), cell.getHeight());
            g.setColor(java.awt.Color.WHITE);
            g.drawString(String.valueOf(c), pad, baseline);
            int x0 = cell.getWidth();
            int x1 = -1;
            int y0 = cell.getHeight();
            int y1 = -1;
            for (int py = 0; py < cell.getHeight(); py++) {
                for (int px = 0; px < cell.getWidth(); px++) {
                    if (level(cell, px, py) > 0) {
                        x0 = Math.min(x0, px);
                        x1 = Math.max(x1, px);
                        y0 = Math.min(y0, py);
                        y1 = Math.max(y1, py);
                    }
                }
            }
            int left = Math.min(pad, x0);
            int w = Math.max(fm.charWidth(c) - 1, x1 - left + 1);
            int h = x1 < 0 ? 0 : y1 - y0 + 1;
            if (h > 0) {
                if (x + w > SHEET_WIDTH) {
                    x = 0;
                    y += rowHeight + 1;
                    rowHeight = 0;
                }
                DataGen.fit(y, 0, 255 - h, "glyph sheet row of " + font.getFontName());
                for (int py = 0; py < h; py++) {
                    for (int px = 0; px < w; px++) {
                        sheet[(y + py) * SHEET_WIDTH + x + px] = (byte) level(cell, left + px, y0 + py);
                    }
                }
            }
            glyphs.u8(code).u8(DataGen.fit(w, 0, 127, "glyph width")).u8(h).u8(x).u8(y).u8(h > 0 ? baseline - y0 : 0);
            count++;
            if (h > 0) {
                x += w + 1;
                rowHeight = Math.max(rowHeight, h);
            }
        }
        g.dispose();
        int spaceWidth = Math.max(2, fm.charWidth(' ') - 1);
        items.add(new DataGen.Bytes().u8(height).u8(ascent).u8(spaceWidth).u16be(count).bytes(glyphs.toByteArray()).toByteArray());

        int sheetHeight = y + rowHeight;
        int[][] palettes = new int[colours.length][LEVELS];
        for (int f = 0; f < colours.length; f++) {
            for (int i = 1; i < LEVELS; i++) {
                palettes[f][i] = (i * 255 / (LEVELS - 1)) << 24 | colours[f];
            }
        }
        byte[] pixels = new byte[SHEET_WIDTH * sheetHeight];
        System.arraycopy(sheet, 0, pixels, 0, pixels.length);
        items.add(DataGen.paletteImage(palettes, SHEET_WIDTH, sheetHeight, pixels));
        System.out.println("fn0: " + font.getFontName() + " " + font.getSize() + "px, line height " + height
                + ", ascent " + ascent + ", " + count + " glyphs, sheet " + SHEET_WIDTH + "x" + sheetHeight);
    }

    private static int level(BufferedImage cell, int x, int y) {
        return ((cell.getRaster().getSample(x, y, 0) * (LEVELS - 1)) + 127) / 255;
    }
}
