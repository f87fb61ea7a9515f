/*
 * Reads plain text sources from the data directory given on the command line and packs them into
 * binary entries, each an id, its bytes and a preload value, kept in three parallel lists. main
 * runs the packers in a fixed order, then writeArchive turns the lists into head.bfc and 0.bfc;
 * league.bin and silent MIDI files are written beside them. packFonts must run before packTexts,
 * because it fills fontChars, which every text char is checked against. Image entries carry PNG
 * chunk CRCs computed here. Any malformed input stops the run through fail with exit status 1.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Packs the game's data files from the plain text sources in src/main/data (see the first line
 * of each for its form) into the files the game reads: the entry table /head.bfc, every entry in
 * /0.bfc, /league.bin and the silent MIDI placeholders.
 *
 * Run: java src/build/Pack.java DATA_DIR OUT_DIR
 */
public class Pack {

    // The template the code's wrapData rebuilds every compact image from.
    static final short TEMPLATE_ID = -8473;

    /**
     * The first language is the reference: a string group missing from a later language's file is
     * taken from it.
     */
    static final String[] LANGUAGES = { "en", "de", "fr", "es", "it" };

    /**
     * Each name gets its own .mid file with the same silent bytes; none of these goes into the
     * archive.
     */
    static final String[] SOUNDS = { "theme", "go", "result", "crash", "upgrade", "winner", "brake", "jump",
            "hit_hurdle", "reporter_speak" };

    /**
     * Set by main before any packer runs; readLines resolves every source name against it.
     */
    static File dataDir;

    /**
     * The three lists share one index per entry, and the order entries are added in is their order
     * in head.bfc.
     */
    static List<Short> entryIds = new ArrayList<>();
    static List<byte[]> entryData = new ArrayList<>();
    /**
     * 0 for the template, texts and screens, -1 for all other entries; writeArchive writes it as a
     * signed byte.
     */
    static List<Integer> entryPreload = new ArrayList<>();

    // Chars the fonts hold; every text char must be one of them (or a space or a line break).
    static String fontChars = "";

    /**
     * Filled by initCrcTable; crc16 reads it, so main fills it before any packer can call crc16.
     */
    static int[] crcTable = new int[256];

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: java Pack.java DATA_DIR OUT_DIR");
            System.exit(2);
        }
        dataDir = new File(args[0]);
        File outDir = new File(args[1]);
        outDir.mkdirs();
        initCrcTable();

        // Added while the lists are empty, so the template is the first entry in head.bfc and
        // starts at offset 0 of 0.bfc.
        addEntry(TEMPLATE_ID, template(), 0);
        // Must come before packTexts: textGroup rejects any text char that is not in fontChars,
        // which this fills.
        packFonts();
        packTexts();
        packScreens();
        packCharacters();
        byte[] league = packLeague();
        // The league bytes go both into the archive, under the crc16 of the file name, and out as
        // league.bin.
        addEntry(crc16("league.bin"), league, -1);
        packImages();

        writeArchive(outDir);
        write(new File(outDir, "league.bin"), league);
        for (int i = 0; i < SOUNDS.length; i++) {
            write(new File(outDir, SOUNDS[i] + ".mid"), silentMidi());
        }
        System.out.println("Pack: " + entryIds.size() + " entries, " + new File(outDir, "0.bfc").length()
                + " bytes in 0.bfc");
    }

    // ---- Entries and the archive ----

    static void addEntry(short id, byte[] data, int preload) {
        // The short is boxed to Short, so contains compares values; ids must be unique across all
        // sources, and two image names whose crc16 values collide also end the run here.
        if (entryIds.contains(id)) {
            fail("entry id " + id + " is given twice");
        }
        entryIds.add(id);
        entryData.add(data);
        entryPreload.add(preload);
    }

    /**
     * head.bfc: u16 count, then per entry u16 id, s8 preload, u24 offset, u8 file number, u24
     * size. Entries with the same bytes are stored once and share their offset.
     */
    static void writeArchive(File outDir) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Map<String, Integer> stored = new HashMap<>();
        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(headBytes);
        head.writeShort(entryIds.size());
        for (int i = 0; i < entryIds.size(); i++) {
            byte[] data = entryData.get(i);
            // ISO-8859-1 maps each byte to exactly one char, so two keys are equal only when the
            // byte arrays are equal.
            String key = new String(data, StandardCharsets.ISO_8859_1);
            Integer offset = stored.get(key);
            if (offset == null) {
                // A new blob starts at the current end of the body. Example: A of 10 bytes, B of
                // 5, then C equal to A gives offsets 0, 10 and 0 and a 15-byte body.
                offset = body.size();
                stored.put(key, offset);
                body.write(data);
            }
            // Offsets and sizes go out as u24, which holds at most 0xFFFFFF (16,777,215).
            if (body.size() > 0xFFFFFF || data.length > 0xFFFFFF) {
                fail("0.bfc grew past 16 MB");
            }
            head.writeShort(entryIds.get(i));
            // writeByte keeps the low 8 bits, so a preload of -1 goes out as 0xFF.
            head.writeByte(entryPreload.get(i));
            writeU24(head, offset);
            // The file number is always 0, since every entry is stored in 0.bfc.
            head.writeByte(0);
            writeU24(head, data.length);
        }
        write(new File(outDir, "head.bfc"), headBytes.toByteArray());
        write(new File(outDir, "0.bfc"), body.toByteArray());
    }

    /**
     * Big-endian; each writeByte keeps the low 8 bits of its shift, so 0x012345 goes out as 01 23
     * 45 and anything above 24 bits is dropped.
     */
    static void writeU24(DataOutputStream out, int n) throws IOException {
        out.writeByte(n >> 16);
        out.writeByte(n >> 8);
        out.writeByte(n);
    }

    // The code's crc16: polynomial 0x1021, start 0xFFFF, each char fed as its high then low byte.
    static void initCrcTable() {
        // Entry i is the CRC register after shifting byte i through eight steps from a zero
        // register, so crc16 can then handle a whole byte with one lookup.
        for (int i = 0; i < 256; i++) {
            int crc = 0;
            int shifted = i << 8;
            for (int bit = 0; bit < 8; bit++) {
                // The top bit of the register xor the next data bit decides whether the polynomial
                // is applied.
                if (((crc ^ shifted) & 0x8000) != 0) {
                    crc = (crc << 1 ^ 0x1021) & 0xFFFF;
                } else {
                    crc = (crc << 1) & 0xFFFF;
                }
                shifted <<= 1;
            }
            crcTable[i] = crc;
        }
    }

    /**
     * Two table steps per char, one for its high byte and one for its low byte; for the ASCII
     * names used here the high byte is 0.
     */
    static short crc16(String text) {
        int crc = 0xFFFF;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // tmp is the register after the high byte; the next line folds in the low byte.
            int tmp = (crcTable[((ch >> 8) ^ crc >> 8) & 0xFF] ^ crc << 8) & 0xFFFF;
            crc = (crcTable[((ch & 0xFF) ^ tmp >> 8) & 0xFF] ^ tmp << 8) & 0xFFFF;
        }
        // The cast keeps the 16 bits, so any result above 0x7FFF becomes a negative id.
        return (short) crc;
    }

    // ---- Texts ----

    /**
     * Per language: u8 flag 1 (a byte per char), u8 group count, a u16 offset per group (from the
     * end of this table), then the groups. A group: u16 string count, per string u16 length and
     * u16 offset (from the end of the group's table), then the strings, each a flag byte and its
     * chars; the length counts the flag byte.
     */
    static void packTexts() throws IOException {
        // Stays null until the first language has been read, then holds its groups.
        List<List<String>> english = null;
        for (int l = 0; l < LANGUAGES.length; l++) {
            String file = LANGUAGES[l] + ".txt";
            // A file with no "entry" line is added under id 0.
            short id = 0;
            List<List<String>> groups = new ArrayList<>();
            List<String> group = null;
            for (String line : readLines(file)) {
                // The limit of 2 splits off only the first word, so a string keeps its inner
                // spaces.
                String[] words = line.split(" ", 2);
                if (words[0].equals("entry")) {
                    id = Short.parseShort(words[1]);
                } else if (words[0].startsWith("@")) {
                    // "@g" starts group g; skipped group numbers are held as null gaps until after
                    // the file is read.
                    int g = Integer.parseInt(words[0].substring(1));
                    while (groups.size() <= g) {
                        groups.add(null);
                    }
                    group = new ArrayList<>();
                    groups.set(g, group);
                    if (words.length > 1) {
                        // "@g n" sizes the group to n empty strings. Example: "@3 5" makes group 3
                        // with indices 0 to 4, each "".
                        setString(group, Integer.parseInt(words[1].trim()) - 1, null);
                    }
                } else {
                    // A line "k text" sets string k of the current group, so it must come after an
                    // @ line; a literal backslash-n becomes a line break, and a bare number sets
                    // an empty string.
                    String text = words.length > 1 ? words[1].replace("\\n", "\n") : "";
                    setString(group, Integer.parseInt(words[0]), text);
                }
            }
            if (english == null) {
                english = groups;
            }
            // Gaps and trailing groups missing from a later language take the first language's
            // list itself.
            for (int g = 0; g < english.size(); g++) {
                if (g >= groups.size()) {
                    groups.add(null);
                }
                if (groups.get(g) == null) {
                    groups.set(g, english.get(g));
                }
                if (groups.get(g) == null) {
                    // Only a gap in the first language can reach this, since later languages have
                    // already taken a filled group from it.
                    fail(file + ": no string group " + g);
                }
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            ByteArrayOutputStream offsets = new ByteArrayOutputStream();
            for (int g = 0; g < groups.size(); g++) {
                // Each group's offset is the body size before it, counted from the end of the
                // offset table.
                writeShort(offsets, body.size());
                body.write(textGroup(file, groups.get(g)));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(1);
            out.write(groups.size());
            out.write(offsets.toByteArray());
            out.write(body.toByteArray());
            // Offsets are written as u16, so the body must stay within 0xFFFF bytes.
            if (body.size() > 0xFFFF) {
                fail(file + ": texts too long for u16 offsets");
            }
            addEntry(id, out.toByteArray(), 0);
        }
    }

    /**
     * Pads with "" up to index; a null text only pads. Example: index 4 on an empty group leaves
     * five "" entries.
     */
    static void setString(List<String> group, int index, String text) {
        while (group.size() <= index) {
            group.add("");
        }
        if (text != null) {
            group.set(index, text);
        }
    }

    static byte[] textGroup(String file, List<String> strings) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream();
        ByteArrayOutputStream chars = new ByteArrayOutputStream();
        writeShort(table, strings.size());
        for (int i = 0; i < strings.size(); i++) {
            String s = strings.get(i);
            for (int k = 0; k < s.length(); k++) {
                char c = s.charAt(k);
                // Newlines and spaces need no glyph; every other char must have been read from
                // fonts.txt.
                if (c != '\n' && c != ' ' && fontChars.indexOf(c) < 0) {
                    fail(file + ": the fonts have no char '" + c + "' (" + (int) c + ") of \"" + s + "\"");
                }
            }
            // The length counts the flag byte, and the offset is from the start of the chars area.
            // Example: "Hi" then "Go" give (3, 0) and (3, 3) over the chars 00 H i 00 G o.
            writeShort(table, s.length() + 1);
            writeShort(table, chars.size());
            chars.write(0);
            // Glyph chars lie in 30 to 255, so ISO-8859-1 writes each text char as exactly one
            // byte.
            chars.write(s.getBytes(StandardCharsets.ISO_8859_1));
        }
        table.write(chars.toByteArray());
        return table.toByteArray();
    }

    // ---- Screen table ----

    /**
     * u8 bank count; per bank u8 frame count, u8 text-page flag, u8 back target, int size (0), a
     * spare byte, the enter and leave lists; per frame int name id, s8 codeA, s8 codeB, the part
     * list. A list is a u8 count and that many ints.
     */
    static void packScreens() throws IOException {
        // Lines are "entry id", "bank n flag back enter leave" and "frame a.b codeA codeB parts".
        short id = 0;
        List<ByteArrayOutputStream> banks = new ArrayList<>();
        List<Integer> frameCounts = new ArrayList<>();
        for (String line : readLines("screens.txt")) {
            // Splitting on runs of spaces lets columns be aligned with extra spaces.
            String[] w = line.split(" +");
            if (w[0].equals("entry")) {
                id = Short.parseShort(w[1]);
            } else if (w[0].equals("bank")) {
                // Banks must be numbered 0, 1, 2 and so on in file order.
                if (Integer.parseInt(w[1]) != banks.size()) {
                    fail("screens.txt: bank " + w[1] + " out of order");
                }
                // A bank's frame count is only known once its frames are read, so its bytes are
                // buffered and the count is put in front of them at the end.
                ByteArrayOutputStream bank = new ByteArrayOutputStream();
                bank.write(Integer.parseInt(w[2]));
                bank.write(Integer.parseInt(w[3]));
                writeInt(bank, 0);
                bank.write(0);
                writeList(bank, w[4]);
                writeList(bank, w[5]);
                banks.add(bank);
                frameCounts.add(0);
            } else if (w[0].equals("frame")) {
                // A frame belongs to the most recent bank line.
                ByteArrayOutputStream bank = banks.get(banks.size() - 1);
                String[] name = w[1].split("\\.");
                // "a.b" packs into one int as a << 16 | b. Example: "3.7" gives 0x00030007.
                writeInt(bank, Integer.parseInt(name[0]) << 16 | Integer.parseInt(name[1]));
                bank.write(Integer.parseInt(w[2]));
                bank.write(Integer.parseInt(w[3]));
                writeList(bank, w[4]);
                frameCounts.set(banks.size() - 1, frameCounts.get(banks.size() - 1) + 1);
            } else {
                fail("screens.txt: " + line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(banks.size());
        for (int i = 0; i < banks.size(); i++) {
            // A bank with no frame line ends the run.
            if (frameCounts.get(i) == 0) {
                fail("screens.txt: bank " + i + " has no frame");
            }
            out.write(frameCounts.get(i));
            out.write(banks.get(i).toByteArray());
        }
        addEntry(id, out.toByteArray(), 0);
    }

    static void writeList(ByteArrayOutputStream out, String hexList) {
        // "-" stands for an empty list, written as a count of 0.
        if (hexList.equals("-")) {
            out.write(0);
            return;
        }
        // Items are hex and comma-separated. Example: "1a,ff" gives 02 then 0000001A and 000000FF.
        String[] items = hexList.split(",");
        out.write(items.length);
        for (int i = 0; i < items.length; i++) {
            writeInt(out, Integer.parseInt(items[i], 16));
        }
    }

    // ---- Fonts ----

    /**
     * Per font: the glyph strip (one row of glyphs, a compact image), its palette, the glyph
     * widths (a byte each) and the glyph char codes (a short each).
     */
    static void packFonts() throws IOException {
        // fonts.txt holds "font" lines and glyph blocks: a line of char heads followed by ten rows
        // of cells, '#' marking ink.
        List<String[]> fonts = new ArrayList<>();
        List<Character> chars = new ArrayList<>();
        List<String[]> glyphs = new ArrayList<>();
        List<String> lines = readLines("fonts.txt");
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.startsWith("font ")) {
                // The words used later are w[2] image id, w[3] palette id, w[4] widths id, w[5]
                // codes id, w[6] colour and, if present, w[7] the edge colour.
                fonts.add(line.split(" +"));
                continue;
            }
            String[] heads = line.split(" ");
            // Every glyph is exactly ten rows high.
            String[][] rows = new String[10][];
            for (int r = 0; r < 10; r++) {
                rows[r] = lines.get(i + 1 + r).split(" ");
                // Each row must have one space-separated cell per head.
                if (rows[r].length != heads.length) {
                    fail("fonts.txt: row " + (i + 2 + r) + " does not match its chars");
                }
            }
            for (int k = 0; k < heads.length; k++) {
                // A head "\xHH" gives the char with that hex code, so "\x41" gives 65, 'A'; any
                // other head gives its first char.
                char c = heads[k].startsWith("\\x") ? (char) Integer.parseInt(heads[k].substring(2), 16)
                        : heads[k].charAt(0);
                String[] glyph = new String[10];
                for (int r = 0; r < 10; r++) {
                    glyph[r] = rows[r][k];
                    // All rows of a glyph must be as wide as its first row.
                    if (glyph[r].length() != rows[0][k].length()) {
                        fail("fonts.txt: glyph '" + c + "' has rows of different widths");
                    }
                }
                // Chars outside 30 to 255, or seen before, end the run; the range keeps each char
                // to one ISO-8859-1 byte.
                if (c < 30 || c > 255 || chars.contains(c)) {
                    fail("fonts.txt: bad or repeated char '" + c + "'");
                }
                chars.add(c);
                glyphs.add(glyph);
            }
            // Skips the ten rows; the loop's own increment then moves to the next head or font
            // line.
            i += 10;
        }
        // Every font uses the same glyph set, and fontChars lists it in glyph order.
        for (int i = 0; i < chars.size(); i++) {
            fontChars += chars.get(i);
        }
        for (int f = 0; f < fonts.size(); f++) {
            String[] w = fonts.get(f);
            // A font line with an eighth word gets a one-pixel edge, padding each glyph by 1 on
            // every side, so the strip is 12 rows high instead of 10.
            boolean edge = w.length > 7;
            int pad = edge ? 1 : 0;
            int height = 10 + 2 * pad;
            int width = 0;
            byte[] widths = new byte[glyphs.size()];
            ByteArrayOutputStream codes = new ByteArrayOutputStream();
            for (int k = 0; k < glyphs.size(); k++) {
                // Example: glyphs 5 and 3 cells wide, with an edge, get widths 7 and 5 and a strip
                // 12 wide.
                widths[k] = (byte) (glyphs.get(k)[0].length() + 2 * pad);
                width += widths[k];
                // Each code goes out as a big-endian u16, in the same order as the widths.
                writeShort(codes, chars.get(k));
            }
            // Index 0 transparent, 1 the glyph colour, 2 its edge.
            byte[] pixels = new byte[width * height];
            // x0 is the strip column where the current glyph starts.
            int x0 = 0;
            for (int k = 0; k < glyphs.size(); k++) {
                String[] g = glyphs.get(k);
                for (int y = 0; y < height; y++) {
                    for (int x = 0; x < widths[k]; x++) {
                        int index = 0;
                        // The glyph is looked up shifted by the pad; cells outside it count as no
                        // ink.
                        if (ink(g, x - pad, y - pad)) {
                            index = 1;
                        } else if (edge) {
                            // A pixel without ink gets the edge colour if any of its eight
                            // neighbours has ink.
                            for (int dy = -1; dy <= 1; dy++) {
                                for (int dx = -1; dx <= 1; dx++) {
                                    if (ink(g, x - pad + dx, y - pad + dy)) {
                                        index = 2;
                                    }
                                }
                            }
                        }
                        // The strip is stored row by row across all glyphs.
                        pixels[y * width + x0 + x] = (byte) index;
                    }
                }
                x0 += widths[k];
            }
            // Index 0 is given colour 0; the transparent flag passed to addImage makes it
            // see-through.
            int[] palette = edge ? new int[] { 0, rgb(w[6]), rgb(w[7]) } : new int[] { 0, rgb(w[6]) };
            addImage(Short.parseShort(w[2]), Short.parseShort(w[3]), width, height, pixels, palette, true);
            // The widths array, a byte per glyph, is stored as an entry of its own.
            addEntry(Short.parseShort(w[4]), widths, -1);
            addEntry(Short.parseShort(w[5]), codes.toByteArray(), -1);
        }
    }

    static boolean ink(String[] glyph, int x, int y) {
        // Out-of-range positions return false, so the edge pass can look one cell past the glyph
        // on every side.
        return y >= 0 && y < glyph.length && x >= 0 && x < glyph[y].length() && glyph[y].charAt(x) == '#';
    }

    // ---- Character types ----

    // A line per type: the head set byte and seven raw stat ints, each column its own entry.
    static void packCharacters() throws IOException {
        // The "ids" line gives the eight entry ids in words 1 to 8; every other line is one type
        // with eight numbers.
        String[] ids = null;
        List<String[]> types = new ArrayList<>();
        for (String line : readLines("characters.txt")) {
            String[] w = line.split(" +");
            if (w[0].equals("ids")) {
                ids = w;
            } else {
                types.add(w);
            }
        }
        // Each column becomes one entry holding one value per type in file order. Example: two
        // types give a 2-byte entry for column 0 and 8-byte entries for the other columns.
        for (int col = 0; col < 8; col++) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int t = 0; t < types.size(); t++) {
                int value = Integer.parseInt(types.get(t)[col]);
                // Column 0 is written as one byte per type, the other columns as big-endian ints.
                if (col == 0) {
                    out.write(value);
                } else {
                    writeInt(out, value);
                }
            }
            addEntry(Short.parseShort(ids[col + 1]), out.toByteArray(), -1);
        }
    }

    // ---- League tables ----

    /**
     * 5 ints upgrade prices; 10 ints fees by row; 10 x 3 ints prizes by row; 11 bytes races per
     * row (row 10 the practice race); per row and race 6 bytes: length, run-out, barrier, ground,
     * race type, hurdles.
     */
    static byte[] packLeague() throws IOException {
        // Lines are "prices" with five numbers, "row r fee p1 p2 p3" with r from 0 to 10, and
        // "race" with six numbers belonging to the latest row.
        int[] prices = null;
        int[][] rows = new int[11][];
        List<List<int[]>> races = new ArrayList<>();
        for (int r = 0; r < 11; r++) {
            races.add(new ArrayList<>());
        }
        int row = -1;
        for (String line : readLines("league.txt")) {
            String[] w = line.split(" +");
            // n holds the numbers after the keyword word, so n[0] of a row line is its row number.
            int[] n = new int[w.length - 1];
            for (int i = 0; i < n.length; i++) {
                n[i] = Integer.parseInt(w[i + 1]);
            }
            if (w[0].equals("prices") && n.length == 5) {
                prices = n;
            } else if (w[0].equals("row") && n[0] >= 0 && n[0] <= 10) {
                row = n[0];
                rows[row] = n;
            } else if (w[0].equals("race") && row >= 0 && n.length == 6) {
                for (int i = 0; i < 6; i++) {
                    if (n[i] < 0 || n[i] > 255) {
                        fail("league.txt: value out of a byte: " + line);
                    }
                }
                // Race type 2 counts as a hurdle race, so its hurdle count must be at least 1.
                if (n[4] == 2 && n[5] < 1) {
                    fail("league.txt: a hurdle race needs a hurdle: " + line);
                }
                races.get(row).add(n);
            } else {
                fail("league.txt: " + line);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 5; i++) {
            writeInt(out, prices[i]);
        }
        // Only rows 0 to 9 need a fee and prizes, so row 10 may be just "row 10".
        for (int r = 0; r < 10; r++) {
            if (rows[r] == null || rows[r].length != 5) {
                fail("league.txt: row " + r + " needs a fee and three prizes");
            }
            // Index 0 is the row number, so the fee is index 1 and the prizes are 2 to 4.
            writeInt(out, rows[r][1]);
        }
        for (int r = 0; r < 10; r++) {
            for (int i = 2; i < 5; i++) {
                writeInt(out, rows[r][i]);
            }
        }
        for (int r = 0; r < 11; r++) {
            if (races.get(r).isEmpty()) {
                fail("league.txt: row " + r + " has no race");
            }
            // Eleven race counts of one byte each, row 10 included. The fixed part is 20 + 40 +
            // 120 + 11 = 191 bytes, then 6 bytes per race in row and file order.
            out.write(races.get(r).size());
        }
        for (int r = 0; r < 11; r++) {
            for (int[] race : races.get(r)) {
                for (int i = 0; i < 6; i++) {
                    out.write(race[i]);
                }
            }
        }
        return out.toByteArray();
    }

    // ---- Images ----

    static void packImages() throws IOException {
        // Lines take three forms: five words "id paletteId WxH colour shape" with numeric ids; a
        // name with size, colour and shape, whose ids are the crc16 of name.pim and name.ppl; or
        // such a name holding a {a-b} range.
        for (String line : readLines("images.txt")) {
            String[] w = line.split(" +");
            if (w.length == 5) {
                addShape(Short.parseShort(w[0]), Short.parseShort(w[1]), w[2], w[3], w[4]);
                continue;
            }
            String name = w[0];
            int open = name.indexOf('{');
            if (open < 0) {
                addShape(crc16(name + ".pim"), crc16(name + ".ppl"), w[1], w[2], w[3]);
                continue;
            }
            int close = name.indexOf('}');
            String[] range = name.substring(open + 1, close).split("-");
            // Numbers are zero-padded to the width of the first bound. Example: "car{01-03}" gives
            // car01, car02 and car03.
            int digits = range[0].length();
            for (int n = Integer.parseInt(range[0]); n <= Integer.parseInt(range[1]); n++) {
                String number = String.valueOf(n);
                while (number.length() < digits) {
                    number = "0" + number;
                }
                String each = name.substring(0, open) + number + name.substring(close + 1);
                addShape(crc16(each + ".pim"), crc16(each + ".ppl"), w[1], w[2], w[3]);
            }
        }
    }

    // A flat shape of one colour; any shape but rect leaves palette index 0 transparent around it.
    static void addShape(short id, short paletteId, String size, String colour, String shape) {
        // Size is "WxH", for example "16x8".
        String[] wh = size.split("x");
        int w = Integer.parseInt(wh[0]);
        int h = Integer.parseInt(wh[1]);
        boolean rect = shape.equals("rect");
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // cx and cy are the pixel centre scaled to 0 to 1, so each shape fits its box
                // whatever its pixel size.
                double cx = (x + 0.5) / w;
                double cy = (y + 0.5) / h;
                boolean in;
                if (rect) {
                    in = true;
                } else if (shape.equals("oval")) {
                    in = (cx - 0.5) * (cx - 0.5) + (cy - 0.5) * (cy - 0.5) <= 0.25;
                } else if (shape.equals("frame")) {
                    in = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                } else if (shape.equals("left")) {
                    in = Math.abs(cy - 0.5) <= cx / 2;
                } else if (shape.equals("right")) {
                    in = Math.abs(cy - 0.5) <= (1 - cx) / 2;
                } else if (shape.equals("up")) {
                    in = Math.abs(cx - 0.5) <= cy / 2;
                } else if (shape.equals("down")) {
                    in = Math.abs(cx - 0.5) <= (1 - cy) / 2;
                } else {
                    // An unknown shape throws instead of calling fail, so the run ends with a
                    // stack trace.
                    throw new IllegalArgumentException("images.txt: no shape " + shape);
                }
                // rect leaves every pixel at 0 and gives a one-colour palette, so index 0 is its
                // colour; other shapes use 1 inside and 0 outside.
                pixels[y * w + x] = (byte) (in && !rect ? 1 : 0);
            }
        }
        int[] palette = rect ? new int[] { rgb(colour) } : new int[] { 0, rgb(colour) };
        addImage(id, paletteId, w, h, pixels, palette, !rect);
    }

    /**
     * An 8-bit palette PNG split the way the code's wrapData and readHeader join it again. Entry
     * id: a byte with both low bits set, a spare byte, u16 width, u16 height, the IHDR CRC, the
     * IDAT CRC, the zlib data's last 4 bytes, then the rest of the zlib data. Entry paletteId: a
     * flag byte (1: index 0 transparent), colour count - 1, the PLTE CRC, the colours.
     */
    static void addImage(short id, short paletteId, int w, int h, byte[] pixels, int[] palette,
            boolean transparent) {
        // Each PNG scanline is led by filter byte 0 (none), so raw holds h * (w + 1) bytes; a 3x2
        // image gives 8.
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++) {
            System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        }
        // Level 9 is the strongest compression, and Deflater's default output is the zlib format
        // PNG needs.
        Deflater deflater = new Deflater(9);
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream zlib = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) {
            // deflate may return fewer bytes than the buffer holds, so the loop copies each chunk
            // until the stream is finished.
            zlib.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        byte[] z = zlib.toByteArray();

        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        // The IHDR data is 13 bytes: width, height, bit depth 8, colour type 3 (palette) and zero
        // compression, filter and interlace.
        writeInt(ihdr, w);
        writeInt(ihdr, h);
        ihdr.write(8);
        ihdr.write(3);
        ihdr.write(0);
        ihdr.write(0);
        ihdr.write(0);

        ByteArrayOutputStream image = new ByteArrayOutputStream();
        image.write(3);
        image.write(0);
        writeShort(image, w);
        writeShort(image, h);
        // PNG chunk CRCs cover the chunk type and its data, which is what chunkCrc computes.
        writeInt(image, chunkCrc("IHDR", ihdr.toByteArray()));
        writeInt(image, chunkCrc("IDAT", z));
        // The zlib stream's final 4 bytes, its Adler-32 checksum, come first, then the stream
        // without them.
        image.write(z, z.length - 4, 4);
        image.write(z, 0, z.length - 4);
        addEntry(id, image.toByteArray(), -1);

        byte[] colours = new byte[palette.length * 3];
        for (int i = 0; i < palette.length; i++) {
            // A palette int is 0xRRGGBB, split into three bytes.
            colours[i * 3] = (byte) (palette[i] >> 16);
            colours[i * 3 + 1] = (byte) (palette[i] >> 8);
            colours[i * 3 + 2] = (byte) palette[i];
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(transparent ? 1 : 0);
        // The count minus one fits a byte for up to 256 colours; callers here pass one to three.
        header.write(palette.length - 1);
        writeInt(header, chunkCrc("PLTE", colours));
        header.write(colours, 0, colours.length);
        addEntry(paletteId, header.toByteArray(), -1);
    }

    /**
     * 64 bytes: the PNG signature and the IHDR chunk up to its CRC (8-bit, colour type 3, size 0)
     * [0..29), a tRNS chunk making index 0 transparent [29..42), "PLTE" [42..46), "IDAT" [46..50),
     * two spare bytes, the IEND chunk [52..64).
     */
    static byte[] template() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 }, 0, 8);
        writeInt(out, 13);
        writeAscii(out, "IHDR");
        // Width and height stay 0 here.
        writeInt(out, 0);
        writeInt(out, 0);
        out.write(8);
        out.write(3);
        out.write(0);
        out.write(0);
        out.write(0);
        // A one-byte tRNS whose alpha 0 makes palette index 0 fully transparent.
        writeInt(out, 1);
        writeAscii(out, "tRNS");
        out.write(0);
        writeInt(out, chunkCrc("tRNS", new byte[] { 0 }));
        writeAscii(out, "PLTE");
        writeAscii(out, "IDAT");
        // The two spare bytes, then the IEND length 0.
        out.write(0);
        out.write(0);
        writeInt(out, 0);
        writeAscii(out, "IEND");
        writeInt(out, chunkCrc("IEND", new byte[0]));
        return out.toByteArray();
    }

    /**
     * CRC-32 over the type bytes followed by the data; the cast keeps all 32 bits, so writeInt
     * writes the same four bytes as the unsigned value.
     */
    static int chunkCrc(String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.ISO_8859_1));
        crc.update(data);
        return (int) crc.getValue();
    }

    // ---- Sounds ----

    // A Standard MIDI file, format 0, one track holding a quarter-note rest and its end.
    static byte[] silentMidi() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeAscii(out, "MThd");
        // Header length 6, format 0, one track and 96 ticks per quarter note.
        writeInt(out, 6);
        writeShort(out, 0);
        writeShort(out, 1);
        writeShort(out, 96);
        writeAscii(out, "MTrk");
        // The track is 4 bytes: a delta time of 96 ticks, one quarter note, then the end-of-track
        // meta event FF 2F 00.
        writeInt(out, 4);
        out.write(96);
        out.write(0xFF);
        out.write(0x2F);
        out.write(0);
        return out.toByteArray();
    }

    // ---- Helpers ----

    // The file's lines less its first line (a comment starting with '#') and blank lines.
    static List<String> readLines(String name) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            // Blank lines are dropped first, so a comment line after blank lines is still the one
            // removed.
            if (!line.trim().isEmpty()) {
                lines.add(line);
            }
        }
        // Only this first line is dropped; a later line starting with '#' is parsed like any
        // other.
        if (!lines.isEmpty() && lines.get(0).startsWith("#")) {
            lines.remove(0);
        }
        return lines;
    }

    static int rgb(String hex) {
        // Example: "FF8000" gives 0xFF8000.
        return Integer.parseInt(hex, 16);
    }

    /**
     * Big-endian, and write keeps the low 8 bits of each byte, so 300 goes out as 01 2C and bits
     * above 16 are dropped.
     */
    static void writeShort(ByteArrayOutputStream out, int n) {
        out.write(n >> 8);
        out.write(n);
    }

    static void writeInt(ByteArrayOutputStream out, int n) {
        out.write(n >> 24);
        out.write(n >> 16);
        out.write(n >> 8);
        out.write(n);
    }

    static void writeAscii(ByteArrayOutputStream out, String s) {
        // ISO-8859-1 gives one byte per char, so the string length is the byte count.
        out.write(s.getBytes(StandardCharsets.ISO_8859_1), 0, s.length());
    }

    static void write(File file, byte[] data) throws IOException {
        // try-with-resources closes the file even when the write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }

    static void fail(String message) {
        System.err.println("Pack: " + message);
        // System.exit does not return, so no code after a fail call runs.
        System.exit(1);
    }
}
