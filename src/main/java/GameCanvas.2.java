import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas
        extends Canvas
        implements Runnable {

    // <editor-fold defaultstate="collapsed" desc="General">
    public static GameCanvas instance;
    public static int flags = 0, keysPrevious = 0, frame = 0, frame2 = 0;
    private static byte[] dataBuffer;
    private static byte[] fileBuffer;
    public static long lastFrameTime;
    public static String archiveName = "PMDATA";
    public static boolean enabled2 = true;
    private static long startTime;
    private static boolean[] channelLooping;
    private static boolean[] cellHidden;
    private static String[] labels3;
    private static Sound[] sounds;
    private static Player[] players;
    private static Player[] loopPlayers;
    public static DataInputStream input = null;
    public static int entryLength;
    public static boolean inGame = false;
    public static int lastButton = -1;
    public static int lastMusic = -1;
    public static int currentEntry = -1;
    public static boolean usingCache;
    public static byte[][] entryData;
    public static int cachePos = 0;
    public static short[] entryIds;
    public static byte[] byteTable;
    public static int[] entryOffsets;
    public static byte[] textData;
    public static int[] entrySizes;
    public static int entryCount;
    private static int crcPoly = 4129;
    private static int[] crcTable = new int[256];
    public static String[] keyNames;
    public static byte[] chunkBuffer;
    public static int cachedStringIndex = -1;
    public static short cursor;
    private static int cellX, cellY, cellSize;
    private static int[][][] frameSprites;
    private static int[][][] collisionData;
    private static int[][] frameSpriteIds;
    private static byte[][] frameCodesA;
    private static byte[][] frameCodesB;
    private static int[] bankIndex;
    private static int[] bankSize;
    private static boolean[] bankLooping;
    private static int activeSlotA, activeSlotB;
    public static int[] itemIndices;
    public static int[] itemCounts;
    public static Image[] images;
    public static Image[] fontImages;
    public static int[] charWidths;
    public static int[] rowOffsets;
    public static int[] fontHeights;
    public static int[] fontExtra;
    public static short[][] charOffsets;
    public static byte[][] bytes2;
    public static short[][] charIndex2;
    public static Graphics graphics;
    private static long timerA;
    private static long timerB;
    private static long startTime2;
    private static long timerD;
    private static Display display;
    public static int[][] valueGrid;
    public static int[][] indexGrid;
    public static int spacingSmall = 32;
    public static int spacingLarge = 64;
    public static int spacingRow = 17;

    /**
     * Drops every cached entry and switches reads back to the stream.
     */
    public static final void allocEntries(final int count) {
        GameCanvas.entryData = new byte[count][];
        GameCanvas.usingCache = false;
    }

    /**
     * Reads entryLength bytes from input at its current position into a fresh cache slot. The loop
     * repeats because a single read may return fewer bytes than asked.
     */
    public static final void loadEntry(final int entry) {
        try {
            GameCanvas.currentEntry = entry;
            GameCanvas.usingCache = true;
            GameCanvas.cachePos = 0;
            GameCanvas.entryData[entry] = new byte[GameCanvas.entryLength];
            int zero = 0;
            int offset = 0;
            int remaining = GameCanvas.entryLength;
            while (remaining > 0) {
                final int count = GameCanvas.input.read(GameCanvas.entryData[entry], offset, remaining);
                remaining -= count;
                offset += count;
            }
            // Entries stored at the same place in the same file share the loaded bytes
            for (int other = 0; other < GameCanvas.entryCount; ++other) {
                if (other != entry
                        && GameCanvas.entryOffsets[other] == GameCanvas.entryOffsets[entry] && GameCanvas.textData[other] == GameCanvas.textData[entry]) {
                    GameCanvas.entryData[other] = GameCanvas.entryData[entry];
                }
            }
            // The bytes were consumed from input, so the tracked file position must move by the
            // same amount for later skips in seekEntry.
            GameCanvas.lastButton += GameCanvas.entryLength;
        } catch (final Exception ex) {
        }
    }

    /**
     * Reads the entry table from /head.bfc. Each record is 10 bytes: a 2-byte id, a signed preload
     * byte, a 3-byte big-endian offset, a file-number byte and a 3-byte big-endian size. Any
     * exception ends the table early, but the arrays are still allocated at the full count.
     */
    public static final void loadHeader() {
        // lastMusic of -1 matches no file number, so the first seekEntry always reopens instead of
        // reading on from head.bfc.
        GameCanvas.lastMusic = -1;
        GameCanvas.lastButton = 0;
        initCrcTable();
        try {
            final String name = "/head.bfc";
            GameCanvas.input = new DataInputStream(name.getClass().getResourceAsStream(name));
            int count;
            GameCanvas.entryCount = count = GameCanvas.input.readUnsignedShort();
            GameCanvas.entryIds = new short[count];
            GameCanvas.byteTable = new byte[count];
            GameCanvas.entryOffsets = new int[count];
            GameCanvas.textData = new byte[count];
            GameCanvas.entrySizes = new int[count];
            for (int i = 0; i < count; ++i) {
                GameCanvas.entryIds[i] = (short) GameCanvas.input.readUnsignedShort();
                GameCanvas.byteTable[i] = GameCanvas.input.readByte();
                // Three unsigned bytes form a 24-bit offset, so 0x01 0x02 0x03 gives 66051 and the
                // largest offset is 16777215.
                GameCanvas.entryOffsets[i] = GameCanvas.input.readUnsignedByte() << 16 | GameCanvas.input.readUnsignedByte() << 8 | GameCanvas.input.readUnsignedByte();
                GameCanvas.textData[i] = (byte) GameCanvas.input.readUnsignedByte();
                // entryLength is also written here, so after the loop it holds the size of the
                // last record until the next seek.
                GameCanvas.entrySizes[i] = GameCanvas.entryLength = (GameCanvas.input.readUnsignedByte() << 16 | GameCanvas.input.readUnsignedByte() << 8 | GameCanvas.input.readUnsignedByte());
            }
        } catch (final Exception ex) {
        }
        GameCanvas.allocEntries(GameCanvas.entryCount);
    }

    // CRC-16 lookup table for the polynomial in crcPoly
    public static final void initCrcTable() {
        for (int i = 0; i < 256; ++i) {
            int crc = 0;
            int shifted = i << 8;
            for (int bit = 0; bit < 8; ++bit) {
                int next;
                // This is an MSB-first update with polynomial 4129 (0x1021). Masking to 16 bits
                // after each shift keeps the value inside a table slot.
                if (((crc ^ shifted) & 0x8000) != 0x0) {
                    next = (crc << 1 ^ GameCanvas.crcPoly);
                } else {
                    next = crc << 1;
                }
                shifted <<= 1;
                crc = (next & 0xFFFF);
            }
            GameCanvas.crcTable[i] = crc;
        }
    }

    /**
     * Hashes a resource name to the 16-bit id used in the entry table. The CRC starts at 0xFFFF
     * and feeds each char as its high byte and then its low byte. For plain ASCII names the high
     * byte is 0, so every char adds a zero byte before its code.
     */
    public static final short crc16(final String text) {
        int crc = 65535;
        for (int i = 0; i < text.length(); ++i) {
            char ch;
            final byte hi = (byte) ((ch = text.charAt(i)) >> 8);
            final int tmp = (GameCanvas.crcTable[(hi ^ crc >> 8) & 0xFF] ^ crc << 8) & 0xFFFF;
            crc = (GameCanvas.crcTable[((byte) (ch & 0xFF) ^ tmp >> 8) & 0xFF] ^ tmp << 8) & 0xFFFF;
        }
        return (short) (crc & 0xFFFF);
    }

    /**
     * Always returns a new array, copied from the cache when the entry is loaded.
     */
    public static final byte[] readEntry(final short id) {
        if (!seekEntry(id)) {
            return null;
        }
        final byte[] data = new byte[GameCanvas.entryLength];
        readFully(data, 0, GameCanvas.entryLength);
        return data;
    }

    /**
     * Returns the cached array itself when loaded, so changes to it are seen by every entry
     * sharing it.
     */
    public static final byte[] getEntryBytes(final short id) {
        int entry;
        if ((entry = indexOfKey(id)) < 0) {
            return null;
        }
        if (GameCanvas.entryData[entry] != null) {
            return GameCanvas.entryData[entry];
        }
        return readEntry(id);
    }

    public static final short[] readShortArray(final short id) {
        if (!seekEntry(id)) {
            return null;
        }
        final short[] values = new short[GameCanvas.entryLength / 2];
        for (int i = 0; i < values.length; ++i) {
            values[i] = readShort();
        }
        return values;
    }

    /**
     * Trailing bytes beyond a multiple of 4 are ignored, so a 10-byte entry gives 2 ints.
     */
    public static final int[] readIntArray(final short id) {
        if (!seekEntry(id)) {
            return null;
        }
        final int[] values = new int[GameCanvas.entryLength / 4];
        for (int i = 0; i < values.length; ++i) {
            values[i] = readInt();
        }
        return values;
    }

    public static final boolean openResource(final String name) {
        // First, check it exist in archive.
        final short entryId = crc16(name);
        boolean found;
        if ((found = seekEntry(entryId))) {
            return true;
        }
        // Otherwise, open it as a plain resource.
        try {
            Object o = null;
            final String filename = "/" + name;
            InputStream stream;
            if ((stream = filename.getClass().getResourceAsStream(filename)) == null) {
                return false;
            }
            GameCanvas.input = new DataInputStream(stream);
        } //
        catch (final Exception ex) {
            return false;
        }
        return true;
    }

    /**
     * Positions every read helper at the start of entry id and sets entryLength to its size. A
     * negative index means the id is unknown and returns false. Entries already in entryData are
     * read from memory. Otherwise input is moved forward in the open file or a new file is opened.
     * Returns false only for an unknown id or when opening or skipping throws. When inGame is set,
     * advance() runs first, so loadStrings clears inGame around its own seek.
     */
    public static final boolean seekEntry(final short id) {
        if (GameCanvas.inGame) {
            advance();
        }
        final int entry;
        GameCanvas.currentEntry = (entry = indexOfKey(id));
        GameCanvas.cachePos = 0;
        GameCanvas.usingCache = false;
        if (entry < 0 || GameCanvas.entryData[entry] == null) {
            if (entry == -1) {
                return false;
            }
            GameCanvas.entryLength = GameCanvas.entrySizes[entry];
            // Streams only move forward, so input can be reused only when it is the same file
            // (lastMusic) and lastButton has not yet passed the entry's offset. Otherwise the file
            // is closed and reopened.
            if (GameCanvas.lastMusic == GameCanvas.textData[entry] && GameCanvas.lastButton <= GameCanvas.entryOffsets[entry]) {
                skipBytes(GameCanvas.entryOffsets[entry] - GameCanvas.lastButton);
                // A non-negative byteTable value pulls the whole entry into entryData on first
                // use. Later seeks to it, or to any entry sharing its bytes, then take the cached
                // branch.
                if (GameCanvas.byteTable[entry] >= 0 && GameCanvas.entryData[entry] == null) {
                    loadEntry(entry);
                }
                return true;
            }
            try {
                if (GameCanvas.input != null) {
                    closeStream();
                }
                // The file name is the entry's file number in decimal, so file number 3 opens
                // /3.bfc.
                GameCanvas.input = new DataInputStream(instance.getClass().getResourceAsStream("/" + GameCanvas.textData[entry] + ".bfc"));
                GameCanvas.input.skip(GameCanvas.entryOffsets[entry]);
                GameCanvas.lastMusic = GameCanvas.textData[entry];
                GameCanvas.lastButton = GameCanvas.entryOffsets[entry];
                if (GameCanvas.byteTable[entry] >= 0 && GameCanvas.entryData[entry] == null) {
                    loadEntry(entry);
                }
            } catch (final Exception ex) {
                return false;
            }
            return true;
        }
        // The cached branch returns true and leaves usingCache set, so reads come from
        // entryData[currentEntry] from position 0.
        GameCanvas.entryLength = GameCanvas.entrySizes[entry];
        return GameCanvas.usingCache = true;
    }

    /**
     * In cached mode only cachePos moves. Otherwise skip may return less than asked, so it is
     * repeated until done.
     */
    public static final void skipBytes(final int count) {
        if (GameCanvas.usingCache) {
            GameCanvas.cachePos += count;
            return;
        }
        GameCanvas.lastButton += count;
        try {
            int remaining = count;
            while (remaining > 0) {
                remaining -= GameCanvas.input.skip(remaining);
            }
        } catch (final Exception ex) {
        }
    }

    /**
     * Cached reads copy from entryData without touching input. Stream reads loop because read may
     * return less than asked. Returns null if the stream throws.
     */
    public static final byte[] readFully(final byte[] buffer,
            int offset, int length) {
        if (GameCanvas.usingCache) {
            System.arraycopy(GameCanvas.entryData[GameCanvas.currentEntry], GameCanvas.cachePos, buffer, offset, length);
            GameCanvas.cachePos += length;
            return buffer;
        }
        // Every stream read adds to lastButton, which seekEntry relies on to know the position in
        // the open file.
        GameCanvas.lastButton += length;
        int zero = 0;
        try {
            while (length > 0) {
                final int count = GameCanvas.input.read(buffer, offset, length);
                length -= count;
                offset += count;
            }
        } catch (final Exception ex) {
            return null;
        }
        return buffer;
    }

    /**
     * On a stream error this returns -1, which no real value in 0..65535 can equal. readShort,
     * readByte and readInt also return -1, but there it is a valid value too.
     */
    public static final int readUnsignedShort() {
        int value;
        if (GameCanvas.usingCache) {
            value = ((GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos] & 0xFF) << 8 | (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos + 1] & 0xFF));
            GameCanvas.cachePos += 2;
        } else {
            GameCanvas.lastButton += 2;
            try {
                value = GameCanvas.input.readUnsignedShort();
            } catch (final Exception ex) {
                return -1;
            }
        }
        return value;
    }

    public static final short readShort() {
        short value;
        if (GameCanvas.usingCache) {
            value = (short) (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos] << 8 | (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos + 1] & 0xFF));
            GameCanvas.cachePos += 2;
        } else {
            GameCanvas.lastButton += 2;
            try {
                value = GameCanvas.input.readShort();
            } catch (final Exception ex) {
                return -1;
            }
        }
        return value;
    }

    public static final int readUnsignedByte() {
        int value;
        if (GameCanvas.usingCache) {
            value = (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos] & 0xFF);
            GameCanvas.cachePos++;
        } else {
            GameCanvas.lastButton++;
            try {
                value = GameCanvas.input.readUnsignedByte();
            } catch (final Exception ex) {
                return -1;
            }
        }
        return value;
    }

    public static final byte readByte() {
        byte value;
        if (GameCanvas.usingCache) {
            value = GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos];
            GameCanvas.cachePos++;
        } else {
            GameCanvas.lastButton++;
            try {
                value = GameCanvas.input.readByte();
            } catch (final Exception ex) {
                return -1;
            }
        }
        return value;
    }

    public static final int readInt() {
        int value;
        if (GameCanvas.usingCache) {
            value = ((GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos] & 0xFF) << 24 | (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos + 1] & 0xFF) << 16 | (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos + 2] & 0xFF) << 8 | (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos + 3] & 0xFF));
            GameCanvas.cachePos += 4;
        } else {
            GameCanvas.lastButton += 4;
            try {
                value = GameCanvas.input.readInt();
            } catch (final Exception ex) {
                return -1;
            }
        }
        return value;
    }

    /**
     * Resetting lastMusic forces the next seekEntry to reopen a file.
     */
    public static final void closeStream() {
        try {
            GameCanvas.input.close();
            GameCanvas.lastMusic = (GameCanvas.currentEntry = -1);
        } catch (final Exception ex) {
        }
        final DataInputStream input = null;
        GameCanvas.input = input;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Text Resource">
    // Text Resource
    public static final void selectTextEntry(final short entry) {
        clearStringCache();
        GameCanvas.cursor = entry;
    }

    public static final void clearStringCache() {
        GameCanvas.keyNames = null;
        GameCanvas.cachedStringIndex = -1;
    }

    /**
     * Loads one string group from the entry selected by cursor. The layout is: a char-width flag
     * byte, a group count byte, two bytes of offset per group, then groups. Each group holds a
     * 2-byte string count, 4 bytes per string (length, offset), then the strings. With sub < 0 the
     * whole group is cached in keyNames with its flag bytes in chunkBuffer. An index or sub past
     * the end returns the previous keyNames unchanged.
     */
    public static final String[] loadStrings(final int index, final int sub) {
        // Only whole-group loads are served from the cache. A single-string request always reads
        // again.
        if (sub < 0 && index == GameCanvas.cachedStringIndex) {
            return GameCanvas.keyNames;
        }
        final boolean inGameSaved = GameCanvas.inGame;
        GameCanvas.inGame = false;
        if (!seekEntry(GameCanvas.cursor)) {
            GameCanvas.keyNames = null;
            GameCanvas.chunkBuffer = null;
        }
        GameCanvas.inGame = inGameSaved;
        // Read flag first
        final int flagA = readUnsignedByte();
        final int count = readUnsignedByte();
        if (index >= count) {
            return GameCanvas.keyNames;
        }
        skipBytes(index * 2);
        final int offA;
        // The group offset counts from the end of the offset table, so the rest of the table is
        // skipped along with it.
        skipBytes((offA = readUnsignedShort()) + (count - index - 1) * 2);

        int offB;
        final int strCount;
        final int[] lengths = new int[strCount = readUnsignedShort()];
        if (sub < 0) {
            GameCanvas.keyNames = new String[strCount];
            GameCanvas.chunkBuffer = new byte[strCount];
            GameCanvas.cachedStringIndex = index;
            // Per-string offsets are read but not used in this branch. Strings must therefore lie
            // back to back in table order.
            for (int i = 0; i < strCount; ++i) {
                lengths[i] = readUnsignedShort();
                offB = readUnsignedShort();
            }
        } else {
            if (sub >= strCount) {
                return GameCanvas.keyNames;
            }
            skipBytes(sub * 4);
            lengths[0] = readUnsignedShort();
            skipBytes((offB = readUnsignedShort()) + (strCount - sub - 1) * 4);
        }
        for (int i = 0; i < strCount; ++i) {
            // Stored lengths include one leading flag unit. A length of 6 means one flag unit and
            // 5 chars. flagA of 1 means 8-bit units, any other value means 16-bit units.
            --lengths[i];
            int flagB = 0;
            final char[] chars = new char[lengths[i]];
            if (flagA == 1) {
                flagB = readUnsignedByte();
                for (int j = 0; j < lengths[i]; ++j) {
                    chars[j] = (char) readUnsignedByte();
                }
            } else {
                flagB = readUnsignedShort();
                for (int j = 0; j < lengths[i]; ++j) {
                    chars[j] = (char) readUnsignedShort();
                }
            }
            final String key = String.valueOf(chars);
            if (sub >= 0) {
                break;
            }
            GameCanvas.chunkBuffer[i] = (byte) flagB;
            GameCanvas.keyNames[i] = key;
        }
        return GameCanvas.keyNames;
    }

    /**
     * packed holds the group in its high 16 bits and the string in its low 16 bits. For example,
     * 0x00030002 is string 2 of group 3.
     */
    public static final String getString(final int packed) {
        final int index = packed >> 16;
        if (GameCanvas.cachedStringIndex != index) {
            loadStrings(index, -1);
        }
        return GameCanvas.keyNames[packed & 0xFFFF];
    }

    public static final String getCyclicString(final int index) {
        if (GameCanvas.cachedStringIndex != index) {
            loadStrings(index, -1);
        }
        // Picks one string of the group by nextRandom24() modulo its size. An empty group would
        // make this a division by zero.
        return GameCanvas.keyNames[nextRandom24() % GameCanvas.keyNames.length];
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Frames, slots and fonts">
    public static final int toFixed(final int x) {
        return x << 16;
    }

    /**
     * The long product avoids overflow. 1.5 (98304) times 2 (131072) gives 196608, which is 3.0.
     */
    public static final int fixedMultiply(final int x, final int y) {
        return (int) ((long) x * y >> 16);
    }

    /**
     * Indexed by bank number, as collisionData is filled per bank.
     */
    public static final int[] getFrameBoxes(final int f) {
        return GameCanvas.collisionData[f][0];
    }

    public static final int[] getFrameAltBoxes(final int f) {
        return GameCanvas.collisionData[f][1];
    }

    /**
     * Switching to another bank resets the frame to 0, while reselecting the same bank keeps it.
     * The string group of the first frame is preloaded so getFrameName finds it cached. The bank
     * needs at least one frame.
     */
    public static final void setBank(final int id) {
        GameCanvas.cellY = id;
        if (GameCanvas.cellX != GameCanvas.cellY) {
            GameCanvas.cellSize = 0;
        }
        GameCanvas.cellX = GameCanvas.cellY;
        loadStrings(GameCanvas.frameSpriteIds[GameCanvas.cellY][0] >> 16, -1);
    }

    /**
     * Each key test fires only on the frame where the bit is set in flags and clear in
     * keysPrevious, so a held key does not repeat. 0x40 steps forward and is clamped to the last
     * frame. 0x20 steps back and is clamped to 0.
     */
    public static final int[] getCurrentFrame() {
        if ((GameCanvas.flags & 0x40) > 0 && (GameCanvas.keysPrevious & 0x40) == 0) {
            if (++GameCanvas.cellSize >= GameCanvas.frameSpriteIds[GameCanvas.cellY].length) {
                GameCanvas.cellSize = GameCanvas.frameSpriteIds[GameCanvas.cellY].length - 1;
            }
        }
        if ((GameCanvas.flags & 0x20) > 0 && (GameCanvas.keysPrevious & 0x20) == 0 && --GameCanvas.cellSize < 0) {
            GameCanvas.cellSize = 0;
        }
        final byte codeA = GameCanvas.frameCodesA[GameCanvas.cellY][GameCanvas.cellSize];
        final byte codeB = GameCanvas.frameCodesB[GameCanvas.cellY][GameCanvas.cellSize];
        int found;
        // If codeA and codeB are equal, codeA's part list wins. A code of -1 never matches.
        if ((found = findSlot(codeA, codeB, true)) == codeA && found != -1) {
            return GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize];
        }
        if (found == codeB && found != -1) {
            // For example, bankIndex 5 gives 0x10500.
            return new int[]{0x10000 + (GameCanvas.bankIndex[GameCanvas.cellY] << 8)};
        }
        // Returns the first part whose bits 16-23 equal 2, with its low byte replaced by 0x01 here
        // and by 0xFF for key 0x8.
        if ((GameCanvas.flags & 0x10) > 0 && (GameCanvas.keysPrevious & 0x10) == 0) {
            for (int i = 0; i < GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize].length; ++i) {
                if ((GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize][i] & 0xFF0000) == 0x20000) {
                    return new int[]{(GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize][i] & 0xFFFF00) + 0x01};
                }
            }
        }
        if ((GameCanvas.flags & 0x8) > 0 && (GameCanvas.keysPrevious & 0x8) == 0) {
            for (int i = 0; i < GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize].length; ++i) {
                if ((GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize][i] & 0xFF0000) == 0x20000) {
                    return new int[]{(GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize][i] & 0xFFFF00) + 0xFF};
                }
            }
        }
        return null;
    }

    public static final boolean isBankLooping() {
        return GameCanvas.bankLooping[GameCanvas.cellY];
    }

    public static final int getFrameIndex() {
        return GameCanvas.cellSize;
    }

    public static final void setFrameIndex(final int f) {
        GameCanvas.cellSize = f;
    }

    public static final int getFrameCount() {
        return GameCanvas.frameSpriteIds[GameCanvas.cellY].length;
    }

    public static final String getFrameName(final int id) {
        if (id >= 0 && id < GameCanvas.frameSpriteIds[GameCanvas.cellY].length) {
            return getString(GameCanvas.frameSpriteIds[GameCanvas.cellY][id]);
        }
        return "";
    }

    public static final int[] getFrameParts(final int id) {
        return GameCanvas.frameSprites[GameCanvas.cellY][id];
    }

    public static final int extractRed(final int c) {
        return (c & 0xFF0000) >> 16;
    }

    public static final int extractGreen(final int c) {
        return (c & 0xFF00) >> 8;
    }

    /**
     * 0..127 are kept, and higher values become 254 - v, so 128 gives 126, 200 gives 54 and 255
     * gives -1.
     */
    public static final int mirrorByte(final int b) {
        int value;
        if ((value = b & 0xFF) > 127) {
            value = 254 - value;
        }
        return value;
    }

    /**
     * The layout is a bank count byte followed by that many banks as read by loadBank.
     */
    public static final void loadFrames(final short id) {
        seekEntry(id);
        final int bankCount;
        GameCanvas.frameSprites = new int[bankCount = readUnsignedByte()][][];
        GameCanvas.collisionData = new int[bankCount][][];
        GameCanvas.frameSpriteIds = new int[bankCount][];
        GameCanvas.frameCodesA = new byte[bankCount][];
        GameCanvas.frameCodesB = new byte[bankCount][];
        GameCanvas.bankIndex = new int[bankCount];
        GameCanvas.bankSize = new int[bankCount];
        GameCanvas.bankLooping = new boolean[bankCount];
        for (int i = 0; i < bankCount; ++i) {
            loadBank(i);
        }
    }

    /**
     * Per bank: frame count, looping byte (1 means true), index byte, 4-byte size, one ignored
     * byte, then two int lists. Per frame: a packed string id, two code bytes and an int list. An
     * int list is a count byte followed by that many 4-byte ints.
     */
    private static void loadBank(final int bank) {
        final int frameCount = readUnsignedByte();
        GameCanvas.frameSprites[bank] = new int[frameCount][];
        GameCanvas.frameSpriteIds[bank] = new int[frameCount];
        GameCanvas.frameCodesA[bank] = new byte[frameCount];
        GameCanvas.frameCodesB[bank] = new byte[frameCount];
        GameCanvas.bankLooping[bank] = readUnsignedByte() == 1;
        GameCanvas.bankIndex[bank] = readUnsignedByte();
        GameCanvas.bankSize[bank] = readInt();
        readUnsignedByte();
        GameCanvas.collisionData[bank] = new int[2][];
        GameCanvas.collisionData[bank][0] = readIntList();
        GameCanvas.collisionData[bank][1] = readIntList();
        for (int i = 0; i < frameCount; ++i) {
            GameCanvas.frameSpriteIds[bank][i] = readInt();
            GameCanvas.frameCodesA[bank][i] = readByte();
            GameCanvas.frameCodesB[bank][i] = readByte();
            GameCanvas.frameSprites[bank][i] = readIntList();
        }
    }

    private static int[] readIntList() {
        final int count;
        final int[] values = new int[count = readUnsignedByte()];
        for (int i = 0; i < count; ++i) {
            values[i] = readInt();
        }
        return values;
    }

    public static final int pickSlot(final int slotA, final int slotB) {
        GameCanvas.activeSlotA = slotA;
        GameCanvas.activeSlotB = slotB;
        if ((GameCanvas.flags & 0x800) > 0 && (GameCanvas.keysPrevious & 0x800) == 0) {
            return slotA;
        }
        if ((GameCanvas.flags & 0x1000) > 0 && (GameCanvas.keysPrevious & 0x1000) == 0) {
            return slotB;
        }
        return -1;
    }

    /**
     * Like pickSlot, but when toggle is set, a fresh press of bit 0x1 also selects slotA if it is
     * not negative. Either way both slots are recorded for drawActiveSlots.
     */
    public static final int findSlot(final int slotA, final int slotB, final boolean toggle) {
        GameCanvas.activeSlotA = slotA;
        GameCanvas.activeSlotB = slotB;
        if ((GameCanvas.flags & 0x800) > 0 && (GameCanvas.keysPrevious & 0x800) == 0) {
            return slotA;
        }
        if ((GameCanvas.flags & 0x1000) > 0 && (GameCanvas.keysPrevious & 0x1000) == 0) {
            return slotB;
        }
        if (toggle && slotA >= 0 && (GameCanvas.flags & 0x1) > 0 && (GameCanvas.keysPrevious & 0x1) == 0) {
            return slotA;
        }
        return -1;
    }

    /**
     * Slot A is drawn at x 2 and slot B is right-aligned to x 126, both with their bottom at y
     * 126. A 20x10 image in slot B lands at (106, 116). Each slot is cleared after drawing, so it
     * must be picked again every frame.
     */
    public static final void drawActiveSlots() {
        if (GameCanvas.images == null) {
            return;
        }
        if (GameCanvas.activeSlotA > -1) {
            drawImage(GameCanvas.images[GameCanvas.activeSlotA], 2, 126 - GameCanvas.itemCounts[GameCanvas.activeSlotA], 0);
            GameCanvas.activeSlotA = -1;
        }
        if (GameCanvas.activeSlotB > -1) {
            drawImage(GameCanvas.images[GameCanvas.activeSlotB], 126 - GameCanvas.itemIndices[GameCanvas.activeSlotB], 126 - GameCanvas.itemCounts[GameCanvas.activeSlotB], 0);
            GameCanvas.activeSlotB = -1;
        }
    }

    public static final void initSlots() {
        clearSlots();
        GameCanvas.images = new Image[3];
        GameCanvas.itemIndices = new int[3];
        GameCanvas.itemCounts = new int[3];
        GameCanvas.activeSlotA = (GameCanvas.activeSlotB = -1);
    }

    /**
     * Width and height are stored for drawActiveSlots. Calls before initSlots or with an
     * out-of-range slot do nothing.
     */
    public static final void setSlotImage(final int slot, final Image image) {
        if (GameCanvas.images == null) {
            return;
        }
        if (slot < 0 || slot >= GameCanvas.images.length) {
            return;
        }
        GameCanvas.images[slot] = image;
        GameCanvas.itemIndices[slot] = image.getWidth();
        GameCanvas.itemCounts[slot] = image.getHeight();
    }

    public static final void clearSlots() {
        final Image[] images = null;
        GameCanvas.images = images;
        GameCanvas.itemIndices = (GameCanvas.itemCounts = null);
    }

    public static final void initFonts(final int count) {
        GameCanvas.charIndex2 = new short[count][];
        GameCanvas.charWidths = new int[count];
        GameCanvas.fontHeights = new int[count];
        GameCanvas.rowOffsets = new int[count];
        GameCanvas.fontImages = new Image[count];
        GameCanvas.fontExtra = new int[count];
        GameCanvas.charOffsets = new short[count][];
        GameCanvas.bytes2 = new byte[count][];
    }

    /**
     * Supports character codes 30..259 in 230 slots. The short array gives the character code of
     * each glyph and the byte entry gives each glyph's width. Codes not listed keep index -1 and
     * width fillValue.
     */
    public static final void loadFont(final int font, final short imageA,
            final short imageB, final short dataId, final byte fillValue, final short widthsId,
            final int rowOffset, final int extra) {
        GameCanvas.charIndex2[font] = new short[230];
        GameCanvas.bytes2[font] = new byte[230];
        final byte[] widths = readEntry(dataId);
        final short[] offsets;
        final int length = (offsets = readShortArray(widthsId)).length;
        GameCanvas.fontImages[font] = loadImageById(imageA, imageB);
        GameCanvas.charOffsets[font] = new short[length];
        int pos = 0;
        for (short c = 0; c < 230; ++c) {
            GameCanvas.charIndex2[font][c] = -1;
            GameCanvas.bytes2[font][c] = fillValue;
        }
        // Character codes are stored offset by 30
        short sum = 0;
        for (short k = 0; k < length; ++k) {
            final int idx = offsets[k] - 30;
            GameCanvas.charIndex2[font][idx] = k;
            GameCanvas.bytes2[font][idx] = widths[k];
            // This is the running x of each glyph in the strip, so widths 4, 5, 3 give 0, 4, 9.
            // sum is a short, so the strip must stay below 32768.
            GameCanvas.charOffsets[font][k] = sum;
            sum += widths[k];
        }
        GameCanvas.fontHeights[font] = GameCanvas.fontImages[font].getHeight() / 1;
        // This is the average glyph cell, used by the fixed-width paths. The height is the whole
        // image, since glyphs sit in one row.
        GameCanvas.charWidths[font] = GameCanvas.fontImages[font].getWidth() / length;
        GameCanvas.rowOffsets[font] = rowOffset;
        GameCanvas.fontExtra[font] = extra;
    }

    /**
     * Proportional width is the sum of glyph widths plus rowOffsets between chars. Widths 4, 5, 3
     * with spacing 1 give 14. Every char must be in 30..259. An empty string yields -rowOffsets.
     */
    public static final int measureText(final String text, final int font) {
        if (GameCanvas.bytes2[font] == null) {
            return text.length() * (GameCanvas.charWidths[font] + GameCanvas.rowOffsets[font]) - GameCanvas.rowOffsets[font];
        }
        int total = 0;
        final int length = text.length();
        for (int i = 0; i < length; ++i) {
            total += GameCanvas.bytes2[font][text.charAt(i) - 30];
        }
        int width;
        return width = total + (length - 1) * GameCanvas.rowOffsets[font];
    }

    /**
     * n chars take n*(w+s)-s, so this solves for n. Width 50, cell 6, spacing 1 gives 51/7 = 7.
     */
    public static final int maxCharsInWidth(final int width, final int font) {
        return (width + GameCanvas.rowOffsets[font]) / (GameCanvas.charWidths[font] + GameCanvas.rowOffsets[font]);
    }

    /**
     * Counts chars from start that fit in width, charging spacing after each one.
     */
    public static final int fitText(int width, final int font,
            final String text, final int start) {
        if (GameCanvas.bytes2[font] == null) {
            return maxCharsInWidth(width, font);
        }
        final int length = text.length();
        int i;
        for (i = start; i < length; ++i) {
            int code;
            // A char below code 30, such as a newline, ends the run and is counted, so the caller
            // resumes after it.
            if ((code = text.charAt(i) - 30) < 0) {
                return i - start + 1;
            }
            int remain;
            if ((remain = width - GameCanvas.bytes2[font][code]) < 0) {
                break;
            }
            width = remain - GameCanvas.rowOffsets[font];
        }
        return i - start;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Canvas">
    public static final void setColor(final int c) {
        GameCanvas.graphics.setColor(c);
    }

    public static final void setRgbColor(final int r, final int g,
            final int b) {
        GameCanvas.graphics.setColor(r, g, b);
    }

    public static final void fillRect(final int x, final int y,
            final int w, final int h) {
        GameCanvas.graphics.fillRect(x, y, w, h);
    }

    public static final void drawRect(final int x, final int y,
            final int w, final int h) {
        GameCanvas.graphics.drawRect(x, y, w, h);
    }

    public static final void drawImage(final Image img, final int x, final int y, final int anchor) {
        GameCanvas.graphics.drawImage(img, x, y, anchor);
    }

    public static final void drawLine(final int x1, final int y1,
            final int x2, final int y2) {
        GameCanvas.graphics.drawLine(x1, y1, x2, y2);
    }

    public static final void fillArc(final int x, final int y,
            final int width, final int height, final int startAngle,
            final int arcAngle) {
        GameCanvas.graphics.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    public static final void setClip(final int x, final int y,
            final int w, final int h) {
        GameCanvas.graphics.setClip(x, y, w, h);
    }

    public static final int getClipX() {
        return GameCanvas.graphics.getClipX();
    }

    public static final int getClipY() {
        return GameCanvas.graphics.getClipY();
    }

    public static final int getClipWidth() {
        return GameCanvas.graphics.getClipWidth();
    }

    public static final int getClipHeight() {
        return GameCanvas.graphics.getClipHeight();
    }

    public static final void reset() {
        GameCanvas.instance.refresh();
    }
    // </editor-fold>

}
