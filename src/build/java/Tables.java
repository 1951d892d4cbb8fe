import java.io.IOException;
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

    static void write(Path in, Path out) throws IOException {
        for (String name : NAMES) {
            byte[] bin = build(in.resolve(name + ".txt"));
            Files.write(out.resolve(name + ".bin"), bin);
        }
    }

    static byte[] build(Path src) throws IOException {
        DataGen.Bytes buf = new DataGen.Bytes();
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
                buf.u8(0).u32be(tok.length - 1);
                for (int i = 1; i < tok.length; i++) buf.u32be(Integer.parseInt(tok[i]));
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

    static void flush(DataGen.Bytes buf, List<int[]> rows, int index, String where) {
        if (rows == null) return;
        buf.u8(2).u32be(rows.size());
        for (int[] row : rows) {
            buf.u8(DataGen.fit(row.length - index, -128, 127, where + ": length after index"));
            for (int v : row) buf.u8(DataGen.fit(v - index, -128, 127, where + ": value after index"));
        }
    }
}
