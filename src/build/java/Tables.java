import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

/**
 * Build tool (Java SE, not packed into the MIDlet): turns the readable game tables in
 * <data dir>/tables/<Name>.txt into the <Name>.bin files that GameScreen.loadData reads.
 *
 * Text format, one directive or row per line, '#' starts a comment:
 *   stats v0 v1 ... vn-1     the stats block at offset 0: one zero byte, s32 n, n x s32
 *   table OFFSET INDEX       a type-2 table starting at byte OFFSET (the gap before it is
 *                            zero-filled); INDEX is the loadData index, subtracted from every
 *                            stored length and value
 *   v v v ...                one row of the current table; a '|' token is skipped (it only
 *                            groups the values of a row for the reader)
 * All multi-byte numbers are big-endian. Every stored byte must fit a signed byte.
 */
public class Tables {
    static final String[] NAMES = {"Memory", "AnswerTheQuestion", "Arithmetic", "RockPaperScissors",
        "InvertedNumbers", "PredominantNumber", "RedMinusBlue", "ShapeConstruction", "RotatingShapes",
        "FollowThePencil"};

    public static void main(String[] args) throws IOException {
        Path in = Paths.get(args[0], "tables");
        Path out = Paths.get(args[1]);
        Files.createDirectories(out);
        for (String name : NAMES) {
            byte[] bin = build(in.resolve(name + ".txt"));
            Files.write(out.resolve(name + ".bin"), bin);
        }
    }

    static byte[] build(Path src) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        List<int[]> rows = null;
        int index = 0, lineNo = 0;
        for (String line : Files.readAllLines(src, StandardCharsets.UTF_8)) {
            lineNo++;
            int hash = line.indexOf('#');
            if (hash >= 0) line = line.substring(0, hash);
            String[] tok = line.trim().split("\\s+");
            if (tok[0].isEmpty()) continue;
            String where = src + ":" + lineNo;
            if (tok[0].equals("stats")) {
                if (buf.size() != 0) throw new IllegalStateException(where + ": stats must come first");
                buf.write(0);
                writeInt(buf, tok.length - 1);
                for (int i = 1; i < tok.length; i++) writeInt(buf, Integer.parseInt(tok[i]));
            } else if (tok[0].equals("table")) {
                flush(buf, rows, index, where);
                int offset = Integer.parseInt(tok[1]);
                index = Integer.parseInt(tok[2]);
                if (buf.size() > offset)
                    throw new IllegalStateException(where + ": data already reaches byte " + buf.size());
                while (buf.size() < offset) buf.write(0);
                rows = new ArrayList<>();
            } else {
                if (rows == null) throw new IllegalStateException(where + ": row outside a table");
                int[] row = new int[tok.length];
                int n = 0;
                for (String t : tok) if (!t.equals("|")) row[n++] = Integer.parseInt(t);
                rows.add(Arrays.copyOf(row, n));
            }
        }
        flush(buf, rows, index, src.toString());
        return buf.toByteArray();
    }

    static void flush(ByteArrayOutputStream buf, List<int[]> rows, int index, String where) {
        if (rows == null) return;
        buf.write(2);
        writeInt(buf, rows.size());
        for (int[] row : rows) {
            buf.write(toByte(row.length - index, where));
            for (int v : row) buf.write(toByte(v - index, where));
        }
    }

    static int toByte(int v, String where) {
        if (v < -128 || v > 127) throw new IllegalArgumentException(where + ": value out of range after index: " + v);
        return v & 0xFF;
    }

    static void writeInt(ByteArrayOutputStream buf, int v) {
        buf.write(v >>> 24); buf.write(v >>> 16); buf.write(v >>> 8); buf.write(v);
    }
}
