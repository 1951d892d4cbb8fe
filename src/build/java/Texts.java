import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Writes the language table I (GameMidlet.loadLanguages) from texts/languages.txt and one text pack
 * PACK<set>_0 (GameMidlet.loadPack) per directory texts/<set>/, merging all its *.txt files.
 * Every line is "id<TAB>text"; "\n" in a text stands for a line break.
 */
final class Texts {
    /** Pack 0 holds every text id, 0..COUNT-1. */
    static final int COUNT = 230;
    /** GameMidlet.encodeText's code for '\n'. */
    static final int NEWLINE = 254;

    static void write(Path dir, char[] table, Path out) throws IOException {
        TreeMap<Integer, String> languages = read(dir.resolve("languages.txt"), 127);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeByte(languages.size());
        data.writeByte(languages.isEmpty() ? 0 : languages.lastKey());
        for (Map.Entry<Integer, String> language : languages.entrySet()) {
            encode(language.getValue(), table, "languages.txt");
            data.writeByte(language.getKey());
            data.writeUTF(language.getValue());
            Path set = dir.resolve(String.valueOf(language.getKey()));
            if (!Files.isDirectory(set)) {
                throw new IOException("no texts for language " + language.getKey() + ": " + set);
            }
            Files.write(out.resolve("PACK" + language.getKey() + "_0"), pack(set, table));
        }
        Files.write(out.resolve("I"), bytes.toByteArray());
    }

    /** s16 BE first id (0), s16 BE count, then per id an s16 BE length and the encoded bytes. */
    static byte[] pack(Path set, char[] table) throws IOException {
        Map<Integer, String> texts = new TreeMap<>();
        List<Path> files;
        try (Stream<Path> list = Files.list(set)) {
            files = list.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        for (Path file : files) {
            for (Map.Entry<Integer, String> text : read(file, COUNT - 1).entrySet()) {
                if (texts.put(text.getKey(), text.getValue()) != null) {
                    throw new IllegalArgumentException(set + ": text " + text.getKey() + " given twice");
                }
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(0);
        data.writeShort(COUNT);
        for (int id = 0; id < COUNT; id++) {
            byte[] text = encode(texts.getOrDefault(id, ""), table, set + " text " + id);
            data.writeShort(text.length);
            data.write(text);
        }
        System.out.println("PACK" + set.getFileName() + "_0: " + texts.size() + " of " + COUNT + " texts from " + files.size() + " files");
        return bytes.toByteArray();
    }

    /** The same codes as GameMidlet.encodeText: a character's index in the table, '\n' 254. */
    static byte[] encode(String text, char[] table, String where) {
        byte[] codes = new byte[text.length()];
        for (int i = 0; i < codes.length; i++) {
            char c = text.charAt(i);
            int code = c == '\n' ? NEWLINE : new String(table).indexOf(c);
            if (code < 0 || c == 0) {
                throw new IllegalArgumentException(where + ": character U+" + Integer.toHexString(c | 0x10000).substring(1)
                        + " '" + c + "' is not in the font's character table");
            }
            codes[i] = (byte) code;
        }
        return codes;
    }

    /** Reads "id<TAB>text" lines; ids run from 0 to maxId. */
    static TreeMap<Integer, String> read(Path file, int maxId) throws IOException {
        TreeMap<Integer, String> map = new TreeMap<>();
        for (String line : DataGen.lines(file)) {
            int tab = line.indexOf('\t');
            if (tab < 0) {
                throw new IllegalArgumentException(file + ": no tab in \"" + line + "\"");
            }
            int id = DataGen.fit(Integer.parseInt(line.substring(0, tab).trim()), 0, maxId, file + ": id");
            if (map.put(id, line.substring(tab + 1).replace("\\n", "\n")) != null) {
                throw new IllegalArgumentException(file + ": id " + id + " given twice");
            }
        }
        return map;
    }
}
