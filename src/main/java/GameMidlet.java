/*
 * Runs a full-screen game canvas: it loads packed resources, draws bitmap-font text, plays MIDI
 * tracks, tracks key input and keeps progress in a record store. run() is the frame loop. It paces
 * frames to 65 ms, updates the keys, calls updateState for the current phase and screenId, clears
 * the per-frame key bits and repaints, while paint draws into a square back buffer. All of this
 * shares static state: the open chunk stream, the active font tables, the text packs, the player
 * and the stateFlags bits, where 1 means running, 2 paused, 4 allowed to auto-pause on hide, and 8
 * makes run wait for a pause. Order matters on start-up: initArrays runs before loadFont, every
 * loadFont before selectFont, and resetTables before any pack loads. Save slots map to record ids
 * one higher than the slot number.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameMidlet extends Canvas implements Runnable, PlayerListener {
    /**
     * Item ranges for the "fn" resources. loadChunk looks for the pair with bounds[i] <= index <
     * bounds[i + 1], so items 0..8 all come from file "fn0": item 0 is the character table, and
     * font n uses items 1 + 2n and 2 + 2n.
     */
    public static final int[] fnBounds = {0, 9};
    /**
     * All 49 sprite data items (0..48) sit in the single file "s0".
     */
    public static final int[] sBounds = {0, 49};
    /**
     * Each renderer item i has its own file "i<i>", because every range holds one index. The final
     * 49..49 range is empty, so no index ever selects it.
     */
    public static final int[] iBounds = {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40,41,42,43,44,45,46,47,48,49,49};
    public static String resourcePrefix;
    public static String currentResource;
    /**
     * Boundaries for the resource set chosen by setResourceSet. Consecutive entries enclose the
     * item indices stored in one chunk file.
     */
    public static int[] chunkBounds;
    /**
     * -1 means no chunk file is open for the current set, so the next loadChunk reopens one.
     */
    public static int currentChunk;
    public static int chunkLength;
    /**
     * Byte offset of each item inside the open chunk file, counted from the start of the file and
     * past the size header.
     */
    public static int[] chunkStarts;
    public static int[] chunkSizes;
    public static DataInputStream chunkStream;
    /**
     * Offset that chunkStream has been read up to. loadChunk compares it with an item's start to
     * decide whether to skip forward or reopen.
     */
    public static int streamPos;
    /**
     * Set once platformRequest has been issued. From then on paint draws nothing and run calls
     * quitApp.
     */
    public static boolean platformLaunched;
    private static boolean infoUrlValid;
    public static String pendingUrl;
    public static String infoUrl;
    /**
     * Maps an encoded byte to its character. encodeText searches it and decodeText indexes it.
     * Codes 254 (newline) and 255 (composite marker) are treated specially by the text routines.
     */
    private static char[] charTable;
    public static byte spaceWidth;
    public static int fontHeight;
    private static int glyphCount;
    private static int pairCount;
    /**
     * Glyph tables are indexed by encoded character code and sized to charTable.length, so any
     * code from encodeText indexes them directly.
     */
    private static byte[] glyphWidth;
    private static byte[] glyphHeight;
    private static byte[] glyphBaseY;
    private static byte[] glyphOffsetX;
    private static byte[] glyphOffsetY;
    /**
     * -1 marks a plain glyph. Any other value is the first of two consecutive entries in
     * pairGlyph, pairX and pairY that make up a combined glyph.
     */
    private static short[] pairIndex;
    private static byte[] pairGlyph;
    private static byte[] pairX;
    private static byte[] pairY;
    /**
     * Sprite sheet of the active font. drawGlyph clips to one glyph box and draws the sheet
     * shifted so that the glyph lands in it.
     */
    private static SpriteRenderer fontRenderer;
    private static int ascent;
    public static int letterSpacing;
    /**
     * Index of the font whose tables are active, or -1 before any font is loaded.
     */
    private static int loadedFont = -1;
    /**
     * Per-font copies (four fonts) of the table references. Switching fonts only swaps references
     * and reads nothing from resources.
     */
    private static byte[][][] savedLayers;
    private static byte[][][] savedTables;
    private static int[][] savedMeta;
    private static short[][] savedPairs;
    private static SpriteRenderer[] savedRenderers;
    /**
     * Source bytes of texts that contain 255 markers, indexed in parallel with compositeIds.
     * compositeCache holds their expanded form once built.
     */
    public static byte[][] compositeStrings;
    public static byte[][] compositeCache;
    private static short[] compositeIds;
    /**
     * Expanded component texts 0..60, built on demand by buildComponent and shared by every
     * composite that references them.
     */
    private static byte[][] componentCache;
    private static int compositeCount = 0;
    /**
     * Plain text bytes by text id (0..229). An entry is null when the text is a composite or its
     * pack is not loaded.
     */
    private static byte[][] packTexts;
    private static byte packSet;
    /**
     * Triples of (pack set loaded, first id, count) per pack slot. Only the triple at index 0
     * exists and is ever used.
     */
    private static short[] packSlots = new short[3];
    /**
     * Five cache entries whose element 0 is a text id. findSlot looks them up and freeSlot drops
     * them, evicting in round-robin order from nextSlot.
     */
    private static short[][] slotCache = new short[5][];
    private static byte nextSlot;
    /**
     * Encoded language names indexed by language id. languageIds lists the ids in file order.
     */
    public static byte[][] languageNames;
    public static int[] languageIds;
    public static boolean textLoaded;
    /**
     * Once true, every later readRecord and writeStream returns at once without touching the
     * record store.
     */
    public static boolean saveFailed = false;
    /**
     * 0 normal, 1 a write just failed, 2 the error screen is waiting for a key. paint draws the
     * error screen whenever this is non-zero.
     */
    public static byte saveState = 0;
    /**
     * Priority of each track, indexed by the track number's low nine bits. isBetter compares these
     * values.
     */
    private static int[] trackPriority;
    private static byte volumeLevel;
    private static boolean soundOn;
    private static boolean musicOn;
    private static boolean vibrateOn;
    private static boolean paused;
    private static boolean resuming;
    private static boolean switching;
    /**
     * Track id of the current player, or -1. Bit 0x8000 marks tracks gated by soundOn that may
     * loop; the others are gated by musicOn.
     */
    private static int currentTrack;
    public static Player player;
    private static InputStream trackStream;
    private static boolean looping;
    /**
     * Plays left for the current track. onPlayerEvent decrements it at each end of media, so a
     * negative start such as -1 keeps counting away from zero and the track keeps restarting.
     */
    public static int repeatCount;
    private static int pendingTrack;
    private static int pendingRepeats;
    /**
     * When 1, isKeyPressed and pickFlag use their second mask instead of the first.
     */
    public static int keyMode;
    /**
     * Bit i is set while a key code from keyCodes[i] is held down.
     */
    public static long heldKeys;
    /**
     * Bits of keys pressed since the last releaseAllKeys, which clears them at the end of every
     * frame. A press is therefore seen by exactly one update.
     */
    public static long pressedKeys;
    /**
     * Accumulates heldKeys whenever a new press arrives or 300 ms have passed, and is cleared at
     * the end of every frame.
     */
    public static long latchedKeys;
    private static long lastLatchTime;
    /**
     * Frames left during which updateKeys throws input away. When it reaches zero, all key state
     * is cleared.
     */
    private static int holdFrames;
    /**
     * Decimal value of the last eight digit keys typed, kept below codeModulus.
     */
    private static int codeBuffer;
    private static int codeModulus;
    private static boolean codeEnabled;
    /**
     * Bit i asks releaseAllKeys to force every code of keyCodes[i] released at the end of each
     * frame. Only rows 0..31 are checked.
     */
    private static long releaseMask;
    /**
     * Row index is the key's bit position in the key masks, and each row lists the device key
     * codes mapped to it. Rows 0..9 start with Canvas KEY_NUM0..KEY_NUM9 (48..57), so bits 1..512
     * are the digit keys.
     */
    public static final int[][] keyCodes;
    public static int cheatFlags;
    public static GameMidlet instance;
    public static Display display;
    /**
     * When true, run sleeps so that each frame takes at least 65 ms.
     */
    public static boolean limitFrameRate;
    private static long nowMillis;
    private static long lastFrameTime;
    private static long lastPaintTime;
    public static int stateFlags;
    /**
     * Square off-screen image with side max(screenWidth, screenHeight), created on the first paint
     * and copied whole to the screen each time.
     */
    private static Image backBuffer;
    private static Graphics backGraphics;
    public static Random random;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * A value of 1 makes paint skip all drawing and only copy the existing buffer.
     */
    private static byte paintState;
    public static brainexercise midlet;
    /**
     * Top-level state read by updateState: 0 loads resources, 202 runs the screen machine, 10 and
     * 11 drive the splash and title, 203 quits.
     */
    public static int phase;
    /**
     * Loaded sprites by resource item index (0..48). A null entry means the sprite is not loaded.
     */
    public static SpriteData[] sprites;
    public static int timer;
    /**
     * Current screen for updateScreen, drawScreen and switchState. switchState sets it before
     * doing the new screen's entry work.
     */
    public static int screenId;
    /**
     * Target screen that screen 46 switches to on its next update.
     */
    private int pendingScreen;
    /**
     * Set by allocData and by a saved language of -1. At the end of the intro it sends start-up to
     * the language screen 142.
     */
    public boolean newPlayer = false;
    /**
     * Milliseconds accumulated from frameDelta by timed screens. It is reset on each transition.
     */
    private int stateTimer;
    public long frameDelta;
    private boolean splashShown = false;
    private RotorSprite introRotor;
    private RotorSprite splashRotor;
    private RotorSprite titleRotor;
    public CalendarScreen playScreen;
    public byte language = 0;
    public byte savedLanguage = 0;
    public static GameScreen currentScreen;
    public Calendar calendar = Calendar.getInstance();
    /**
     * Current time taken once when the object is built. Day arithmetic and the saved hour are
     * measured from it, not from the live clock.
     */
    public long currentMillis = calendar.getTime().getTime();
    /**
     * Days from baseHour to now. The per-day tables have 366 entries, so switchState(2) shifts or
     * resets the data whenever this reaches 366.
     */
    public int dayIndex;
    public int dayOfMonth;
    public boolean menuPending = true;
    public boolean backToMainMenu = false;
    public boolean backToDailyMenu = false;
    /**
     * Hours since the epoch at day 0 of the stored calendar. baseMillis is the same instant in
     * milliseconds.
     */
    public int baseHour;
    public long baseMillis;
    /**
     * Hours-since-epoch value written by the last save of slot 0. loadSlot compares it with now to
     * detect a clock set backwards.
     */
    public int savedHour;
    /**
     * Ten score entries in which -128 marks "no score yet".
     */
    public byte[] bestScores;
    public byte[] categoryPointsA;
    public byte[] categoryPointsB;
    public byte[] categoryPointsC;
    public byte[] dayCosts;
    /**
     * Four flag bits per day, two days per byte: even days in the low nibble and odd days in the
     * high nibble. Bits 0..2 are counted by getDayStatus(1) and bit 3 is a separate flag.
     */
    public byte[] dayBits;
    /**
     * Three bytes per day for 366 days. -128 marks an empty entry.
     */
    public byte[] sessionScores;
    public int testIndex;
    public byte[] testGames;
    public boolean clockBack;
    public boolean resetData;
    private boolean returnPending = false;
    public MenuItem messageBox;
    /**
     * In-game screen (100, 120 or 122) that switchState(130) returns to after the pause menu.
     */
    public int resumeScreen = 0;
    public int highlightFont;
    public int textFont;
    public int introStep = 0;
    public MenuItem pauseMenu;
    public int fpsFrames = 0;
    public int fpsElapsed = 0;
    /**
     * Bytes of the record being read by loadSlot, with recordPos as the read cursor.
     */
    public static byte[] recordData;
    public static int recordPos;
    /**
     * Bytes being built by saveSlot, with saveBufferPos as the write cursor.
     */
    public static byte[] saveBuffer;
    public static int saveBufferPos;

    static {
        int[] trackIds = {32768, 32769, 32770, 3, 4, 5, 6, 7, 8, 9, 32778, -1};
        // Priority by track number: tracks 1, 7, 8 and 9 have priority 1 and the rest 0. Track
        // 32769 therefore outranks 32768 and 32770.
        trackPriority = new int[]{0, 1, 0, 0, 0, 0, 0, 1, 1, 1, 0};
        // Default volume for VolumeControl (0..100). loadHeader replaces it with a non-zero value
        // from "c.p".
        volumeLevel = 50;
        soundOn = true;
        musicOn = true;
        vibrateOn = false;
        paused = false;
        resuming = false;
        switching = false;
        currentTrack = -1;
        looping = false;
        pendingTrack = -1;
        heldKeys = 0L;
        pressedKeys = 0L;
        latchedKeys = 0L;
        lastLatchTime = 0L;
        holdFrames = 0;
        codeEnabled = true;
        keyCodes = new int[][]{{48, 109}, {49, 114}, {50, 116}, {51, 121}, {52, 102}, {53, 103}, {54, 104}, {55, 118},
                {56, 98}, {57, 110}, {35, 106}, {42, 117}, {-6}, {-7}, {-5, 10}, {-3}, {-4}, {-1}, {-2}, {8}, {97, 65},
                {98, 66, 56}, {99, 67}, {100, 68}, {101, 69}, {102, 70, 52}, {103, 71, 53}, {104, 72, 54}, {105, 73},
                {106, 74}, {107, 75, 45}, {108, 76}, {109, 77, 48}, {110, 78, 57}, {111, 79}, {112, 80}, {113, 81},
                {114, 82, 49}, {115, 83}, {116, 84, 50}, {117, 85}, {118, 86, 55}, {119, 87}, {120, 88}, {121, 89, 51},
                {122, 90}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}, {0}};
        limitFrameRate = true;
        lastFrameTime = 0L;
        lastPaintTime = 0L;
        // Starts in the running state so that run loops. Bit 4 is added only once loading is done.
        stateFlags = 1;
        backBuffer = null;
        backGraphics = null;
        // Placeholders until the constructor reads the real canvas size after switching to full
        // screen.
        screenWidth = 320;
        screenHeight = 240;
        paintState = 0;
        short[] cosTable = {1000, 999, 997, 994, 990, 984, 978, 970, 961, 951, 939, 927, 913, 898, 882, 866, 848, 829, 809,
                788, 766, 743, 719, 694, 669, 642, 615, 587, 559, 529, 500, 469, 438, 406, 374, 342, 309, 275, 241, 207,
                173, 139, 104, 69, 34, 0};
    }

    /**
     * A new set always resets currentChunk, so the next loadChunk reopens a file even when the
     * chunk number matches the previous set's. Any open stream stays open until loadChunk replaces
     * it or closeStream runs.
     */
    private static void setResourceSet(String prefix, int count, int[] bounds) {
        resourcePrefix = prefix;
        chunkBounds = bounds;
        currentChunk = -1;
    }

    /**
     * Drops the chunk tables and stream and forgets the current chunk. A null stream makes close
     * throw, and the empty catch absorbs that.
     */
    private static void closeStream() {
        chunkStarts = null;
        chunkSizes = null;
        try {
            chunkStream.close();
        } catch (Exception ignored) {
        }
        chunkStream = null;
        System.gc();
        currentChunk = -1;
    }

    /**
     * Returns one item of the current resource set. Each chunk file starts with one little-endian
     * int per item giving its size, and the items follow back to back. For sizes 10, 20 and 5 the
     * header is 12 bytes and the items start at 12, 22 and 42. Reads only move forward, so a later
     * item is reached by skipping and an earlier one by reopening the file. Any exception, such as
     * an index outside every range, prints a trace and yields null.
     */
    private static byte[] loadChunk(int index) {
        try {
            int chunk = -1;
            for (int i = 0; i < chunkBounds.length - 1; i++) {
                if (index >= chunkBounds[i] && index < chunkBounds[i + 1]) {
                    chunk = i;
                    break;
                }
            }
            if (currentChunk != chunk) {
                currentChunk = chunk;
                chunkLength = chunkBounds[chunk + 1] - chunkBounds[chunk];
                chunkStarts = new int[chunkLength];
                chunkSizes = new int[chunkLength];
                currentResource = new StringBuffer().append(resourcePrefix).append(currentChunk).toString();
                if (chunkStream != null) {
                    chunkStream.close();
                    chunkStream = null;
                }
                chunkStream = openResource(currentResource);
                // The size header has just been consumed, so the stream sits at the first item, 4
                // bytes per item in.
                streamPos = 4 * chunkLength;
                chunkStarts[0] = streamPos;
                for (int i = 0; i < chunkLength; i++) {
                    chunkSizes[i] = readIntLE(chunkStream);
                }
                for (int i = 1; i < chunkLength; i++) {
                    chunkStarts[i] = chunkStarts[i - 1] + chunkSizes[i - 1];
                }
            }
            int item = index - chunkBounds[currentChunk];
            // Forward skip: the bytes between the current position and the item are read into a
            // throwaway array.
            if (chunkStarts[item] > streamPos) {
                chunkStream.readFully(new byte[chunkStarts[item] - streamPos]);
            } else if (chunkStarts[item] < streamPos) {
                // DataInputStream cannot seek back, so an earlier item needs a fresh stream and a
                // skip from the beginning.
                chunkStream.close();
                chunkStream = openResource(currentResource);
                chunkStream.readFully(new byte[chunkStarts[item]]);
            }
            int size;
            byte[] result = new byte[size = chunkSizes[item]];
            chunkStream.readFully(result, 0, size);
            // Keeps streamPos in step so that the next call can skip forward from here.
            streamPos = chunkStarts[item] + size;
            return result;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public static short readByte(byte[] data, int index) {
        // Unsigned byte, 0..255.
        return (short) (data[index] & 0xFF);
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. The cast to short turns sums above 32767
     * negative.
     */
    public static short readShort(byte[] data, int index) {
        return (short) ((data[index] & 0xFF) + ((data[index + 1] & 0xFF) << 8));
    }

    /**
     * Big-endian unsigned: bytes 1, 2 give 258.
     */
    private static int readUShortBE(byte[] data, int index) {
        return (data[index + 1] & 0xFF) + ((data[index] & 0xFF) << 8) & 0xFFFF;
    }

    private static int readIntLE(InputStream stream) {
        try {
            // Little-endian. At end of stream read() returns -1, which the 0xFF mask turns into
            // byte 255; only an IOException yields 0.
            return (stream.read() & 0xFF) + (((stream.read() & 0xFF) << 8)) + (((stream.read() & 0xFF) << 16)) + (((stream.read() & 0xFF) << 24));
        } catch (IOException ex) {
            return 0;
        }
    }

    /**
     * Reads the "c.p" resource. Only its first byte is used, as the volume when non-zero; the next
     * four bytes are read and discarded. A missing or short file leaves the defaults.
     */
    private static void loadHeader() {
        stateFlags &= ~4;
        try {
            DataInputStream stream = openResource("c.p");
            byte value = stream.readByte();
            if (value != 0) {
                volumeLevel = value;
            }
            stream.readByte();
            stream.readByte();
            stream.readShort();
            stream.close();
        } catch (Throwable ex) {
        }
    }

    private static boolean isPlatformLaunched() {
        return platformLaunched;
    }

    /**
     * Issues the queued URL once per request. pendingUrl is cleared before the call, so a failing
     * request is not retried. After the 500 ms wait, platformLaunched makes paint stop drawing and
     * the next run pass quit the app.
     */
    private static void launchUrl() {
        if (pendingUrl != null) {
            String url = pendingUrl;
            pendingUrl = null;
            try {
                midlet.platformRequest(url);
                Thread.sleep(500L);
                platformLaunched = true;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the MIDlet-Info-URL property. A missing property gives null and the resulting
     * exception clears infoUrlValid, while an empty value leaves it unchanged.
     */
    private static void readInfoUrl() {
        try {
            infoUrl = midlet.getAppProperty("MIDlet-Info-URL");
            if (infoUrl.length() > 0) {
                infoUrlValid = true;
            }
        } catch (Exception ex) {
            infoUrlValid = false;
        }
    }

    /**
     * Only queues the URL. run's launchUrl performs the request at the end of the current frame.
     */
    private static void openPendingUrl() {
        if (infoUrlValid) {
            pendingUrl = infoUrl;
        }
    }

    /**
     * Loads the character table first because loadFont sizes every glyph table to
     * charTable.length. The saved-font arrays hold room for four fonts.
     */
    private static void initArrays() {
        loadCharTable();
        savedLayers = new byte[4][5][];
        savedTables = new byte[4][3][];
        savedMeta = new int[4][4];
        savedPairs = new short[4][];
        savedRenderers = new SpriteRenderer[4];
        loadedFont = -1;
    }

    /**
     * Loads font index from the fn items 1 + 2 * index (metrics) and 2 + 2 * index (sprite sheet),
     * so font 3 uses items 7 and 8. It makes the new font active, saves it and returns early when
     * the font is already saved. The header holds height, ascent and space width, then a
     * big-endian glyph count and, in the marked layout, a pair count.
     */
    private static void loadFont(int index) {
        if (savedRenderers[index] != null) {
            return;
        }
        setResourceSet("fn", 9, fnBounds);
        int header = 1 + (index << 1);
        byte[] data = loadChunk(header);
        int pos = 3;
        byte first = data[0];
        byte second = data[1];
        spaceWidth = data[2];
        int offset = 0;
        // a leading "FAC" marker means the header carries a table of combined glyphs
        if (first == 70 && second == 65 && spaceWidth == 67) {
            offset = 1;
            first = data[3];
            second = data[4];
            spaceWidth = data[5];
            pos = 6;
        }
        ascent = second;
        fontHeight = first;
        glyphCount = readUShortBE(data, pos);
        pos += 2;
        pairCount = 0;
        if (offset != 0) {
            // The pair count sits at fixed offset 8, which equals pos only in the marked layout:
            // the marker and metrics fill bytes 0..5 and the glyph count bytes 6..7.
            pairCount = readUShortBE(data, 8);
            pos += 2;
        }
        int length = charTable.length;
        glyphWidth = new byte[length];
        glyphHeight = new byte[length];
        glyphOffsetX = new byte[length];
        glyphOffsetY = new byte[length];
        glyphBaseY = new byte[length];
        pairIndex = new short[length];
        letterSpacing = 1;
        if (pairCount > 0) {
            pairGlyph = new byte[pairCount * 2];
            pairX = new byte[pairCount * 2];
            pairY = new byte[pairCount * 2];
        }
        savedLayers[index] = new byte[5][];
        savedTables[index] = new byte[3][];
        savedMeta[index] = new int[4];
        short pairSlot = 0;
        // Each plain glyph record is 6 bytes: code, width, height, sheet x, sheet y and distance
        // from the top to the baseline.
        for (int i = 0; i < glyphCount; i++) {
            int code = data[pos++] & 0xFF;
            glyphWidth[code] = data[pos++];
            glyphHeight[code] = data[pos++];
            glyphOffsetX[code] = data[pos++];
            glyphOffsetY[code] = data[pos++];
            glyphBaseY[code] = data[pos++];
            pairIndex[code] = -1;
        }
        // Each pair record is 10 bytes: code, width, height and baseline, then two (glyph code, x,
        // y) triples. Each pair uses two consecutive slots in the pair tables.
        for (int i = 0; i < pairCount; i++) {
            int code = data[pos++] & 0xFF;
            glyphWidth[code] = data[pos++];
            glyphHeight[code] = data[pos++];
            glyphBaseY[code] = data[pos++];
            pairIndex[code] = pairSlot;
            for (int j = 0; j < 2; j++) {
                int glyph = data[pos++] & 0xFF;
                pairGlyph[pairSlot] = (byte) glyph;
                pairX[pairSlot] = data[pos++];
                pairY[pairSlot] = data[pos++];
                pairSlot++;
            }
        }
        // Codes 0 and 1 are always drawn as blank advances of spaceWidth, overriding any record
        // for them. buildLines treats code 0 as a break point.
        glyphWidth[0] = spaceWidth;
        pairIndex[0] = -1;
        glyphWidth[1] = spaceWidth;
        pairIndex[1] = -1;
        byte[] renderData = loadChunk(header + 1);
        fontRenderer = new SpriteRenderer();
        fontRenderer.load(renderData, 0);
        fontRenderer.setFrame(0);
        // saveFont must come after the renderer is built, since restoreFont brings the renderer
        // back together with the tables.
        saveFont(index);
        loadedFont = index;
        // Closes the fn stream so that the next resource load starts from a fresh set.
        closeStream();
        System.gc();
    }

    /**
     * Restores the saved tables only when another font is active; the spacing is applied in either
     * case. The font must already have been saved by loadFont.
     */
    private static void selectFont(int index, int spacing) {
        if (loadedFont != index) {
            restoreFont(index);
        }
        loadedFont = index;
        letterSpacing = spacing;
    }

    public static void selectFont(int index) {
        selectFont(index, 1);
    }

    private static int currentFont() {
        return loadedFont;
    }

    /**
     * Reads item 0 of the fn set once: a big-endian count followed by that many big-endian 16-bit
     * characters, so a count of 3 uses 2 + 6 bytes.
     */
    private static void loadCharTable() {
        if (charTable == null) {
            setResourceSet("fn", 9, fnBounds);
            byte[] data = loadChunk(0);
            int pos = 0;
            int count = readUShortBE(data, 0);
            pos += 2;
            charTable = new char[count];
            for (int i = 0; i < count; i++) {
                charTable[i] = (char) readUShortBE(data, pos);
                pos += 2;
            }
            closeStream();
        }
    }

    /**
     * Draws a whole string. Every character must be in charTable, since encodeText returns null
     * otherwise.
     */
    public static void drawString(Graphics graphics, String text, int x, int y, int flags) {
        byte[] data = encodeText(text);
        drawEncodedRange(graphics, data, x, y, 0, data.length - 1, flags);
    }

    /**
     * Draws encoded bytes from..to with Graphics anchor bits: 0x40 BASELINE, 0x20 BOTTOM, 2
     * VCENTER, 1 HCENTER and 8 RIGHT. Code 255 is skipped and 254 only advances by spaceWidth, so
     * this draws a single row; line breaking is left to the caller. Centring a 40-pixel range at x
     * = 100 starts drawing at 80.
     */
    private static void drawEncodedRange(Graphics graphics, byte[] data, int x, int y, int from, int to, int flags) {
        if (from >= data.length) {
            return;
        }
        if (to >= data.length) {
            return;
        }
        if ((flags & 0x40) != 0) {
            y -= ascent;
        } else if ((flags & 0x20) != 0) {
            y -= fontHeight;
        } else if ((flags & 2) != 0) {
            y -= fontHeight >> 1;
        }
        if ((flags & 1) != 0) {
            x -= measureRange(data, from, to) >> 1;
        } else if ((flags & 8) != 0) {
            x -= measureRange(data, from, to);
        }
        // Glyphs hang from the baseline row, which lies ascent pixels below the top y.
        int rowY = y + ascent;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        for (int i = from; i <= to; i++) {
            int code = data[i] & 0xFF;
            if (code != 255) {
                if (code != 254) {
                    drawGlyph(graphics, code, x, rowY);
                    x += glyphWidth[code] + letterSpacing;
                } else {
                    x += spaceWidth;
                }
            }
        }
        // drawGlyph narrows the clip to each glyph box, so the caller's clip is put back
        // afterwards.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * A combined glyph is drawn as its two sub-glyphs. A negative second x flips the placement:
     * pairX {0, -3} puts the first at x + 3 and the second at x, while {0, 4} puts them at x and x
     * + 4. dy holds the second sub-glyph's horizontal offset. A plain glyph is clipped to its w by
     * h box, and the whole sheet is drawn (TOP | LEFT, 20) shifted by the unsigned sheet offsets.
     */
    private static void drawGlyph(Graphics graphics, int code, int x, int y) {
        if (pairIndex[code] != -1) {
            int pair = pairIndex[code];
            int dx;
            byte dy;
            if (pairX[pair + 1] < 0) {
                dx = -pairX[pair + 1];
                dy = 0;
            } else {
                dx = pairX[pair];
                dy = pairX[pair + 1];
            }
            drawGlyph(graphics, pairGlyph[pair], x + dx, y + pairY[pair]);
            pair++;
            drawGlyph(graphics, pairGlyph[pair], x + dy, y + pairY[pair]);
            return;
        }
        int drawX = x;
        int drawY = y - glyphBaseY[code];
        byte w = glyphWidth[code];
        byte h = glyphHeight[code];
        int offX = glyphOffsetX[code] & 0xFF;
        int offY = glyphOffsetY[code] & 0xFF;
        // Glyphs entirely off screen or of zero size are skipped.
        if (drawX <= screenWidth && drawY <= screenHeight && drawX + w >= 0 && drawY + h >= 0 && w != 0 && h != 0) {
            graphics.setClip(drawX, drawY, w, h);
            fontRenderer.drawFrame(graphics, drawX - offX, drawY - offY, 20);
        }
    }

    public static int measureBytes(byte[] data) {
        return measureRange(data, 0, data.length - 1);
    }

    /**
     * Each glyph adds its width plus letterSpacing, and code 254 starts a new line. The widest
     * line is returned minus one trailing spacing, so glyphs 5 and 6 wide with spacing 1 give 5 +
     * 1 + 6 + 1 - 1 = 12. Null or empty input returns -letterSpacing.
     */
    private static int measureRange(byte[] data, int from, int to) {
        int maxWidth = 0;
        int width = 0;
        if (data != null) {
            for (int i = from; i <= to; i++) {
                int code = data[i] & 0xFF;
                if (code != 255) {
                    if (code != 254) {
                        width += glyphWidth[code] + letterSpacing;
                    } else {
                        if (width > maxWidth) {
                            maxWidth = width;
                        }
                        width = 0;
                    }
                }
            }
        }
        if (width > maxWidth) {
            maxWidth = width;
        }
        return maxWidth - letterSpacing;
    }

    public static void setFontFrame(int frame) {
        fontRenderer.setFrame(frame);
    }

    /**
     * Stores references to the active tables under index; restoreFont reads them back from the
     * same positions.
     */
    private static void saveFont(int index) {
        savedLayers[index][0] = glyphHeight;
        savedLayers[index][1] = glyphWidth;
        savedLayers[index][2] = glyphBaseY;
        savedLayers[index][3] = pairX;
        savedLayers[index][4] = pairY;
        savedTables[index][0] = glyphOffsetX;
        savedTables[index][1] = glyphOffsetY;
        savedTables[index][2] = pairGlyph;
        savedPairs[index] = pairIndex;
        savedMeta[index][0] = spaceWidth;
        savedMeta[index][1] = fontHeight;
        savedMeta[index][2] = ascent;
        savedMeta[index][3] = pairCount;
        savedRenderers[index] = fontRenderer;
    }

    /**
     * Swaps in the references stored by saveFont, so switching fonts costs no reading or copying.
     */
    private static void restoreFont(int index) {
        glyphHeight = savedLayers[index][0];
        glyphWidth = savedLayers[index][1];
        glyphBaseY = savedLayers[index][2];
        pairX = savedLayers[index][3];
        pairY = savedLayers[index][4];
        glyphOffsetX = savedTables[index][0];
        glyphOffsetY = savedTables[index][1];
        pairGlyph = savedTables[index][2];
        pairIndex = savedPairs[index];
        spaceWidth = (byte) savedMeta[index][0];
        fontHeight = savedMeta[index][1];
        ascent = savedMeta[index][2];
        pairCount = savedMeta[index][3];
        fontRenderer = savedRenderers[index];
    }

    /**
     * Linear search of the registered composite ids. Returns -1 when the id is not a composite.
     */
    private static int findComposite(int id) {
        for (int i = 0; i < compositeCount; i++) {
            if (compositeIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Expands a composite in two passes. The first sizes the result: each 255 marker and its
     * component id (2 bytes) are replaced by the component's length, so [10, 255, 3, 11] with a
     * 5-byte component 3 gives 4 - 2 + 5 = 7. The first pass also builds and caches missing
     * components. The second pass copies plain bytes and splices in the cached component bytes.
     */
    private static byte[] buildComposite(int index) {
        byte[] source = compositeStrings[index];
        int length = source.length;
        for (int i = 0; i < source.length; i++) {
            if ((source[i] & 0xFF) == 255) {
                length -= 2;
                i++;
                byte id = source[i];
                if (componentCache[id] == null) {
                    componentCache[id] = buildComponent(id);
                }
                length += componentCache[id].length;
            }
        }
        int pos = 0;
        byte[] result = new byte[length];
        for (int i = 0; i < source.length; i++) {
            if ((source[i] & 0xFF) == 255) {
                i++;
                for (int j = 0; j < componentCache[source[i]].length; j++) {
                    result[pos++] = componentCache[source[i]][j];
                }
            } else {
                result[pos++] = source[i];
            }
        }
        return result;
    }

    /**
     * Forgets built texts only. The composite sources stay, so everything rebuilds on the next
     * getTextBytes.
     */
    private static void clearCaches() {
        if (compositeCache != null) {
            for (int i = 0; i < 18; i++) {
                compositeCache[i] = null;
            }
        }
        if (componentCache != null) {
            for (int i = 0; i < 61; i++) {
                componentCache[i] = null;
            }
        }
    }

    /**
     * Reads a signed short length and then that many bytes. A failure before the length yields
     * null, and a failure after it returns the allocated array as far as it was filled.
     */
    private static byte[] readBytes(DataInputStream stream) {
        byte[] data = null;
        try {
            data = new byte[stream.readShort()];
            stream.read(data);
        } catch (Exception ex) {
        }
        return data;
    }

    private static String readString(DataInputStream stream) {
        String text = null;
        try {
            text = stream.readUTF();
        } catch (Exception ex) {
        }
        return text;
    }

    /**
     * Splits encoded text into lines no wider than width. The result starts with -1, width,
     * letterSpacing and loadedFont, followed by pairs of (index of the line's last byte, line
     * width). Code 254 always ends a line, and code 0 marks a candidate break. For width 20,
     * spacing 1, two 5-wide glyphs, a 3-wide code 0 and two more glyphs, the result is [-1, 20, 1,
     * font, 2, 12, 4, 11]. The break width includes the spacing after the last glyph before the
     * break.
     */
    public static short[] buildLines(byte[] data, int width) {
        // Room for the four header values and, in the extreme, one pair per byte.
        int[] marks = new int[data.length * 2 + 4];
        marks[0] = -1;
        marks[1] = width;
        marks[2] = letterSpacing;
        marks[3] = loadedFont;
        int count = 4;
        int lineStart = 0;
        int lineWidth = 0;
        int breakPos = 0;
        int breakWidth = 0;
        short pos = 0;
        while (true) {
            short cur = pos;
            if (pos >= data.length) {
                break;
            }
            if ((data[cur] & 0xFF) == 254) {
                marks[count] = cur;
                count++;
                marks[count] = lineWidth;
                count++;
                lineStart = cur + 1;
                lineWidth = 0;
                breakPos = cur;
                breakWidth = 0;
            } else {
                // Remembers the width before this break byte, so the finished line excludes the
                // trailing code 0.
                if (data[cur] == 0) {
                    breakPos = cur;
                    breakWidth = lineWidth;
                }
                lineWidth += glyphWidth[data[cur] & 0xFF] + letterSpacing;
                // Each glyph adds a trailing spacing, so the limit is width plus one spacing. That
                // spacing is dropped on a finished line.
                if (lineWidth > width + letterSpacing) {
                    // A candidate break is kept unless there is none (index 0 counts as none) or
                    // it is the break just recorded. Otherwise the line is cut right before the
                    // current byte and measured.
                    if (breakPos != 0 && (count <= 4 || breakPos != marks[count - 2])) {
                    } else {
                        breakPos = cur - 1;
                        breakWidth = measureRange(data, lineStart, cur - 1);
                    }
                    marks[count] = breakPos;
                    count++;
                    marks[count] = breakWidth;
                    count++;
                    lineStart = breakPos + 1;
                    // The new line already holds the bytes from the break up to the current one,
                    // so its width is remeasured rather than reset to 0.
                    lineWidth = measureRange(data, lineStart, cur);
                }
            }
            pos = (short) (cur + 1);
        }
        // Adds the final line unless the text ended exactly at a recorded break.
        if (data.length > 0 && lineStart != data.length) {
            marks[count] = data.length - 1;
            count++;
            marks[count] = lineWidth;
            count++;
        }
        short[] lines = new short[count];
        for (int k = 0; k < count; k++) {
            lines[k] = (short) marks[k];
        }
        return lines;
    }

    /**
     * Returns the slot holding id. With create, a missing id gets the first empty slot, and
     * failing that the slot at nextSlot is emptied and returned. Without create a missing id gives
     * -1.
     */
    private static int findSlot(int id, boolean create) {
        int free = -1;
        for (int i = 0; i < 5; i++) {
            if (slotCache[i] == null) {
                if (create && free < 0) {
                    free = i;
                }
            } else if (slotCache[i][0] == id) {
                return i;
            }
        }
        if (free >= 0) {
            return free;
        }
        if (create) {
            byte slot = nextSlot;
            freeSlot(nextSlot);
            return slot;
        }
        return -1;
    }

    /**
     * The bounds check makes -1 from a failed findSlot harmless. Freeing the slot at nextSlot
     * moves the round-robin pointer on.
     */
    private static void freeSlot(int slot) {
        if (slot >= 0 && slot < 5 && slotCache[slot] != null) {
            if (nextSlot == slot) {
                nextSlot = (byte) ((nextSlot + 1) % 5);
            }
            slotCache[slot] = null;
        }
    }

    /**
     * Allocates the text tables: 230 text ids, 18 composites and 61 components. It marks pack slot
     * 0 unloaded so that the next loadPack reads it. It must run before setPackSet or loadPack
     * touch compositeIds.
     */
    private static void resetTables() {
        loadCharTable();
        packTexts = new byte[230][];
        for (int i = 0; i < 1; i++) {
            packSlots[i * 3] = -1;
        }
        compositeCache = new byte[18][];
        compositeStrings = new byte[18][];
        compositeIds = new short[18];
        compositeCount = 0;
        for (int i = 0; i < 18; i++) {
            compositeIds[i] = -1;
        }
        componentCache = new byte[61][];
    }

    /**
     * Reads resource "I": a count byte, the highest language id, then count entries of (id byte,
     * UTF name). Names are encoded through charTable, so the character table must be loaded first.
     */
    private static void loadLanguages() {
        try {
            DataInputStream stream = openResource("I");
            byte count = stream.readByte();
            languageNames = new byte[stream.readByte() + 1][];
            languageIds = new int[count];
            for (int i = 0; i < count; i++) {
                languageIds[i] = stream.readByte();
                languageNames[languageIds[i]] = encodeText(readString(stream));
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Switching the text set forgets every composite id before reloading slot 0. The reload then
     * registers the new set's composites from scratch, and loadPack's early return no longer
     * applies because the set differs.
     */
    public static void setPackSet(int set) {
        packSet = (byte) set;
        compositeCount = 0;
        for (int i = 0; i < 18; i++) {
            compositeIds[i] = -1;
        }
        for (int i = 0; i < 1; i++) {
            if (packSlots[i * 3] != -1) {
                loadPack(i * 3);
            }
        }
        for (int i = 0; i < 5; i++) {
            slotCache[i] = null;
        }
        clearCaches();
    }

    /**
     * Loads text resource "PACK<set>_<slot>": a short first id, a short count, then count
     * length-prefixed strings stored from the first id up. The slot is marked loaded only after
     * every string is read, so an exception midway leaves it marked unloaded. A failed header
     * still counts as loaded with zero strings.
     */
    public static void loadPack(int slot) {
        if (packSlots[slot] == packSet) {
            return;
        }
        try {
            DataInputStream stream = openResource(new StringBuffer().append("PACK").append(packSet).append("_").append(slot).toString());
            short first = 0;
            short count = 0;
            try {
                first = stream.readShort();
                count = stream.readShort();
            } catch (Exception ex) {
            }
            packSlots[slot + 1] = first;
            packSlots[slot + 2] = count;
            for (int i = 0; i < count; i++) {
                int id = first + i;
                packTexts[id] = readBytes(stream);
                int composite = 0;
                for (int j = 0; j < packTexts[id].length; j++) {
                    if ((packTexts[id][j] & 0xFF) == 255) {
                        composite = 1;
                        break;
                    }
                }
                // Strings holding a 255 marker move to the composite table and their plain entry
                // is nulled, so getTextBytes builds them on demand. An id already listed reuses its
                // composite entry.
                if (composite != 0) {
                    int known = -1;
                    for (int k = 0; k < compositeCount; k++) {
                        if (compositeIds[k] == id) {
                            known = k;
                        }
                    }
                    if (known == -1) {
                        compositeStrings[compositeCount] = packTexts[id];
                        compositeIds[compositeCount++] = (short) id;
                    } else {
                        compositeStrings[known] = packTexts[id];
                        compositeIds[known] = (short) id;
                    }
                    packTexts[id] = null;
                }
            }
            stream.close();
            System.gc();
            // Recording the set here makes a repeat call with the same set return at once.
            packSlots[slot] = (short) packSet;
            // onHide only auto-pauses once some text is loaded, since the pause screen draws text
            // 149.
            if (!textLoaded) {
                textLoaded = true;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Clears every text id of the slot, its built composite, and any cache slot for it, then marks
     * the slot unloaded. Composite sources stay registered.
     */
    private static void unloadPack(int slot) {
        if (packSlots[slot] == -1) {
            return;
        }
        int id = packSlots[slot + 1];
        short count = packSlots[slot + 2];
        for (int i = 0; i < count; i++) {
            packTexts[id] = null;
            int composite = findComposite(id);
            if (composite >= 0) {
                compositeCache[composite] = null;
            }
            freeSlot(findSlot(id, false));
            id++;
        }
        packSlots[slot] = -1;
    }

    /**
     * The loop runs once, over pack slot 0 only.
     */
    public static void unloadAllPacks() {
        for (int i = 0; i < 1; i++) {
            unloadPack(i * 3);
        }
    }

    public static void drawBytes(Graphics graphics, byte[] data, int x, int y, int flags) {
        drawBytesAligned(graphics, data, 0, data.length - 1, x, y, flags);
    }

    private static void drawTextId(Graphics graphics, int id, int x, int y, int flags) {
        byte[] data = getTextBytes(id);
        drawBytesAligned(graphics, data, 0, data.length - 1, x, y, flags);
    }

    /**
     * Resolves horizontal alignment here and clears those bits (& -2 drops HCENTER, & -9 drops
     * RIGHT). It adds TOP (0x10), so drawEncodedRange applies only the vertical bits that remain.
     */
    private static void drawBytesAligned(Graphics graphics, byte[] data, int from, int to, int x, int y, int flags) {
        int baseX = x;
        int f = flags;
        if ((flags & 1) != 0) {
            baseX -= measureRange(data, from, to) >> 1;
            f = f & -2;
        } else if ((flags & 8) != 0) {
            baseX -= measureRange(data, from, to);
            f = f & -9;
        }
        drawEncodedRange(graphics, data, baseX, y, from, to, f | 0x10);
    }

    /**
     * A plain text is returned directly. A composite is expanded on first use, cached, and any
     * cache slot for its id is freed. The id must be either loaded plain text or a registered
     * composite.
     */
    public static byte[] getTextBytes(int id) {
        if (packTexts[id] == null) {
            int composite = findComposite(id);
            if (compositeCache[composite] == null) {
                compositeCache[composite] = buildComposite(composite);
                freeSlot(findSlot(compositeIds[composite], false));
            }
            return compositeCache[composite];
        }
        return packTexts[id];
    }

    /**
     * Encodes each character as its index in charTable and '\n' as 254 (-2). If charTable[3] were
     * 'A', "A\nA" would become [3, -2, 3]. Any character missing from the table makes the whole
     * result null.
     */
    public static byte[] encodeText(String text) {
        int length = text.length();
        char[] chars = text.toCharArray();
        byte[] data = new byte[length];
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c != '\n') {
                int k;
                for (k = 0; k < charTable.length; k++) {
                    if (c == charTable[k]) {
                        data[i] = (byte) (k & 0xFF);
                        break;
                    }
                }
                if (k == charTable.length) {
                    return null;
                }
            } else {
                data[i] = -2;
            }
        }
        return data;
    }

    /**
     * Reverses encodeText, turning 254 back into '\n'. Null input gives the empty string.
     */
    public static String decodeText(byte[] data) {
        if (data == null) {
            return "";
        }
        int length = data.length;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < length; i++) {
            int code = data[i] & 0xFF;
            if (code == 254) {
                buffer.append('\n');
            } else {
                buffer.append(charTable[code]);
            }
        }
        return buffer.toString();
    }

    public static String getText(int id) {
        return decodeText(getTextBytes(id));
    }

    private static RecordStore openRecordStore() {
        return openSave("BrainExerciseRMS");
    }

    /**
     * Opens an existing store without create, or creates one. A failure in the listing path falls
     * back to create. A store whose next record id is 1 is new, and gets seeded with empty records
     * so that record ids 1..3 exist for setRecord.
     */
    private static RecordStore openSave(String name) {
        RecordStore store = null;
        String[] names = null;
        try {
            names = RecordStore.listRecordStores();
        } catch (Exception ex) {
        }
        if (names != null) {
            try {
                int i;
                for (i = 0; i < names.length; i++) {
                    if (names[i].compareTo(name) == 0) {
                        store = RecordStore.openRecordStore(name, false);
                        break;
                    }
                }
                if (i == names.length) {
                    store = RecordStore.openRecordStore(name, true);
                }
            } catch (Exception ex) {
            }
        }
        if (store == null) {
            try {
                store = RecordStore.openRecordStore(name, true);
            } catch (Exception ex) {
            }
        }
        try {
            if (store.getNextRecordID() == 1) {
                seedRecords(store);
            }
        } catch (Exception ex) {
        }
        return store;
    }

    /**
     * The first frame after a failed write moves to state 2. In state 2 a key in rows 13 or 19 of
     * keyCodes (mask 532480) quits the app, and one in rows 5, 12 or 14 (mask 20512) dismisses the
     * error screen.
     */
    private static void retrySave() {
        if (saveState == 1) {
            saveState = 2;
        }
        if (saveState == 2) {
            if (isKeyPressed(532480L, 532480L)) {
                quitApp();
                return;
            }
            if (isKeyPressed(20512L, 20512L)) {
                saveState = 0;
            }
        }
    }

    /**
     * Three empty records give ids 1..3, one for each save slot 0..2.
     */
    private static void seedRecords(RecordStore store) {
        try {
            for (int i = 0; i < 3; i++) {
                store.addRecord(new byte[0], 0, 0);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Slot n lives in record n + 1. The store is opened and closed on each call, and null comes
     * back when saving has failed before or the read throws.
     */
    private static ByteArrayInputStream readRecord(int index) {
        index++;
        ByteArrayInputStream stream = null;
        if (saveFailed) {
            return null;
        }
        RecordStore store = openRecordStore();
        try {
            byte[] record = store.getRecord(index);
            if (record != null) {
                stream = new ByteArrayInputStream(record);
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.toString();
        }
        return stream;
    }

    /**
     * Writes slot index into record index + 1. A failure sets saveFailed for good and saveState to
     * 1, which paint shows as the error screen. Success sets saveState back to 0.
     */
    private static boolean writeStream(int index, ByteArrayOutputStream stream) {
        if (saveFailed) {
            return false;
        }
        boolean ok = false;
        index++;
        RecordStore store = null;
        try {
            byte[] data = stream.toByteArray();
            store = openRecordStore();
            store.setRecord(index, data, 0, data.length);
            store.closeRecordStore();
            ok = true;
        } catch (Exception ex) {
            ex.toString();
            try {
                store.closeRecordStore();
            } catch (Exception closeEx) {
            }
        }
        saveFailed |= !ok;
        saveState = ok ? (byte) 0 : (byte) 1;
        return ok;
    }

    /**
     * Forgets the current track and its repeats and releases the player.
     */
    public static void resetPlayer() {
        currentTrack = -1;
        repeatCount = 0;
        releasePlayer();
        looping = false;
    }

    /**
     * When the app is not paused, the player is closed without stop and deallocate.
     */
    private static void releasePlayer() {
        try {
            if (player == null) {
                return;
            }
            // Bit 2 of stateFlags means paused. Only then is the player stopped and deallocated
            // before it is closed.
            if ((stateFlags & 2) != 2) {
                player.close();
                player = null;
                return;
            }
            if (player.getState() == Player.STARTED) {
                player.stop();
            }
            player.deallocate();
            player.close();
            player = null;
        } catch (Throwable ex) {
        }
    }

    /**
     * Sets VolumeControl to volumeLevel (0..100) and starts playback. Errors are ignored.
     */
    private static void startVolume() {
        try {
            ((VolumeControl) player.getControl("VolumeControl")).setLevel(volumeLevel);
            player.start();
        } catch (Throwable ex) {
        }
    }

    /**
     * Track 32769 opens resource "a1", since only the low nine bits form the file name. The player
     * is prefetched so that start can begin at once.
     */
    private static void createPlayer() {
        try {
            trackStream = openResource(new StringBuffer().append("a").append(currentTrack & 0x1FF).toString());
            player = Manager.createPlayer(trackStream, "audio/midi");
            player.prefetch();
        } catch (Throwable ex) {
        }
    }

    private static void rewindPlayer() {
        try {
            player.setMediaTime(0L);
        } catch (Throwable ex) {
        }
    }

    /**
     * Stopping also drops remaining repeats and any queued track, so onPlayerEvent and resumeMusic
     * will not restart it.
     */
    private static void stopPlayer() {
        try {
            player.stop();
        } catch (Throwable ex) {
        }
        repeatCount = 0;
        pendingTrack = -1;
    }

    /**
     * A player that has stopped with no repeats left is released before the next track is chosen.
     */
    private static void checkPlayer() {
        if (player != null && player.getState() != Player.STARTED && repeatCount == 0) {
            resetPlayer();
        }
    }

    /**
     * switching makes pausePlayer wait until the new player exists. Returns -1, and does nothing,
     * while paused; otherwise replaces the player unless the track is already current.
     */
    private static int prepareTrack(int track) {
        switching = true;
        waitForPlayer();
        if (paused) {
            switching = false;
            return -1;
        }
        if (currentTrack == track) {
            switching = false;
            return 0;
        }
        if (currentTrack > 0) {
            resetPlayer();
        }
        currentTrack = track;
        createPlayer();
        switching = false;
        return 0;
    }

    /**
     * Starts track with repeats plays, where a negative value loops. While paused, only 0x8000
     * tracks are queued, for resumeMusic to play later. The listener is added on every start, so
     * onPlayerEvent sees each end of media.
     */
    public static void playTrack(int track, int repeats) {
        if (paused) {
            if ((track & 0x8000) != 0) {
                pendingTrack = track;
                pendingRepeats = repeats;
            }
            return;
        }
        // Tracks with bit 13 or 14 set are ignored. 32768 >> 13 is 4, and 4 & 3 is 0, so bit 15
        // alone still plays.
        if ((track >> 13 & 3) >= 1) {
            return;
        }
        checkPlayer();
        boolean special = (track & 0x8000) != 0;
        if (special && !soundOn || !special && !musicOn) {
            return;
        }
        if (player != null) {
            if (special) {
                // A playing track of equal or higher priority is not interrupted. Priority comes
                // from trackPriority by the low nine bits: with 32769 playing (priority 1), 32768
                // (priority 0) is ignored.
                if (player.getState() == Player.STARTED && isBetter(currentTrack, track)) {
                    return;
                }
                if (currentTrack != track) {
                    resetPlayer();
                }
            } else {
                // Another music track asking for the track that is already playing is a no-op.
                if (currentTrack == track) {
                    return;
                }
                if (isBetter(currentTrack, track)) {
                    return;
                }
                resetPlayer();
            }
        }
        // Only 0x8000 tracks count as looping, which pausePlayer and stopSound check.
        looping = special;
        if (currentTrack != track) {
            prepareTrack(track);
        }
        repeatCount = repeats;
        player.addPlayerListener(instance);
        try {
            player.setMediaTime(0L);
        } catch (Throwable ex) {
        }
        startVolume();
    }

    /**
     * Spins while resumeMusic is rebuilding the player, so that no other call touches it midway.
     */
    private static void waitForPlayer() {
        while (resuming) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {
            }
        }
    }

    /**
     * With repeats 2, the first end leaves 1 and restarts the track, and the second end leaves 0
     * and lets it stop. The event string is compared by reference with the PlayerListener
     * constant.
     */
    private static void onPlayerEvent(String event) {
        if (event == PlayerListener.END_OF_MEDIA) {
            try {
                if (repeatCount != 0) {
                    repeatCount--;
                    if (repeatCount != 0) {
                        restartTrack();
                    }
                }
            } catch (Throwable ex) {
            }
        }
    }

    /**
     * Rebuilds and restarts the current track when repeats remain, using one of them. It then
     * plays a special track queued during the pause. resuming blocks waitForPlayer callers for the
     * duration.
     */
    public static void resumeMusic() {
        if (paused) {
            resuming = true;
            paused = false;
            if (repeatCount != 0) {
                repeatCount--;
                createPlayer();
                startVolume();
                player.addPlayerListener(instance);
            }
            resuming = false;
            if (pendingTrack >= 0) {
                playTrack(pendingTrack, pendingRepeats);
                pendingTrack = -1;
            }
        }
    }

    /**
     * Without force, only a non-looping track is released. With force, a looping one is released
     * too and looping is cleared. Any queued track is dropped either way.
     */
    public static void stopSound(boolean force) {
        pendingTrack = -1;
        waitForPlayer();
        if (paused) {
            return;
        }
        if ((!looping || force) && player != null) {
            resetPlayer();
        }
        if (force) {
            looping = false;
        }
        System.gc();
    }

    /**
     * Waits for any track switch or resume to finish. A looping track loses one positive repeat,
     * and a count of -1 stays -1, so it restarts after the pause. A non-looping track is
     * cancelled. With no repeats left, currentTrack is forgotten, so resumeMusic will not rebuild
     * it.
     */
    private static void pausePlayer() {
        while (switching) {
            try {
                Thread.sleep(1L);
            } catch (Exception ex) {
            }
        }
        waitForPlayer();
        if (!paused) {
            paused = true;
            if (looping) {
                if (repeatCount > 0) {
                    repeatCount--;
                }
            } else {
                repeatCount = 0;
            }
            if (repeatCount == 0) {
                currentTrack = -1;
            }
            releasePlayer();
        }
    }

    /**
     * Halts the track without releasing it. With repeats cleared, checkPlayer releases it before
     * the next playTrack.
     */
    public static void stopMusic() {
        if (!paused) {
            if (currentTrack >= 0) {
                stopPlayer();
            }
            looping = false;
        }
    }

    private static void restartTrack() {
        rewindPlayer();
        try {
            player.setMediaTime(0L);
        } catch (Throwable ex) {
        }
        startVolume();
    }

    /**
     * Does nothing unless vibration is enabled. Errors from the device are ignored.
     */
    public static void vibrate(int duration) {
        if (vibrateOn) {
            try {
                display.vibrate(duration);
            } catch (Throwable ex) {
            }
        }
    }

    private static void cancelVibrate() {
        // Display.vibrate(0) stops any vibration in progress.
        display.vibrate(0);
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    private static boolean isMusicOn() {
        return musicOn;
    }

    public static boolean isVibrateOn() {
        return vibrateOn;
    }

    /**
     * With stop set, the current music is halted before the flags change.
     */
    private static void setAudio(boolean sound, boolean music, boolean stop) {
        if (stop) {
            stopMusic();
        }
        soundOn = sound;
        musicOn = music;
    }

    private static void setAudioFlags(boolean sound, boolean music) {
        setAudio(sound, music, true);
    }

    private static void applyVibrate(boolean on) {
        vibrateOn = on;
        if (!vibrateOn) {
            cancelVibrate();
        }
    }

    /**
     * True when a's priority is at least b's, so ties keep the current track. The low nine bits of
     * both must be below 11, the size of trackPriority.
     */
    private static boolean isBetter(int a, int b) {
        if (trackPriority[a & 0x1FF] >= trackPriority[b & 0x1FF]) {
            return true;
        }
        return false;
    }

    /**
     * The first row listing the code wins. Code 98 appears in rows 8 and 21, so it maps to row 8.
     */
    private static int findKeyIndex(int code) {
        for (int i = 0; i < keyCodes.length; i++) {
            for (int j = 0; j < keyCodes[i].length; j++) {
                if (keyCodes[i][j] == code) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static void releaseKey(int code) {
        int index = findKeyIndex(code);
        if (index < 0) {
            return;
        }
        heldKeys &= ~(1L << index);
    }

    /**
     * Called by the platform on each key press. All handling happens in pressKey.
     */
    public final void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    /**
     * Sets the key's held and pressed bits. While paused, only the bit chosen by pickFlag(32, 32),
     * row 5, resumes the game, and other keys are ignored. Unmapped codes are dropped.
     */
    private static void pressKey(int code) {
        int index = findKeyIndex(code);
        if (index < 0) {
            return;
        }
        long bit = 1L << index;
        if ((stateFlags & 2) == 2) {
            if ((bit & pickFlag(32L, 32L)) != 0L) {
                resumeGame();
                return;
            }
            return;
        }
        // digit keys feed an eight-digit code buffer that unlocks extra modes
        if (codeEnabled && bit >= 1L && bit <= 512L) {
            codeBuffer *= 10;
            codeBuffer += bitToIndex(bit) - bitToIndex(1L);
            codeBuffer %= codeModulus;
            switch (codeBuffer) {
                case 61363848:
                    cheatFlags |= 2;
                    codeBuffer = 0;
                    break;
                case 84836316:
                    cheatFlags |= 1;
                    codeBuffer = 0;
                    break;
            }
        }
        heldKeys |= bit;
        pressedKeys |= bit;
    }

    public final void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    /**
     * codeModulus becomes 10^8 = 100000000, which limits the code buffer to eight digits.
     */
    private static void initKeyMasks() {
        codeModulus = 1;
        cheatFlags = 0;
        codeBuffer = 0;
        for (int i = 0; i < 8; i++) {
            codeModulus *= 10;
        }
    }

    /**
     * Folds held keys into latchedKeys when a new press arrived this frame or 300 ms have passed.
     * While holdFrames counts down, all input is thrown away, and when it reaches 0 every key bit
     * is cleared.
     */
    private static void updateKeys() {
        if (pressedKeys != 0L || System.currentTimeMillis() - lastLatchTime > 300L) {
            latchedKeys |= heldKeys;
            lastLatchTime = System.currentTimeMillis();
        }
        if (holdFrames > 0) {
            holdFrames--;
            heldKeys = 0L;
            pressedKeys = 0L;
            if (holdFrames == 0) {
                clearKeys();
            }
        }
    }

    /**
     * Runs after each update, so pressedKeys and latchedKeys last exactly one frame. Rows flagged
     * in releaseMask are also forced up.
     */
    private static void releaseAllKeys() {
        pressedKeys = 0L;
        latchedKeys = 0L;
        long mask = releaseMask;
        for (int i = 0; i < 32; i++) {
            if ((mask & 1L) != 0L) {
                for (int j = 0; j < keyCodes[i].length; j++) {
                    releaseKey(keyCodes[i][j]);
                }
            }
            mask >>= 1;
        }
    }

    public static void clearKeys() {
        pressedKeys = 0L;
        heldKeys = 0L;
        latchedKeys = 0L;
        lastLatchTime = System.currentTimeMillis();
    }

    /**
     * Row index of a single-bit mask. Integer.MIN_VALUE when the mask is not one of the row bits.
     */
    private static int bitToIndex(long bit) {
        for (int i = 0; i < keyCodes.length; i++) {
            if (1L << i == bit) {
                return i;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Tests only the keys pressed this frame against the mask for the current keyMode.
     */
    public static boolean isKeyPressed(long first, long second) {
        if (keyMode == 1) {
            if ((pressedKeys & second) != 0L) {
                return true;
            }
            return false;
        }
        if ((pressedKeys & first) != 0L) {
            return true;
        }
        return false;
    }

    private static long pickFlag(long first, long second) {
        if (keyMode == 1) {
            return second;
        }
        return first;
    }

    /**
     * Discards input for at least frames frames. A longer delay already running is kept.
     */
    private static void setDelay(int frames) {
        if (holdFrames < frames) {
            holdFrames = frames;
        }
        heldKeys = 0L;
        pressedKeys = 0L;
    }

    public GameMidlet() {
    }

    /**
     * midlet, instance and display are set before anything that reads them. Full-screen mode comes
     * before getWidth and getHeight so that the size covers the whole display. createTicker
     * receives instance, so it must follow the assignment above. updateTimer sets the first frame
     * baseline.
     */
    public GameMidlet(brainexercise app, Display screenDisplay) {
        midlet = app;
        instance = this;
        display = screenDisplay;
        loadHeader();
        random = new Random();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        initKeyMasks();
        createTicker();
        updateTimer();
    }

    /**
     * Returns the milliseconds since the previous call or frame and moves the baseline to now.
     * resumeGame uses it so that the paused time is not counted as a frame.
     */
    public static long updateTimer() {
        nowMillis = System.currentTimeMillis();
        long delta = nowMillis - lastFrameTime;
        lastFrameTime = nowMillis;
        return delta;
    }

    public static void quitApp() {
        try {
            stopApp();
            midlet.notifyDestroyed();
        } catch (Exception ex) {
        }
    }

    /**
     * The leading "/" makes the name absolute within the application's resources, resolved through
     * class brainexercise. A missing resource becomes an IOException naming the path.
     */
    public static DataInputStream openResource(String name)
            throws Exception {
        String path = new StringBuffer().append("/").append(name).toString();
        InputStream resourceAsStream = Class.forName("brainexercise").getResourceAsStream(path);
        if (resourceAsStream == null) {
            throw new IOException(new StringBuffer().append("File not found: ").append(path).toString());
        }
        return new DataInputStream(resourceAsStream);
    }

    /**
     * Draws into the back buffer and copies it whole to the screen. Buffer creation is retried
     * until it succeeds. The buffer is a square of the larger screen side, so it covers the canvas
     * in either orientation. A pending save error outranks the pause screen, which outranks the
     * normal screen. paintState 1 skips drawing but still shows the last buffer.
     */
    public final void paint(Graphics graphics) {
        synchronized (graphics) {
            long currentTimeMillis = System.currentTimeMillis();
            if (lastPaintTime == 0L) {
                lastPaintTime = currentTimeMillis;
            }
            lastPaintTime = currentTimeMillis;
            if (isPlatformLaunched()) {
                return;
            }
            int size = screenWidth >= screenHeight ? screenWidth : screenHeight;
            while (backBuffer == null) {
                try {
                    backBuffer = Image.createImage(size, size);
                } catch (Exception ex) {
                }
            }
            backGraphics = backBuffer.getGraphics();
            Graphics buffer = backGraphics;
            if (paintState != 1) {
                if (saveState != 0) {
                    drawSaveError(buffer);
                } else if ((stateFlags & 2) == 2) {
                    drawPause(buffer);
                } else {
                    drawScreen(buffer);
                }
            }
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Frame loop, running while bit 1 of stateFlags is set. While paused it only repaints every
     * 100 ms. Otherwise it sleeps so that a frame lasts at least 65 ms: a frame finishing 40 ms
     * after the last one waits 25 ms more. It then updates, releases the per-frame keys and
     * paints, waiting for the paint to finish.
     */
    public final void run() {
        while ((stateFlags & 1) == 1) {
            try {
                if (isPlatformLaunched()) {
                    quitApp();
                    return;
                }
                if ((stateFlags & 2) == 2) {
                    Thread.sleep(100L);
                    repaint();
                    continue;
                }
            } catch (Exception ex1) {
            }
            nowMillis = System.currentTimeMillis();
            if (lastFrameTime == 0L) {
                lastFrameTime = nowMillis;
            }
            long delta = nowMillis - lastFrameTime;
            if (limitFrameRate && delta < 65L) {
                try {
                    Thread.sleep(65L - delta);
                } catch (Exception ex1) {
                }
                nowMillis = System.currentTimeMillis();
                delta = nowMillis - lastFrameTime;
            }
            // A long stall counts as at most 4000 ms, so a 10 s gap advances timers by only 4 s.
            if (delta > 4000L) {
                delta = 4000L;
            }
            // Keys are latched before the update and released after it, so the update sees this
            // frame's presses exactly once.
            updateKeys();
            lastFrameTime = nowMillis;
            if (saveState != 0) {
                retrySave();
            } else if ((stateFlags & 2) != 2) {
                updateState(delta);
            }
            releaseAllKeys();
            // Bit 8 makes the loop wait until another thread sets the pause bit, then store the
            // screen state.
            if ((stateFlags & 8) == 8) {
                while ((stateFlags & 2) != 2) {
                    try {
                        Thread.sleep(1L);
                    } catch (Exception ignored) {
                    }
                }
                savePausedState();
            }
            // A URL queued during this frame is requested only after the update has run.
            launchUrl();
            if ((stateFlags & 1) == 1) {
                repaint();
                serviceRepaints();
            }
        }
    }

    /**
     * Called by the platform when the canvas is hidden, which auto-pauses the game.
     */
    public final void hideNotify() {
        onHide();
    }

    /**
     * Auto-pauses only when bit 4 allows it (cleared during loading and transitions), some text is
     * loaded, the game is running, and it is neither paused nor waiting on bit 8. It then sets the
     * pause bit, pauses the audio and stores the in-game state.
     */
    public static void onHide() {
        if ((stateFlags & 4) != 4 || !textLoaded) {
            return;
        }
        if ((stateFlags & 1) != 1 || (stateFlags & 2) == 2 || (stateFlags & 8) == 8) {
            return;
        }
        stateFlags |= 2;
        pausePlayer();
        savePausedState();
    }

    /**
     * Leaves the pause. Menu music restarts if sound is on and the menu screen 20 shows no game.
     * stateFlags becomes 1 | 4, which also clears bits 2 and 8. updateTimer then stops the paused
     * time from counting as a frame.
     */
    private static void resumeGame() {
        if ((stateFlags & 2) == 2) {
            clearKeys();
            configureLayout();
            if (isSoundOn() && screenId == 20 && currentScreen == null) {
                playTrack(32768, -1);
            }
            System.gc();
            resumeMusic();
            System.gc();
            restorePausedLayout();
            stateFlags = 1;
            stateFlags |= 4;
            updateTimer();
        }
    }

    /**
     * Clearing stateFlags ends run's loop after the current pass.
     */
    public static void stopApp() {
        if ((stateFlags & 1) == 1) {
            stopSound(true);
            stateFlags = 0;
        }
    }

    private static void createTicker() {
        new GameTickerThread(instance);
    }

    /**
     * Repaints and blocks until the paint has been serviced.
     */
    public static void repaintNow() {
        instance.repaint();
        instance.serviceRepaints();
    }

    /**
     * Pause drawing, state saving and layout restoring all go through brainexercise.engine.
     */
    private static void drawPause(Graphics graphics) {
        brainexercise.engine.drawPauseScreen(graphics);
    }

    private static void savePausedState() {
        brainexercise.engine.saveScreenState();
    }

    private static void restorePausedLayout() {
        brainexercise.engine.restoreLayout();
    }

    /**
     * Both branches set the same panel values; only CalendarScreen.compactLayout differs, true when
     * the width is not 320.
     */
    private static void configureLayout() {
        boolean compact;
        if (screenWidth != 320) {
            CalendarScreen.listAreaWidth = 161;
            CalendarScreen.listAreaHeight = 116;
            CalendarScreen.listAreaX = 12;
            CalendarScreen.listAreaY = 75;
            CalendarScreen.margin = 6;
            CalendarScreen.hintFrameWidth = 300;
            CalendarScreen.hintTextWidth = 290;
            CalendarScreen.hintY = 40;
            CalendarScreen.hintFrameX = 10;
            CalendarScreen.hintTextX = 15;
            CalendarScreen.panelWidth = 252;
            CalendarScreen.panelHeight = 140;
            CalendarScreen.panelX = 37;
            CalendarScreen.panelY = 44;
            compact = true;
        } else {
            CalendarScreen.listAreaWidth = 161;
            CalendarScreen.listAreaHeight = 116;
            CalendarScreen.listAreaX = 12;
            CalendarScreen.listAreaY = 75;
            CalendarScreen.margin = 6;
            CalendarScreen.hintFrameWidth = 300;
            CalendarScreen.hintTextWidth = 290;
            CalendarScreen.hintY = 40;
            CalendarScreen.hintFrameX = 10;
            CalendarScreen.hintTextX = 15;
            CalendarScreen.panelWidth = 252;
            CalendarScreen.panelHeight = 140;
            CalendarScreen.panelX = 37;
            CalendarScreen.panelY = 44;
            compact = false;
        }
        CalendarScreen.compactLayout = compact;
    }

    /**
     * Components 1..10 append a suffix to texts 183..187, components 11..57 are single key labels,
     * and 58 and 59 reuse texts 225 and 190. Any other id, such as 34 or 60, gives an empty
     * encoding. Each result must encode fully through charTable.
     */
    private static byte[] buildComponent(int id) {
        switch (id) {
            case 0:
                return getTextBytes(1);
            case 1:
                return encodeText(new StringBuffer().append(getText(183)).append("/[2]").toString());
            case 2:
                return encodeText(new StringBuffer().append(getText(184)).append("/[8]").toString());
            case 3:
                return encodeText(new StringBuffer().append(getText(185)).append("/[4]").toString());
            case 4:
                return encodeText(new StringBuffer().append(getText(186)).append("/[6]").toString());
            case 5:
                return encodeText(new StringBuffer().append(getText(187)).append("/[5]").toString());
            case 6:
                return encodeText(new StringBuffer().append(getText(183)).append("/[2]").toString());
            case 7:
                return encodeText(new StringBuffer().append(getText(184)).append("/[8]").toString());
            case 8:
                return encodeText(new StringBuffer().append(getText(185)).append("/[4]").toString());
            case 9:
                return encodeText(new StringBuffer().append(getText(186)).append("/[6]").toString());
            case 10:
                return encodeText(new StringBuffer().append(getText(187)).append("/[5]").toString());
            case 11:
                return encodeText("*");
            case 12:
                return encodeText("#");
            case 13:
                return encodeText("0");
            case 14:
                return encodeText("1");
            case 15:
                return encodeText("2");
            case 16:
                return encodeText("3");
            case 17:
                return encodeText("4");
            case 18:
                return encodeText("5");
            case 19:
                return encodeText("6");
            case 20:
                return encodeText("7");
            case 21:
                return encodeText("8");
            case 22:
                return encodeText("9");
            case 23:
                return encodeText("0");
            case 24:
                return encodeText("1");
            case 25:
                return encodeText("2");
            case 26:
                return encodeText("3");
            case 27:
                return encodeText("4");
            case 28:
                return encodeText("5");
            case 29:
                return encodeText("6");
            case 30:
                return encodeText("7");
            case 31:
                return encodeText("8");
            case 32:
                return encodeText("9");
            case 33:
                return encodeText("0");
            case 35:
                return encodeText("1");
            case 36:
                return encodeText("2");
            case 37:
                return encodeText("3");
            case 38:
                return encodeText("4");
            case 39:
                return encodeText("5");
            case 40:
                return encodeText("6");
            case 41:
                return encodeText("7");
            case 42:
                return encodeText("8");
            case 43:
                return encodeText("9");
            case 44:
                return encodeText("*");
            case 45:
                return encodeText("#");
            case 46:
                return encodeText("0");
            case 47:
                return encodeText("1");
            case 48:
                return encodeText("2");
            case 49:
                return encodeText("3");
            case 50:
                return encodeText("4");
            case 51:
                return encodeText("5");
            case 52:
                return encodeText("6");
            case 53:
                return encodeText("7");
            case 54:
                return encodeText("8");
            case 55:
                return encodeText("9");
            case 56:
                return encodeText("*");
            case 57:
                return encodeText("#");
            case 58:
                return getTextBytes(225);
            case 59:
                return getTextBytes(190);
        }
        return encodeText("");
    }

    /**
     * Uses the system font with anchor 0, which Graphics treats as TOP | LEFT, so it can draw
     * without any bitmap font loaded.
     */
    private static void drawSaveError(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(16777215);
        graphics.drawString("error saving message", 10, 10, 0);
    }

    /**
     * Runs one frame of the current phase. Any exception is swallowed, so a failing frame is
     * simply skipped.
     */
    private void updateState(long delta) {
        try {
            switch (phase) {
                case 0: {
                    // Loading order matters. Fonts 0..3 must all be saved before selectFont
                    // switches to font 1. The caches must exist before a pack loads. Slot 0 is
                    // read first so that language chooses the text set.
                    stateFlags &= ~4;
                    if (sprites == null) {
                        sprites = new SpriteData[49];
                    }
                    initArrays();
                    loadFont(0);
                    loadFont(1);
                    loadFont(2);
                    loadFont(3);
                    selectFont(1);
                    resetTables();
                    loadLanguages();
                    // Slot 0 sets language, which chooses the pack set loaded next.
                    loadSlot(0);
                    unloadAllPacks();
                    setPackSet(language);
                    loadPack(0);
                    setPhase(202);
                    switchState(1);
                    readInfoUrl();
                    break;
                }
                default:
                    break;
                case 4:
                case 20:
                    playScreen.update();
                    return;
                // Phase 10 moves to the title after more than 3000 ms.
                case 10:
                    timer = (int) (timer + delta);
                    if (timer > 3000) {
                        setPhase(11);
                        switchState(11);
                        timer = 0;
                    }
                    break;
                case 11:
                    updateTitleRotor();
                    break;
                case 202:
                    frameDelta = delta;
                    updateScreen();
                    break;
                case 203:
                    quitApp();
                    break;
            }
        } catch (Exception ex) {
        }
    }

    public final void playerUpdate(Player player, String event, Object data) {
        onPlayerEvent(event);
    }

    /**
     * Sprite data comes from item index of "s0" and its renderer from file "i<index>".
     * setResourceSet resets the chunk, so the second read opens its own file, and the stream is
     * closed after both.
     */
    public static void loadSprite(int index) {
        setResourceSet("s", 49, sBounds);
        byte[] data = loadChunk(index);
        sprites[index] = new SpriteData();
        sprites[index].load(data, 0);
        setResourceSet("i", 49, iBounds);
        byte[] renderData = loadChunk(index);
        sprites[index].loadRenderer(renderData, 0);
        closeStream();
    }

    /**
     * The sprite's slot becomes null. Drawing it again needs a new loadSprite first.
     */
    public static void unloadSprite(int index) {
        sprites[index] = null;
        System.gc();
    }

    /**
     * Restarts animation 0 when it finishes, so the intro animation loops.
     */
    private void updateIntroRotor() {
        if (introRotor != null) {
            introRotor.update();
            if (introRotor.isFinished()) {
                introRotor.setAnimation((short) 0);
            }
        }
    }

    private void updateSplashRotor() {
        if (splashRotor != null) {
            splashRotor.update();
        }
    }

    private void updateTitleRotor() {
        if (titleRotor != null) {
            titleRotor.update();
            if (titleRotor.isFinished()) {
                titleRotor.setAnimation((short) 0);
            }
        }
    }

    private static void setPhase(int newPhase) {
        if (newPhase != phase) {
            phase = newPhase;
        }
    }

    /**
     * Returns MIDlet-Version, with an Internal-Version line added when that property is present
     * and non-empty.
     */
    public static String getVersionText() {
        String version = "";
        String internal = "";
        try {
            version = midlet.getAppProperty("MIDlet-Version");
        } catch (Exception ex) {
        }
        try {
            internal = midlet.getAppProperty("Internal-Version");
        } catch (Exception ex) {
        }
        if (internal != null && internal.length() != 0) {
            return new StringBuffer().append(version).append('\n').append("Internal-Version: ").append(internal).toString();
        }
        return version;
    }

    /**
     * Advances the screen selected by screenId, then counts frames for a once-per-second frame
     * counter.
     */
    private void updateScreen() {
        switch (screenId) {
            case 1:
                stateFlags &= ~4;
                stateTimer = (int) (stateTimer + frameDelta);
                // Screen 1 holds for 800 ms before the intro.
                if (stateTimer > 800) {
                    switchState(2);
                    stateTimer = 0;
                }
                break;
            case 2:
                stateFlags &= ~4;
                stateTimer = (int) (stateTimer + frameDelta);
                // Screen 2 performs one loading step every 200 ms. Step 0 creates the play screen
                // and steps 1..9 initialise it. Step 10 picks the next screen: 6 when the clock
                // went back, 142 (language choice) for a new player or unset language, 4
                // otherwise. Later steps only animate.
                if (stateTimer > 200) {
                    if (introStep < 10) {
                        if (introStep == 0) {
                            playScreen = new CalendarScreen(this);
                        } else {
                            playScreen.init(introStep);
                        }
                    } else if (introStep == 10) {
                        stateFlags |= 4;
                        if (clockBack) {
                            switchState(6);
                        } else {
                            if (newPlayer || language == -1) {
                                switchState(142);
                                language = -1;
                                saveSlot(0);
                            } else {
                                switchState(4);
                            }
                        }
                    }
                    updateIntroRotor();
                    introStep++;
                    stateTimer = 0;
                }
                break;
            case 4:
                playScreen.update();
                break;
            case 5:
                stateTimer = (int) (stateTimer + frameDelta);
                updateSplashRotor();
                if (stateTimer >= 4000) {
                    switchState(10);
                }
                break;
            case 6:
                messageBox.update();
                // Row 13's key (mask 0x2000) confirms a data reset and row 12's key (0x1000)
                // quits.
                if ((pressedKeys & 0x2000L) != 0L) {
                    resetData = true;
                    goToScreen(7);
                }
                if ((pressedKeys & 0x1000L) != 0L) {
                    quitApp();
                }
                break;
            case 10:
                stateTimer = (int) (stateTimer + frameDelta);
                if (stateTimer >= 3000) {
                    switchState(11);
                }
                break;
            case 11:
                updateTitleRotor();
                // Row 5's key leaves the title. The background, splash and language-specific logo
                // and title sprites are unloaded, sprite 14 is loaded, and the menu screen 20
                // follows. Languages 0..4 map to logos 40, 42, 43, 39, 41 and titles 45, 47, 48,
                // 44, 46.
                if (isKeyPressed(32L, 32L)) {
                    stopSound(true);
                    unloadSprite(16);
                    unloadSprite(1);
                    int clearId = 0;
                    switch (language) {
                        case 0:
                            clearId = 40;
                            break;
                        case 1:
                            clearId = 42;
                            break;
                        case 2:
                            clearId = 43;
                            break;
                        case 3:
                            clearId = 39;
                            break;
                        case 4:
                            clearId = 41;
                            break;
                        default:
                            break;
                    }
                    unloadSprite(clearId);
                    loadSprite(14);
                    titleRotor = null;
                    switch (language) {
                        case 0:
                            unloadSprite(45);
                            break;
                        case 1:
                            unloadSprite(47);
                            break;
                        case 2:
                            unloadSprite(48);
                            break;
                        case 3:
                            unloadSprite(44);
                            break;
                        case 4:
                            unloadSprite(46);
                            break;
                        default:
                            break;
                    }
                    splashRotor = null;
                    unloadSprite(0);
                    switchState(20);
                }
                break;
            case 20:
                playScreen.update();
                break;
            // Screen 46 exists for one update: it saves slot 0 if the play screen asked for it,
            // then enters pendingScreen. With returnPending set, it changes screenId without
            // running the entry work.
            case 46:
                if (playScreen.saveOnBack) {
                    saveSlot(0);
                    playScreen.saveOnBack = false;
                }
                if (returnPending) {
                    screenId = pendingScreen;
                    break;
                }
                switchState(pendingScreen);
                break;
            case 100:
            case 120:
            case 122:
                currentScreen.update();
                break;
            case 125:
                if (currentScreen != null) {
                    currentScreen.releaseAssets();
                    currentScreen = null;
                    System.gc();
                }
                // Each pass starts the next game id listed in testGames and advances testIndex.
                createScreen(testGames[testIndex], (byte) 0);
                playScreen.selectedGame = testGames[testIndex];
                testIndex++;
                switchState(122);
                break;
            case 142:
                playScreen.update();
                break;
            default:
                switchState(20);
                break;
        }

        // Counts frames and clears both counters once a second of frame time has passed.
        fpsFrames++;
        fpsElapsed += getElapsedTicks();
        if (fpsElapsed >= 1000) {
            fpsFrames = 0;
            fpsElapsed = 0;
        }
    }

    /**
     * Draws the current screen. Centring uses (size - w) >> 1, since >> binds more loosely than -:
     * a 100-pixel frame on a 320 screen starts at x 110.
     */
    private void drawScreen(Graphics graphics) {
        switch (screenId) {
            case 1:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // The intro's total height is frames 0 and 6 stacked, and the animation is centred
                // on that.
                int height = sprites[4].getFrameH(0) + sprites[4].getFrameH(6);
                introRotor.setPosition(screenWidth - sprites[4].getFrameW(0) >> 1, screenHeight - height >> 1);
                introRotor.paint(graphics);
                break;
            }
            case 4:
            case 142:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                playScreen.paint(graphics);
                break;
            case 5:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.setColor(16777215);
                graphics.setColor(16777215);
                // A white band as tall as sprite 16's frame 0 runs across the screen at its
                // vertical centre.
                graphics.fillRect(0, screenHeight - sprites[16].getHeight(0) >> 1, screenWidth, sprites[16].getHeight(0));
                sprites[16].drawFrame(graphics, 0, screenWidth - sprites[16].getWidth(0) >> 1, screenHeight - sprites[16].getHeight(0) >> 1, 0);
                break;
            case 6:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                sprites[14].drawFrame(graphics, CalendarScreen.backgroundFrame, 0, 0, 0);
                messageBox.paint(graphics);
                if (playScreen.leftText != null) {
                    playScreen.paintSoftKeys(graphics);
                }
                break;
            case 10:
                try {
                    graphics.setColor(16777215);
                    // White bottom quarter: on a 240-pixel screen it starts at y 180 and is 60
                    // tall.
                    graphics.fillRect(0, screenHeight - (screenHeight >> 2), screenWidth, screenHeight >> 2);
                    int spriteId = 0;
                    switch (language) {
                        case 0:
                            spriteId = 40;
                            break;
                        case 1:
                            spriteId = 42;
                            break;
                        case 2:
                            spriteId = 43;
                            break;
                        case 3:
                            spriteId = 39;
                            break;
                        case 4:
                            spriteId = 41;
                            break;
                        default:
                            break;
                    }
                    sprites[1].drawFrame(graphics, 0, 0, 0, 0);
                    // The language logo is aligned to the bottom edge.
                    sprites[spriteId].drawFrame(graphics, 0, 0, screenHeight - sprites[spriteId].getHeight(0), 0);
                } catch (Exception ex) {
                }
                break;
            case 11: {
                int spriteId = 0;
                switch (language) {
                    case 0:
                        spriteId = 40;
                        break;
                    case 1:
                        spriteId = 42;
                        break;
                    case 2:
                        spriteId = 43;
                        break;
                    case 3:
                        spriteId = 39;
                        break;
                    case 4:
                        spriteId = 41;
                        break;
                    default:
                        break;
                }
                sprites[1].drawFrame(graphics, 0, 0, 0, 0);
                sprites[spriteId].drawFrame(graphics, 0, 0, screenHeight - sprites[spriteId].getHeight(0), 0);
                titleRotor.paint(graphics);
                break;
            }
            case 20:
                playScreen.paint(graphics);
                break;
            case 100:
            case 120:
            case 122:
                currentScreen.paint(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Enters screen 46 with target stored. Sprite 23 is loaded first, and the switch to target
     * happens on the next update.
     */
    private void goToScreen(int target) {
        pendingScreen = target;
        loadSprite(23);
        switchState(46);
        returnPending = false;
    }

    /**
     * Builds the game screen for ids 60..69. variant is 2 from screen 100, 1 from screen 120 and 0
     * from the test sequence. Any other id leaves currentScreen unchanged.
     */
    private void createScreen(int id, byte variant) {
        GameScreen screen;

        switch (id) {
            default:
                return;
            case 60:
                screen = new KeypadMemoryScreen(this, variant);
                break;
            case 61:
                screen = new AnswerTheQuestionScreen(this, variant);
                break;
            case 62:
                screen = new ArithmeticScreen(this, variant);
                break;
            case 63:
                screen = new RockPaperScissorsScreen(this, variant);
                break;
            case 64:
                screen = new InvertedNumbersScreen(this, variant);
                break;
            case 65:
                screen = new PredominantNumberScreen(this, variant);
                break;
            case 66:
                screen = new SumScreen(this, variant);
                break;
            case 67:
                screen = new OrbitScreen(this, variant);
                break;
            case 68:
                screen = new RotatingShapesScreen(this, variant);
                break;
            case 69:
                screen = new FollowThePencilScreen(this, variant);
                break;
        }
        currentScreen = screen;
    }

    /**
     * Ends a game and returns to the menu. Bit 4 is cleared so that a hide cannot auto-pause
     * mid-transition, and set again at the end. Reason 3 in modes 0 and 1 saves slots 1 and 2,
     * each of which rewrites slot 0 first. Reason 0 returns to the main or daily menu when asked,
     * otherwise to the daily menu in state 121.
     */
    public final void onFinish(boolean playSound, int reason) {
        stateFlags &= ~4;
        if (reason == 3) {
            switch (currentScreen.mode) {
                case 0:
                case 1: {
                    saveSlot(1);
                    saveSlot(2);
                    break;
                }
            }
        }
        currentScreen.releaseAssets();
        currentScreen = null;
        System.gc();
        textFont = 3;
        loadSprite(34);
        loadSprite(31);
        loadSprite(14);
        switch (reason) {
            case 0:
                if (backToMainMenu) {
                    backToMainMenu = false;
                    playScreen.showMenu(0);
                    playScreen.setState(0);
                } else if (backToDailyMenu) {
                    backToDailyMenu = false;
                    playScreen.showMenu(1);
                    playScreen.setState(0);
                } else {
                    playScreen.showMenu(1);
                    playScreen.setState(121);
                }
                break;
            case 1:
                playScreen.showMenu(1);
                break;
            case 2:
                playScreen.showMenu(5);
                break;
            case 3:
                playScreen.showMenu(0);
                break;
        }
        switchState(20);
        if (playSound) {
            playTrack(32768, -1);
        }
        stateFlags |= 4;
    }

    /**
     * Sets screenId and then does the entry work for the new screen. Some entries switch again, as
     * 7 does to 4 or 142, so screenId is the last screen entered.
     */
    public final void switchState(int newScreen) {
        screenId = newScreen;
        switch (newScreen) {
            case 1:
                loadSprite(16);
                break;
            case 2:
                stateFlags &= ~4;
                for (int i = 0; i <= 2; i++) {
                    // Any slot with no stored data gets defaults, which are written out at once so
                    // that later loads succeed.
                    if (!loadSlot(i)) {
                        allocData(i);
                        saveSlot(i);
                    }
                }
                stateTimer = 0;
                loadSprite(4);
                introRotor = new RotorSprite(0, sprites[4]);
                introRotor.setAnimation((short) 0);
                // Days 366..731 are shifted so that today is day 365. From 732 on, slots 1 and 2
                // are reset and the base moves forward: dayIndex 800 adds (800 - 366 + 1) * 24 =
                // 10440 hours and leaves day 365.
                if (dayIndex >= 366 && dayIndex < 732) {
                    shiftCalendar();
                } else if (dayIndex >= 732) {
                    allocData(1);
                    allocData(2);
                    newPlayer = false;
                    baseHour += (dayIndex - 366 + 1) * 24;
                    baseMillis = baseHour * 3600000L;
                    dayIndex = 365;
                    dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                    saveSlot(0);
                    saveSlot(1);
                    saveSlot(2);
                }
                break;
            case 4:
                introRotor = null;
                unloadSprite(4);
                for (int i = 6; i < 10; i++) {
                    playScreen.init(i);
                }
                playScreen.layout(10);
                playScreen.showMenu(10);
                playScreen.setState(140);
                break;
            case 5:
                if (splashShown) {
                    break;
                }
                stateTimer = 0;
                loadSprite(16);
                splashRotor = new RotorSprite(0, sprites[16]);
                splashRotor.setAnimation((short) 0);
                splashShown = true;
                break;
            case 6: {
                resetData = false;
                playScreen.setCaptions(getText(13), getText(153));
                loadSprite(34);
                textFont = 3;
                loadSprite(33);
                calendar.setTime(new Date(currentMillis));
                // MONTH counts from 0, hence the + 1.
                String startText = new StringBuffer().append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(calendar.get(Calendar.YEAR)).toString();
                calendar.setTime(new Date(baseMillis));
                String currentText = new StringBuffer().append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.DAY_OF_MONTH)).append("/").append(calendar.get(Calendar.YEAR)).toString();
                messageBox = new MenuItem(this, textFont,
                        new StringBuffer().append(getText(150)).append(" ").append(currentText).append(getText(151)).append(" ").append(startText).append(". ").append(getText(152)).toString(), CalendarScreen.panelX, CalendarScreen.panelY + (CalendarScreen.panelHeight >> 1), CalendarScreen.panelWidth, CalendarScreen.panelHeight - fontHeight(), Graphics.VCENTER | Graphics.HCENTER, (byte) 0);
                break;
            }
            case 7: {
                // A confirmed reset rewrites every slot from defaults and reloads it, which
                // recomputes the day index and dates.
                if (resetData) {
                    for (int i = 0; i <= 2; i++) {
                        allocData(i);
                        saveSlot(i);
                        loadSlot(i);
                    }
                }
                newPlayer = false;
                stateTimer = 0;
                messageBox = null;
                // The language screen 142 follows only when no language is set. Otherwise the
                // normal start screen 4 is entered.
                if (!newPlayer && language != -1) {
                    switchState(4);
                    break;
                }
                switchState(142);
                language = -1;
                saveSlot(0);
                break;
            }
            case 10: {
                loadSprite(1);
                loadSprite(16);
                unloadSprite(14);
                int spriteId = 0;
                switch (language) {
                    case 0:
                        spriteId = 40;
                        break;
                    case 1:
                        spriteId = 42;
                        break;
                    case 2:
                        spriteId = 43;
                        break;
                    case 3:
                        spriteId = 39;
                        break;
                    case 4:
                        spriteId = 41;
                        break;
                    default:
                        break;
                }
                loadSprite(spriteId);
                stateTimer = 0;
                splashRotor = null;
                unloadSprite(38);
                stopSound(true);
                System.gc();
                // Track 32770 has the 0x8000 bit, so it counts as looping and repeats until
                // stopped.
                playTrack(32770, -1);
                break;
            }
            case 11: {
                // Input is discarded for ten frames, about 650 ms at the 65 ms frame pace.
                setDelay(10);
                int left = 0;
                switch (language) {
                    case 0:
                        loadSprite(45);
                        left = screenWidth - sprites[45].getWidth(0) >> 1;
                        titleRotor = new RotorSprite(0, sprites[45]);
                        break;
                    case 1:
                        loadSprite(47);
                        left = screenWidth - sprites[47].getWidth(0) >> 1;
                        titleRotor = new RotorSprite(0, sprites[47]);
                        break;
                    case 2:
                        loadSprite(48);
                        left = screenWidth - sprites[48].getWidth(0) >> 1;
                        titleRotor = new RotorSprite(0, sprites[48]);
                        break;
                    case 3:
                        loadSprite(44);
                        left = screenWidth - sprites[44].getWidth(0) >> 1;
                        titleRotor = new RotorSprite(0, sprites[44]);
                        break;
                    case 4:
                        loadSprite(46);
                        left = screenWidth - sprites[46].getWidth(0) >> 1;
                        titleRotor = new RotorSprite(0, sprites[46]);
                        break;
                }
                titleRotor.setAnimation((short) 0);
                // The title is centred horizontally on its own width and vertically on sprite 16's
                // height.
                titleRotor.setPosition(left, screenHeight - sprites[16].getHeight(0) >> 1);
                menuPending = true;
                break;
            }
            case 20:
                // Only the first entry after the title starts the menu music and lays out menu 0.
                // Later entries keep the current menu.
                if (menuPending) {
                    playTrack(32768, -1);
                    playScreen.layout(0);
                    playScreen.showMenu(0);
                    playScreen.setState(0);
                }
                menuPending = false;
                break;
            case 46:
                break;
            case 100:
                createScreen(playScreen.selectedGame, (byte) 2);
                break;
            case 120:
                createScreen(playScreen.selectedGame, (byte) 1);
                break;
            case 122:
                playTrack(32769, -1);
                break;
            case 125:
                break;
            // Resumes a game from the pause menu. Only the first resumeMusic does anything, since
            // it clears paused; stopMusic then halts that track and drops its repeats. The screen
            // returns to state 24 with its timing restored when the saved state was 6, and
            // screenId goes back to resumeScreen.
            case 130:
                playScreen.model.resume();
                playScreen.pauseMenuOpen = false;
                resumeMusic();
                stopMusic();
                resumeMusic();
                currentScreen.setState(24);
                currentScreen.drawn = false;
                if (currentScreen.savedState == 6) {
                    currentScreen.resumeDuration = currentScreen.duration;
                    if (currentScreen.prevDuration > 0L) {
                        currentScreen.setDuration(currentScreen.prevDuration);
                    }
                    currentScreen.elapsed = (int) currentScreen.prevElapsed;
                }
                currentScreen.initLayout(GameScreen.phase);
                if (screenId != resumeScreen) {
                    screenId = resumeScreen;
                }
                playScreen.setCaptions(null, getText(16));
                break;
            case 142:
                introRotor = null;
                unloadSprite(4);
                playScreen.layout(13);
                playScreen.showMenu(13);
                playScreen.setState(140);
                break;
            default:
                break;
        }
    }

    /**
     * frameDelta is the delta most recently passed to phase 202, in milliseconds.
     */
    public final int getElapsedTicks() {
        return (int) frameDelta;
    }

    public final String getGameName(int id) {
        switch (id) {
            case 60:
                return getText(23);
            case 61:
                return getText(30);
            case 62:
                return getText(24);
            case 63:
                return getText(25);
            case 64:
                return getText(26);
            case 65:
                return getText(27);
            case 66:
                return getText(28);
            case 67:
                return getText(29);
            case 68:
                return getText(31);
            case 69:
                return getText(32);
        }
        return null;
    }

    /**
     * Stores the list of game ids and the start position that screen 125 walks through.
     */
    public final void setTestGames(int index, byte[] games, int[] ints) {
        testIndex = index;
        testGames = games;
    }

    public static GameScreen getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Stops the music and queues the info URL, which run requests after the frame.
     */
    public static void requestInfoUrl() {
        stopMusic();
        readInfoUrl();
        openPendingUrl();
    }

    /**
     * Sound and music share one toggle. Turning it on restarts the menu music unless the pause
     * menu is open or the play screen is in state 141.
     */
    public final void setAudioEnabled(boolean on) {
        if (on != isSoundEnabled()) {
            setAudioFlags(on, on);
            if (on && !playScreen.pauseMenuOpen && playScreen.state != 141) {
                playTrack(32768, -1);
            }
        }
    }

    public static boolean isSoundEnabled() {
        if (!isSoundOn() && !isMusicOn()) {
            return false;
        }
        return true;
    }

    /**
     * The 500 ms buzz happens only when vibration was just turned on, because vibrate does nothing
     * while it is off.
     */
    public static void setVibrate(boolean on) {
        if (on != isVibrateOn()) {
            applyVibrate(on);
            vibrate(500);
        }
    }

    /**
     * Resets one save slot in memory and sets newPlayer. Slot 0 covers the dates and vibration.
     * Slot 1 holds the per-day nibbles: 183 bytes, two days each, for 366 days. Slot 2 holds the
     * day tables, with three bytes a day in sessionScores (1098). The -128 fill is also what
     * shiftCalendar writes for cleared days.
     */
    private void allocData(int index) {
        newPlayer = true;
        switch (index) {
            case 0: {
                applyVibrate(true);
                calendar.setTime(new Date(currentMillis));
                Date time = calendar.getTime();
                // Day 0 starts now, and baseHour is the whole number of hours since the epoch, so
                // 7,200,000 ms gives 2.
                baseHour = (int) (time.getTime() / 3600000L);
                baseMillis = time.getTime();
                currentMillis = time.getTime();
                savedHour = 0;
                break;
            }
            case 1:
                dayBits = new byte[183];
                break;
            case 2:
                categoryPointsB = new byte[366];
                categoryPointsC = new byte[366];
                categoryPointsA = new byte[366];
                dayCosts = new byte[366];
                sessionScores = new byte[1098];
                for (int i = 0; i < sessionScores.length; i++) {
                    sessionScores[i] = -128;
                }
                bestScores = new byte[10];
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = -128;
                }
                break;
        }
    }

    /**
     * Sets flag bit (0..3) for today. On day 5, bit 2 goes to byte 2 at shift 6, the high nibble
     * because the day is odd. Days past the table are ignored.
     */
    public final void setDayBit(int bit) {
        if (dayIndex >> 1 < dayBits.length) {
            int shift;
            if (dayIndex % 2 == 0) {
                shift = bit;
            } else {
                shift = bit + 4;
            }
            dayBits[dayIndex >> 1] = (byte) (dayBits[dayIndex >> 1] | 1 << shift);
        }
    }

    /**
     * With which 1, returns how many of bits 0..2 are set for today; otherwise returns bit 3 as 0
     * or 1. Nibble 1011 in binary gives a count of 2 and a flag of 1.
     */
    public final int getDayStatus(int which) {
        int shift = dayIndex % 2 * 4;
        int count = 0;
        int flag = 0;
        if ((dayBits[dayIndex / 2] & 1 << 0 + shift) != 0) {
            count++;
        }
        if ((dayBits[dayIndex / 2] & 1 << 1 + shift) != 0) {
            count++;
        }
        if ((dayBits[dayIndex / 2] & 1 << 2 + shift) != 0) {
            count++;
        }
        if ((dayBits[dayIndex / 2] & 1 << 3 + shift) != 0) {
            flag = 1;
        }
        if (which == 1) {
            return count;
        }
        return flag;
    }

    /**
     * Saving any other slot rewrites slot 0 first. Slot 0 is 10 bytes: vibration byte, base hour,
     * current hour, language. Slot 2 writes the tables in the order loadSlot reads them, 4 * 366 +
     * 1098 + 10 = 2572 bytes.
     */
    public final boolean saveSlot(int slot) {
        if (slot != 0) {
            saveSlot(0);
        }
        switch (slot) {
            case 0:
                // 1 + 4 + 4 + 1 bytes, matching the reads in loadSlot case 0.
                saveBuffer = new byte[10];
                saveBufferPos = 0;
                writeByte(isVibrateOn() ? (byte) 1 : (byte) 0);
                writeInt(baseHour);
                // Stores the construction time in hours as the saved hour that loadSlot checks for
                // a clock set backwards.
                writeInt((int) (currentMillis / 3600000L));
                writeByte(language);
                break;
            case 1:
                // Slot 1 is written straight from the dayBits array without copying.
                saveBuffer = dayBits;
                saveBufferPos = 0;
                break;
            case 2:
            // Slot 3 writes the same tables as slot 2, into record 4.
            case 3:
                saveBuffer = new byte[categoryPointsC.length + categoryPointsB.length + categoryPointsA.length + dayCosts.length + sessionScores.length + bestScores.length];
                saveBufferPos = 0;
                for (int i = 0; i < categoryPointsA.length; i++) {
                    writeByte(categoryPointsA[i]);
                }
                for (int i = 0; i < categoryPointsB.length; i++) {
                    writeByte(categoryPointsB[i]);
                }
                for (int i = 0; i < categoryPointsC.length; i++) {
                    writeByte(categoryPointsC[i]);
                }
                for (int i = 0; i < dayCosts.length; i++) {
                    writeByte(dayCosts[i]);
                }
                for (int i = 0; i < sessionScores.length; i++) {
                    writeByte(sessionScores[i]);
                }
                for (int i = 0; i < bestScores.length; i++) {
                    writeByte(bestScores[i]);
                }
                break;
        }
        // A failed write returns false and raises the error screen. The buffer reference is
        // dropped either way.
        boolean ok = writeRecord(slot, saveBuffer);
        saveBuffer = null;
        return ok;
    }

    /**
     * Returns false when the record is missing, empty or unreadable, and switchState(2) then
     * creates defaults. Fields are read in the order saveSlot wrote them.
     */
    public final boolean loadSlot(int slot) {
        recordData = readRecordBytes(slot);
        if (recordData == null) {
            return false;
        }
        recordPos = 0;
        switch (slot) {
            case 0: {
                applyVibrate(readRecordByte() == 1);
                baseHour = readInt();
                baseMillis = baseHour * 3600000L;
                savedHour = readInt();
                // Whole days from the base in hours, corrected by calendar dates so that the count
                // follows local days. With base at 10:00 and now 70 hours later at 08:00: 70 / 24
                // = 2, but the date two days on is one day short of today's, so dayIndex becomes
                // 3. Across a month boundary only one day is added.
                dayIndex = (int) ((currentMillis / 3600000L - baseHour) / 24L);
                calendar.setTime(new Date((baseHour + dayIndex * 24L) * 3600000L));
                int day1 = calendar.get(Calendar.DAY_OF_MONTH);
                int month1 = calendar.get(Calendar.MONTH);
                calendar.setTime(new Date(currentMillis));
                int day2 = calendar.get(Calendar.DAY_OF_MONTH);
                if (month1 == calendar.get(Calendar.MONTH)) {
                    dayIndex += day2 - day1;
                } else {
                    dayIndex += 1;
                }
                // A saved current hour later than now means the clock went back; clockBack then
                // sends start-up to the message screen.
                if (currentMillis / 3600000L < savedHour) {
                    clockBack = true;
                }
                dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
                language = readRecordByte();
                if (language == -1) {
                    // A stored -1 means no language was chosen. It loads as 0 with newPlayer set,
                    // so start-up opens the language screen.
                    language = 0;
                    newPlayer = true;
                }
                break;
            }
            case 1:
                dayBits = new byte[183];
                for (int i = 0; i < dayBits.length; i++) {
                    dayBits[i] = readRecordByte();
                }
                break;
            case 2:
                categoryPointsA = new byte[366];
                for (int i = 0; i < categoryPointsA.length; i++) {
                    categoryPointsA[i] = readRecordByte();
                }
                categoryPointsB = new byte[366];
                for (int i = 0; i < categoryPointsB.length; i++) {
                    categoryPointsB[i] = readRecordByte();
                }
                categoryPointsC = new byte[366];
                for (int i = 0; i < categoryPointsC.length; i++) {
                    categoryPointsC[i] = readRecordByte();
                }
                dayCosts = new byte[366];
                for (int i = 0; i < dayCosts.length; i++) {
                    dayCosts[i] = readRecordByte();
                }
                sessionScores = new byte[1098];
                bestScores = new byte[10];
                for (int i = 0; i < sessionScores.length; i++) {
                    sessionScores[i] = readRecordByte();
                }
                for (int i = 0; i < bestScores.length; i++) {
                    bestScores[i] = readRecordByte();
                }
                break;
        }
        recordData = null;
        return true;
    }

    /**
     * Drops the oldest days so that today lands at index 365, clears the freed days, moves the
     * base forward and saves all slots. With dayIndex 370 the shift is 5: whole bytes move by 2
     * (four days), one nibble step moves the fifth, the per-day tables move by 5, and baseHour
     * gains 120.
     */
    public final void shiftCalendar() {
        int shift = dayIndex - 366 + 1;
        if (shift >> 1 > 0) {
            for (int i = 0; i < dayBits.length - (shift >> 1); i++) {
                dayBits[i] = dayBits[i + (shift >> 1)];
            }
            for (int i = dayBits.length - (shift >> 1); i < dayBits.length; i++) {
                dayBits[i] = 0;
            }
        }
        // an odd shift moves the half-byte day entries by one nibble
        if (shift % 2 == 1) {
            for (int i = 0; i < dayBits.length - 1; i++) {
                // Each byte takes its own high nibble as the new low nibble and the next byte's
                // low nibble as the new high nibble, moving every day one place earlier.
                dayBits[i] = (byte) ((dayBits[i] & 0xF0) >> 4);
                dayBits[i] += (byte) ((dayBits[i + 1] & 0xF) << 4);
            }
            dayBits[dayBits.length - 1] = (byte) ((dayBits[dayBits.length - 1] & 0xF0) >> 4);
        }
        // sessionScores moves in three-byte groups, one group per day.
        for (int i = 0; i < 366 - shift; i++) {
            categoryPointsA[i] = categoryPointsA[i + shift];
            categoryPointsB[i] = categoryPointsB[i + shift];
            categoryPointsC[i] = categoryPointsC[i + shift];
            dayCosts[i] = dayCosts[i + shift];
            sessionScores[i * 3] = sessionScores[(i + shift) * 3];
            sessionScores[i * 3 + 1] = sessionScores[(i + shift) * 3 + 1];
            sessionScores[i * 3 + 2] = sessionScores[(i + shift) * 3 + 2];
        }
        for (int i = 366 - shift; i < 366; i++) {
            categoryPointsA[i] = 0;
            categoryPointsB[i] = 0;
            categoryPointsC[i] = 0;
            dayCosts[i] = 0;
            sessionScores[i * 3] = -128;
            sessionScores[i * 3 + 1] = -128;
            sessionScores[i * 3 + 2] = -128;
        }
        baseHour += shift * 24;
        dayIndex = 365;
        dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
        baseMillis = baseHour * 3600000L;
        saveSlot(0);
        saveSlot(1);
        saveSlot(2);
    }

    public final int getTestsDone() {
        return getDayStatus(1);
    }

    /**
     * The corner arc is width / 16 + 2, capped at the height. Width 160 and height 20 give 12;
     * width 400 and height 20 give 27, capped to 20.
     */
    public static void fillRoundBox(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        int arcW;
        int arcH;
        if ((width >> 4) + 2 > height) {
            arcW = height;
            arcH = height;
        } else {
            arcW = (width >> 4) + 2;
            arcH = (width >> 4) + 2;
        }
        graphics.fillRoundRect(x, y, width, height, arcW, arcH);
    }

    public static int stringWidth(String text) {
        return measureBytes(encodeText(text));
    }

    /**
     * Adds back the letterSpacing that measureRange drops after the last glyph, giving the advance
     * of one character.
     */
    public static int charWidth(char c) {
        return stringWidth(String.valueOf(c)) + letterSpacing;
    }

    public static int fontHeight() {
        // A 13-pixel font reports 14 for layout; every other height is returned as is.
        if (fontHeight == 13) {
            return 14;
        }
        return fontHeight;
    }

    /**
     * Always leaves the clip at the full screen, whatever it was before the call.
     */
    public static void drawStringClipped(Graphics graphics, String text, int x, int y, int flags) {
        drawBytes(graphics, encodeText(text), x, y, flags);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawTextById(Graphics graphics, int id, int x, int y, int flags) {
        drawTextId(graphics, id, x, y, flags);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    public static void drawChar(Graphics graphics, char c, int x, int y, int flags) {
        drawStringClipped(graphics, String.valueOf(c), x, y, flags);
    }

    public static int frameHeight(int index, int frame) {
        return sprites[index].getHeight(frame);
    }

    public static int frameWidth(int index, int frame) {
        return sprites[index].getWidth(frame);
    }

    public static int readStreamInt(InputStream stream) {
        try {
            // Big-endian, unlike readIntLE.
            return (stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8
                    | stream.read() & 0xFF;
        } catch (IOException ex) {
        }
        return 0;
    }

    public static byte readRecordByte() {
        return recordData[recordPos++];
    }

    public static boolean anyKeyPressed() {
        if (pressedKeys != 0L) {
            return true;
        }
        return false;
    }

    /**
     * Copies the record's bytes. Null means the record is missing or empty, as the seeded records
     * are.
     */
    private static byte[] readRecordBytes(int slot) {
        ByteArrayInputStream stream = readRecord(slot);
        if (stream == null) {
            return null;
        }
        int available = stream.available();
        if (available == 0) {
            return null;
        }
        byte[] data = new byte[available];
        for (int i = 0; i < available; i++) {
            data[i] = (byte) stream.read();
        }
        return data;
    }

    private static int readInt() {
        // Big-endian, matching writeInt. The first byte is left signed, so negative values come
        // back with their sign.
        return recordData[recordPos++] << 24 | (recordData[recordPos++] & 0xFF) << 16 | (recordData[recordPos++] & 0xFF) << 8 | recordData[recordPos++] & 0xFF;
    }

    private static void writeByte(byte value) {
        saveBuffer[saveBufferPos] = value;
        saveBufferPos++;
    }

    /**
     * Big-endian: 258 is written as 0, 0, 1, 2.
     */
    private static void writeInt(int value) {
        saveBuffer[saveBufferPos] = (byte) (value >> 24);
        saveBufferPos++;
        saveBuffer[saveBufferPos] = (byte) (value >> 16 & 0xFF);
        saveBufferPos++;
        saveBuffer[saveBufferPos] = (byte) (value >> 8 & 0xFF);
        saveBufferPos++;
        saveBuffer[saveBufferPos] = (byte) (value & 0xFF);
        saveBufferPos++;
    }

    private static boolean writeRecord(int slot, byte[] data) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream(data.length);
        for (int i = 0; i < data.length; i++) {
            stream.write(data[i]);
        }
        return writeStream(slot, stream);
    }

    /**
     * Uses font 1 and draws a band five lines tall, centred, with an inner band inset by a third
     * of a line. With a 14-pixel line the band is 70 tall with a 4-pixel inset, starting at y 85
     * on a 240-pixel screen. The menu is created on first use and rebuilt after restoreLayout
     * drops it.
     */
    private void drawPauseScreen(Graphics graphics) {
        selectFont(1);
        setFontFrame(0);
        highlightFont = 1;
        int height = 5 * fontHeight();
        int gap = fontHeight() / 3;
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(10996598);
        graphics.fillRect(0, screenHeight - height >> 1, screenWidth, height);
        graphics.setColor(16513524);
        graphics.fillRect(0, (screenHeight - height >> 1) + gap, screenWidth, height - 2 * gap);

        if (pauseMenu == null) {
            createPauseMenu();
        }
        pauseMenu.paint(graphics);
    }

    private void createPauseMenu() {
        // Text 149 is centred in a box five lines tall at mid-screen, the same height as the band
        // drawn behind it.
        pauseMenu = new MenuItem(this, highlightFont, getTextBytes(149), 0, screenHeight >> 1, screenWidth, 5 * fontHeight(), Graphics.VCENTER | Graphics.HCENTER, (byte) 0);
    }

    /**
     * Records where to resume, but only inside a game and when the pause menu is not open. State
     * 24 never overwrites savedState, so the state from before the pause is kept.
     */
    private void saveScreenState() {
        if ((screenId == 100 || screenId == 122 || screenId == 120) && !playScreen.pauseMenuOpen) {
            if (currentScreen.state != 24) {
                currentScreen.savedState = currentScreen.state;
            }
            currentScreen.resumeElapsed = currentScreen.elapsed;
            if (resumeScreen != screenId) {
                resumeScreen = screenId;
            }
        }
    }

    /**
     * Dropping pauseMenu makes drawPauseScreen rebuild it on the next pause. Ends with
     * highlightFont as the active font.
     */
    private void restoreLayout() {
        selectFont(currentFont());
        pauseMenu = null;
        selectFont(highlightFont);
        configureLayout();
    }
}
