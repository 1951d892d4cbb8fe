import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes s0 (one SpriteData item per sprite, SpriteData.load) and i<n> (the image of sprite n,
 * SpriteRenderer.load) from sprites.txt. Each image is a placeholder of one plain colour; every
 * rectangle starts at its top left corner, so the image is as large as the largest rectangle.
 * Sprites not listed get an empty s0 item and no image.
 */
final class Sprites {
    static final int COUNT = 49;
    /**
     * Every table in its wide form: s16 rectangles, layer sizes, offsets and part positions, u16
     * counts and group entries, part transforms and group flags present. Bit 0x10 is unused.
     */
    static final int FLAGS = 0xFFEF;

    static final class Layer {
        int width, height, x, y;
        List<int[]> parts = new ArrayList<>();
    }

    static final class Sprite {
        int colour;
        List<int[]> rects = new ArrayList<>();
        TreeMap<Integer, Layer> layers = new TreeMap<>();
        TreeMap<Integer, int[]> anchors = new TreeMap<>();
        List<int[]> groups = new ArrayList<>();
    }

    static void write(Path source, Path out) throws IOException {
        Sprite[] sprites = parse(source);
        List<byte[]> items = new ArrayList<>();
        for (int n = 0; n < COUNT; n++) {
            if (sprites[n] == null) {
                items.add(new byte[0]);
                Files.deleteIfExists(out.resolve("i" + n));
                continue;
            }
            Sprite s = sprites[n];
            items.add(describe(s, "sprite " + n));
            int width = 1;
            int height = 1;
            for (int[] r : s.rects) {
                width = Math.max(width, r[0]);
                height = Math.max(height, r[1]);
            }
            List<byte[]> image = new ArrayList<>();
            image.add(DataGen.paletteImage(new int[][] {{s.colour}}, width, height, new byte[width * height]));
            DataGen.writeChunks(out.resolve("i" + n), image);
        }
        DataGen.writeChunks(out.resolve("s0"), items);
    }

    /**
     * sprites.txt lines ('#' starts a comment):
     *   sprite N COLOUR                 starts sprite N; COLOUR is RRGGBB or AARRGGBB
     *   rect I[-J] W H                  rectangles I..J
     *   anchor I[-J] X Y                the point of layers I..J that drawFrame puts at its x, y
     *   layer I W H R X Y [R X Y ...]   layer I made of rectangles R at X, Y (default: rectangle I)
     *   group G TICKS L ...             group G: layers L, with TICKS stored for each entry
     */
    static Sprite[] parse(Path source) throws IOException {
        Sprite[] sprites = new Sprite[COUNT];
        Sprite s = null;
        for (String line : Files.readAllLines(source)) {
            String[] w = line.replaceAll("#.*", "").trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            if (w[0].equals("sprite")) {
                s = sprites[Integer.parseInt(w[1])] = new Sprite();
                s.colour = (int) Long.parseLong(w[2], 16) | (w[2].length() == 6 ? 0xFF000000 : 0);
                continue;
            }
            String[] range = w[1].split("-");
            int first = Integer.parseInt(range[0]);
            int last = Integer.parseInt(range[range.length - 1]);
            int[] v = new int[w.length - 2];
            for (int i = 0; i < v.length; i++) {
                v[i] = Integer.parseInt(w[i + 2]);
            }
            switch (w[0]) {
                case "rect":
                    for (int i = first; i <= last; i++) {
                        while (s.rects.size() <= i) {
                            s.rects.add(null);
                        }
                        s.rects.set(i, v);
                    }
                    break;
                case "anchor":
                    for (int i = first; i <= last; i++) {
                        s.anchors.put(i, v);
                    }
                    break;
                case "layer": {
                    Layer layer = new Layer();
                    layer.width = v[0];
                    layer.height = v[1];
                    for (int i = 2; i + 2 < v.length; i += 3) {
                        layer.parts.add(new int[] {v[i], v[i + 1], v[i + 2]});
                    }
                    s.layers.put(first, layer);
                    break;
                }
                case "group":
                    if (first != s.groups.size()) {
                        throw new IllegalArgumentException("groups must be listed in order: " + line);
                    }
                    s.groups.add(v);
                    break;
                default:
                    throw new IllegalArgumentException("sprites.txt: " + line);
            }
        }
        return sprites;
    }

    /** The SpriteData item, its tables in the order SpriteData.load reads them. */
    static byte[] describe(Sprite s, String name) {
        int count = s.rects.size();
        int layerCount = Math.max(count, s.layers.isEmpty() ? 0 : s.layers.lastKey() + 1);
        Layer[] layers = new Layer[layerCount];
        for (int i = 0; i < layerCount; i++) {
            if (s.rects.size() > i && s.rects.get(i) == null) {
                throw new IllegalArgumentException(name + ": rectangle " + i + " missing");
            }
            layers[i] = s.layers.get(i);
            if (layers[i] == null) {
                if (i >= count) {
                    throw new IllegalArgumentException(name + ": layer " + i + " has no rectangle");
                }
                layers[i] = new Layer();
                layers[i].width = s.rects.get(i)[0];
                layers[i].height = s.rects.get(i)[1];
                layers[i].parts.add(new int[] {i, 0, 0});
            }
            int[] anchor = s.anchors.getOrDefault(i, new int[2]);
            layers[i].x = anchor[0];
            layers[i].y = anchor[1];
            for (int[] part : layers[i].parts) {
                DataGen.fit(part[0], 0, count - 1, name + " layer " + i + " part");
            }
        }
        DataGen.Bytes b = new DataGen.Bytes();
        b.u16le(FLAGS).u16le(count);
        // rectangle x (0), y (0), width, height
        for (int k = 0; k < 4; k++) {
            for (int[] r : s.rects) {
                b.u16le(k < 2 ? 0 : r[k - 2]);
            }
        }
        b.u16le(layerCount);
        for (Layer l : layers) {
            b.u16le(l.width);
        }
        for (Layer l : layers) {
            b.u16le(l.height);
        }
        for (Layer l : layers) {
            b.u16le(l.x);
        }
        for (Layer l : layers) {
            b.u16le(l.y);
        }
        for (Layer l : layers) {
            b.u8(l.parts.size());
        }
        // per part: transform (0), rectangle, x, y
        for (int k = 0; k < 4; k++) {
            for (Layer l : layers) {
                for (int[] part : l.parts) {
                    if (k == 0) {
                        b.u8(0);
                    } else {
                        b.u16le(part[k - 1]);
                    }
                }
            }
        }
        b.u8(s.groups.size());
        for (int[] group : s.groups) {
            b.u8(group.length - 1);
        }
        for (int[] group : s.groups) {
            for (int i = 1; i < group.length; i++) {
                b.u16le(DataGen.fit(group[i], 0, layerCount - 1, name + " group entry"));
            }
        }
        for (int[] group : s.groups) {
            for (int i = 1; i < group.length; i++) {
                b.u8(group[0]);
            }
        }
        // every entry's group x and y (s16 each) and flags (s8) are 0
        for (int[] group : s.groups) {
            b.bytes(new byte[5 * (group.length - 1)]);
        }
        b.u8(0); // no remap rows: drawSprite draws rectangle i for slot i
        return b.toByteArray();
    }
}
