import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Build tool (Java SE, not packed into the MIDlet): writes the data files that the MIDlet reads
 * from its jar root, from the readable sources in the data directory.
 *   fn0            fonts (Fonts, from fonts.txt)
 *   I, PACK<set>_0 language table and text packs (Texts, from texts/)
 *   s0, i<n>       sprite descriptions and images (Sprites, from sprites.txt)
 *   a0..a9         one-note Standard MIDI files
 *   <Name>.bin     game tables (Tables, from tables/)
 * Usage: DataGen <data dir> <out dir>
 */
public class DataGen {
    /** MIDI note of each track a0..a9. */
    static final int[] NOTES = {60, 62, 64, 72, 48, 55, 67, 60, 64, 67};

    public static void main(String[] args) throws IOException {
        Path data = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        char[] table = Fonts.charTable();
        Fonts.write(data.resolve("fonts.txt"), table, out);
        Texts.write(data.resolve("texts"), table, out);
        Sprites.write(data.resolve("sprites.txt"), out);
        Tables.write(data.resolve("tables"), out);
        for (int i = 0; i < NOTES.length; i++) {
            Files.write(out.resolve("a" + i), midi(NOTES[i]));
        }
    }

    /**
     * Format 0, one track, 96 ticks a quarter note: note on, a quarter note later note off, end
     * of track.
     */
    static byte[] midi(int note) {
        Bytes track = new Bytes();
        track.u8(0).u8(0x90).u8(note).u8(100);
        track.u8(96).u8(0x80).u8(note).u8(64);
        track.u8(0).u8(0xFF).u8(0x2F).u8(0);
        Bytes file = new Bytes();
        file.ascii("MThd").u32be(6).u16be(0).u16be(1).u16be(96);
        file.ascii("MTrk").u32be(track.size()).bytes(track.toByteArray());
        return file.toByteArray();
    }

    /** The container loadChunk reads: one u32 LE size per item, then the items back to back. */
    static void writeChunks(Path file, List<byte[]> items) throws IOException {
        Bytes b = new Bytes();
        for (byte[] item : items) {
            b.u32le(item.length);
        }
        for (byte[] item : items) {
            b.bytes(item);
        }
        Files.write(file, b.toByteArray());
    }

    /**
     * A SpriteRenderer item in palette format (0x20): one palette per frame, then the size and
     * one palette index per pixel.
     */
    static byte[] paletteImage(int[][] palettes, int width, int height, byte[] pixels) {
        Bytes b = new Bytes();
        b.u8(0x20 | palettes.length).u8(palettes[0].length & 0xFF);
        for (int[] palette : palettes) {
            for (int argb : palette) {
                b.u32le(argb);
            }
        }
        b.u16le(width).u16le(height).bytes(pixels);
        return b.toByteArray();
    }

    /** The lines of a readable source, without blank lines and lines starting with '#'. */
    static List<String> lines(Path file) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        return lines;
    }

    static int fit(int value, int min, int max, String what) {
        if (value < min || value > max) {
            throw new IllegalArgumentException(what + " = " + value + " is outside " + min + ".." + max);
        }
        return value;
    }

    static final class Bytes extends ByteArrayOutputStream {
        Bytes u8(int v) {
            write(v);
            return this;
        }

        Bytes u16le(int v) {
            return u8(v).u8(v >> 8);
        }

        Bytes u16be(int v) {
            return u8(v >> 8).u8(v);
        }

        Bytes u32le(int v) {
            return u16le(v).u16le(v >> 16);
        }

        Bytes u32be(int v) {
            return u16be(v >> 16).u16be(v);
        }

        Bytes bytes(byte[] data) {
            write(data, 0, data.length);
            return this;
        }

        Bytes ascii(String s) {
            return bytes(s.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
