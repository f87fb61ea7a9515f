/*
 * Runs a complete racing game on one 128 by 128 canvas, with every method and field static except
 * the few canvas callbacks. Resources come from packed archive files found through a header of
 * CRC-16 ids, and the read helpers take bytes either from an entry held in memory or from a stream
 * that only moves forward. runScreen moves between menu screens by running packed actions from
 * frame banks, and action 0 calls startGame, which runs runGameTick until the race ends. Sounds
 * sit in numbered slots: requestPlay only marks a slot, and processSlots does the work once per
 * frame. Each frame ends in updateAll, which handles sounds, draws the soft-key icons, takes in
 * the keys, shows the off-screen image and holds the frame to at least 40 ms.
 */
import com.nokia.mid.sound.Sound;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import java.io.DataInputStream;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import java.io.IOException;

/**
 * Canvas that holds the game's screen, sound and sprite state in static fields, so every method
 * works on one shared set of values.
 * Game state, the pausable timer, the random generator, bitmap text drawing and the main game
 * loop, all held in static members.
 */
public final class GameCanvas extends Canvas implements Runnable {
    
    /**
     * The canvas that start() registers. reset() repaints through it, and seekEntry uses it to
     * open archive files as resources.
     */
    public static GameCanvas instance;
    /**
     * Set by start(). run() calls its quit() once the outer screen loop returns.
     */
    public static PMMIDlet midlet = null;
    
    /**
     * Key bits for the current frame, rebuilt by updateKeys from the keys held now and the keys
     * latched since the last take-in.
     */
    public static int flags = 0;
    /**
     * The flags of the previous frame, copied by endFrame. isPressed and isReleased compare flags
     * with it to find edges.
     */
    public static int keysPrevious = 0;
    
    /**
     * Row i lists the key codes that set bit 1 << i. For example, code 54 or -4 is row 4 and gives
     * 0x10, code 56 or -2 is row 6 and gives 0x40, and code 53 or -5 is row 0 and gives 1.
     */
    public static final short[][] keyCodeTable = {
        { 53, -6, -5 },
	{ 48 },
	{ -7 },
	{ 52, -3 },
	{ 54, -4 },
	{ 50, -1 },
	{ 56, -2 },
	{ 49 },
	{ 51 },
	{ 55 },
	{ 57 },
    };
    
    public static int keysDown = 0;
    public static int keysLatched = 0;
    
    // Rebuilds a complete image from a compact entry, using the template entry -8473.
    public static final byte[] wrapData(byte[] data, short id) {
        // The template entry is read only once and is kept in dataBuffer for every later image.
        if (dataBuffer == null) {
            dataBuffer = readEntry((short)-8473);
        }
        // Fills dataPosition, dataMark, dataCount and fileBuffer from the companion entry id. The
        // copies below read all four.
        readHeader(id);
        // Only compact data whose first byte has both low bits set can be rebuilt. Anything else
        // returns null, and loadImage then returns null as well.
        if ((data[0] & 3) != 3) {
            return null;
        }
        // n is the number of payload bytes that follow the 18-byte prefix of the compact entry.
        int n = data.length - 18;
        // The size is the sum of the copies below. For example, dataMark 4, an even dataPosition
        // and n 100 give 33 + 24 + 0 + 116 + 12 = 185 bytes, and the last copy ends exactly at
        // byte 185.
        byte[] out = new byte[33 + (12 + dataMark * 3) + 13 * (dataPosition & 1) + (12 + n + 4) + 12];
        int i = 0;
        // The first 29 template bytes go in first, and the next two copies then overwrite bytes 18
        // to 19 and 22 to 23 with bytes taken from the compact prefix.
        System.arraycopy(dataBuffer, 0, out, 0, 29);
        System.arraycopy(data, 2, out, 18, 2);
        System.arraycopy(data, 4, out, 22, 2);
        System.arraycopy(data, 6, out, 29, 4);
        // The length of the fileBuffer block is written big-endian, in the same byte order as
        // intToBytes.
        System.arraycopy(intToBytes(dataMark * 3), 0, out, 33, 4);
        System.arraycopy(dataBuffer, 42, out, 37, 4);
        System.arraycopy(fileBuffer, 0, out, 41, fileBuffer.length);
        // From here on, i tracks the write position, because the optional block below moves
        // everything after it.
        i = 41 + fileBuffer.length;
        System.arraycopy(intToBytes(dataCount), 0, out, i, 4);
        i += 4;
        // When bit 0 of dataPosition is set, 13 more template bytes go in here. This matches the
        // 13 * (dataPosition & 1) term in the size.
        if ((dataPosition & 1) == 1) {
            System.arraycopy(dataBuffer, 29, out, i, 13);
            i += 13;
        }
        // The length field is n + 4, and it covers the 4 template bytes written just before the
        // payload.
        System.arraycopy(intToBytes(n + 4), 0, out, i, 4);
        System.arraycopy(dataBuffer, 46, out, i + 4, 4);
        System.arraycopy(data, 18, out, i + 8, n);
        i += n + 8;
        // The tail takes prefix bytes 14 to 17 first and then bytes 10 to 13, followed by the last
        // 12 template bytes.
        System.arraycopy(data, 14, out, i, 4);
        System.arraycopy(data, 10, out, i + 4, 4);
        System.arraycopy(dataBuffer, 52, out, i + 8, 12);
        // fileBuffer is only needed for this one image. The next call to wrapData fills it again
        // through readHeader.
        fileBuffer = null;
        System.gc();
        return out;
    }
    
    /**
     * Big-endian: the most significant byte comes first. For example, 300 gives {0, 0, 1, 44}.
     */
    public static final byte[] intToBytes(int n) {
        byte[] result = new byte[4];
        result[0] = (byte) (n >> 24 & 0xff);
        result[1] = (byte) (n >> 16 & 0xff);
        result[2] = (byte) (n >> 8 & 0xff);
        result[3] = (byte) (n & 0xff);
        return result;
    }
    
    /**
     * Reads through the shared read helpers, so it works the same whether seekEntry left the entry
     * in memory or on the stream.
     */
    public static final void readHeader(short id) {
        seekEntry(id);
        dataPosition = readByte();
        // The stored count is one less than the real count, so a byte of 0 to 255 gives 1 to 256.
        // fileBuffer then holds 3 bytes for each counted item.
        dataMark = readUnsignedByte() + 1;
        dataCount = readInt();
        fileBuffer = new byte[dataMark * 3];
        readFully(fileBuffer, 0, fileBuffer.length);
    }
    
    /**
     * Both names are hashed with crc16 into archive ids. The second id names the companion entry
     * that wrapData needs.
     */
    public static final Image loadImageByName(String name, String name2) {
        return loadImageById(crc16(name), crc16(name2));
    }
        
    public static final Image loadImageById(short id, short id2) {
        return loadImage(id, (int) id2);
    }
    
    /**
     * Returns null when the id is missing or the data cannot be rebuilt, so every caller has to
     * accept a null image.
     */
    public static final Image loadImage(short index, int id2) {
        byte[] data = null;
        // getEntryBytes returns the array held in memory when there is one, and otherwise reads a
        // fresh copy.
        if ((data = getEntryBytes(index)) == null) {
            return null;
        }
        // An entry whose first two bytes are -119 and 80 goes to createImage unchanged. Any other
        // entry is rebuilt by wrapData with the second id.
        if (data[0] != -119 || data[1] != 80) {
            data = wrapData(data, (short) id2);
        }
        if (data == null) {
            return null;
        }
        Image image = Image.createImage(data, 0, data.length);
        // Each decode is followed by a garbage collection and a 10 ms pause before the image is
        // returned.
        System.gc();
        sleepMillis(10L);
        return image;
    }
    
    /**
     * The order of steps matters: sounds, then the soft-key icons over the finished frame, then
     * endFrame takes in the keys for the next frame, then the image is shown, and last the frame
     * is held to 40 ms.
     */
    public static final void updateAll() {
        processSlots();
        drawActiveSlots();
        endFrame();
        reset();
        throttleFrame();
    }

    /**
     * Any interruption of the sleep is ignored, so the pause may end early.
     */
    public static final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }
    
    /**
     * Records the free memory, asks for a collection, then yields up to ten times and returns
     * early once the free memory reading falls below the first one.
     */
    public static final void waitForGc() {
        long freeMemory = Runtime.getRuntime().freeMemory();
        System.gc();
        for (int i = 0; i < 10; ++i) {
            Thread.yield();
            if (Runtime.getRuntime().freeMemory() < freeMemory) {
				return;
			}
        }
    }
    
    // Keeps each frame at least 40 ms long.
    public static final void throttleFrame () {
        // For example, when the last frame ended 25 ms ago, the method sleeps 15 ms.
        currentTime = now();
        if ((currentTime - lastFrameTime) < 40L) {
            sleepMillis(40L - (currentTime - lastFrameTime));
        }
        // The time is read again after the sleep, so the next frame's 40 ms start after this
        // pause.
        lastFrameTime = now();
    }
    
    public static final void saveData(byte[] data) {
        saveRecord(data, archiveName);
    }
    
    /**
     * Record 1 is the only record used. The first save adds it, and every later save overwrites it
     * in place.
     */
    public static final void saveRecord(final byte[] data, final String arch) {
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(arch, true);
            if (recordStore != null) {
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(data, 0, data.length);
                }
                else {
                    recordStore.setRecord(1, data, 0, data.length);
                }
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
    
    public static final byte[] loadData() {
        return readRecord(archiveName);
    }
    
    /**
     * The store is opened with create set to true. An empty store has no record 1, so getRecord
     * throws, and null comes back; loadState treats that as having no save.
     */
    public static final byte[] readRecord(final String archive) {
        byte[] record = null;
        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore(archive, true);
            if (recordStore != null) {
                record = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
            try {
                recordStore.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return record;
    }
    
    /**
     * The one record store name that both saveData and loadData use.
     */
    public static String archiveName = "PMDATA";
    
    /**
     * Little-endian layout: 4 bytes of money, 4 of countJ, four stat ints for that character,
     * three flag bytes, then each boolean array as a 2-byte count and one byte per entry. With the
     * default arrays of 3 and 10 entries, this comes to 27 + 5 + 12 = 44 bytes.
     */
    public static final void saveState() {
        int sizeEnabledFlags, sizeAchieved;
        // 27 fixed bytes: six 4-byte ints and three flag bytes.
        int dataSize = 4 + 23;

        if (GameCanvas.enabledFlags == null) {
            dataSize += 2;
        } else {
            dataSize += 2 + GameCanvas.enabledFlags.length;
        }
        if (GameCanvas.achieved == null) {
            dataSize += 2;
        } else {
            dataSize += 2 + GameCanvas.achieved.length;
        }
        
        byte[] data = new byte[dataSize];
        int offset = 0;

        // Low byte first. This is the reverse of intToBytes and readInt, which both write the high
        // byte first.
        data[offset++] = (byte) (GameCanvas.bonusPoints2 & 0xFF);
        data[offset++] = (byte) (GameCanvas.bonusPoints2 >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.bonusPoints2 >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.bonusPoints2 >> 24 & 0xFF);
        
        data[offset++] = (byte) (GameCanvas.countJ & 0xFF);
        data[offset++] = (byte) (GameCanvas.countJ >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.countJ >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.countJ >> 24 & 0xFF);
        
        // Only the character countJ has its four stats stored. The stats of the other characters
        // stay as loadGameData built them.
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] >> 24 & 0xFF);
        
        data[offset++] = (byte) (GameCanvas.fitnessLevels[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.fitnessLevels[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.fitnessLevels[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.fitnessLevels[ GameCanvas.countJ ] >> 24 & 0xFF);

        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] >> 24 & 0xFF);
        
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] >> 24 & 0xFF);
        
        // Each boolean is stored as 1 or 0, and loadState reads any value other than 1 as false.
        data[offset++] = (byte) (GameCanvas.flagB ? 1 : 0);
        data[offset++] = (byte) (GameCanvas.flagC ? 1 : 0);
        data[offset++] = (byte) (GameCanvas.active ? 1 : 0);
       
        if (GameCanvas.enabledFlags == null) {
            sizeEnabledFlags = 0;
        } else {
            sizeEnabledFlags = GameCanvas.enabledFlags.length;
        }
        
        // A 16-bit little-endian count comes before the flags. A null array is saved as count 0.
        data[offset++] = (byte) (sizeEnabledFlags & 0xFF);
        data[offset++] = (byte) (sizeEnabledFlags >> 8 & 0xFF);
        for (int i = 0; i < sizeEnabledFlags; ++i) {
            data[offset++] = (byte) ((GameCanvas.enabledFlags[i]) ? 1 : 0);
        }      
        
        if (GameCanvas.achieved == null) {
            sizeAchieved = 0;
        } else {
            sizeAchieved = GameCanvas.achieved.length;
        }
        
        data[offset++] = (byte) (sizeAchieved & 0xFF);
        data[offset++] = (byte) (sizeAchieved >> 8 & 0xFF);
        for (int i = 0; i < sizeAchieved; ++i) {
            data[offset++] = (byte) ((GameCanvas.achieved[i]) ? 1 : 0);
        }      
        
        saveData(data);
    }
    
    /**
     * Returns true only when the whole record parses. A short record throws inside the try and
     * gives false, but any fields already assigned before the throw keep their new values.
     */
    public static final boolean loadState() {
        byte[] data;
        if ((data = loadData()) == null) {
            return false;
        }
        int offset = 0;
        try {

            // The masks rebuild the int from little-endian bytes. They are needed because a
            // shifted byte is sign-extended. For example, bytes {0x10, 0x27, 0, 0} give 10000.
            GameCanvas.bonusPoints2 = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
        
            GameCanvas.countJ = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
            
            // countJ must already index the stat arrays, so loadGameData has to run before this.
            // startUp calls them in that order.
            GameCanvas.hungerLevels[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
           
            GameCanvas.fitnessLevels[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
            
            GameCanvas.happinessLevels[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
          
            GameCanvas.energyLevels[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
           
            GameCanvas.flagB = (data[offset++] == 1) ? true : false;
            GameCanvas.flagC = (data[offset++] == 1) ? true : false;
            GameCanvas.active = (data[offset++] == 1) ? true : false;

            // The count is read as a short. A count above 32767 turns negative, the array
            // allocation throws, and the method returns false.
            short sizeEnabledFlags = (short) ((data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00));
            GameCanvas.enabledFlags = new boolean[sizeEnabledFlags];
            if (sizeEnabledFlags > 0)
            {
                for (int i = 0; i < sizeEnabledFlags; ++i) {
                    // Reads at offset + i without moving offset, then skips all the flags at once
                    // after the loop.
                    GameCanvas.enabledFlags[i] = (data[offset + i] == 1) ?  true : false;
                }
                offset += sizeEnabledFlags;
            }

            // achieved is read last, so offset is not moved past it.
            short sizeAchieved = (short) ((data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00));
            GameCanvas.achieved = new boolean[sizeAchieved];
            if (sizeAchieved > 0)
            {
                for (int i = 0; i < sizeAchieved; ++i) {
                    GameCanvas.achieved[i] = (data[offset + i] == 1) ?  true : false;
                }
            }

        } catch (Exception ex) {
            return false;
        }
        return true;
    }
    
    
    private static int bitBuffer;
    
    private static int bitCount;
    
    /**
     * The number of sound slots set by initSlots. Every slot loop stops at this bound.
     */
    private static int levelIndex;
    
    /**
     * The slot whose Player processSlots started last, or -1 when there is none. A new play
     * request stops this slot first.
     */
    private static int activeSlot;
    
    /**
     * The time of the last requestPlay that got past the 100 ms check. It is updated even when the
     * request is then refused.
     */
    private static long startTime;
    
    /**
     * The loop count for each slot, taken from requestPlay. A value of -1 passes to
     * Player.setLoopCount unchanged, and Sound.play receives 0 instead.
     */
    private static int[] loopCounts;
    
    /**
     * Marks a play request that processSlots has not yet handled. requestPlay sets it, and
     * processSlots consumes it.
     */
    private static boolean[] channelUsed;
    
    /**
     * Marks a stop request. requestStopAll sets it for every slot, and the next processSlots stops
     * and releases the slot.
     */
    private static boolean[] channelLooping;
    
    /**
     * Set when loadPlayer realizes a Player. processSlots then sets the volume once and clears the
     * mark.
     */
    private static boolean[] cellHidden;
    
    /**
     * Volume for each slot, 5 by default. processSlots multiplies it by 10 for VolumeControl and
     * by 15 for Sound.setGain.
     */
    private static int[] slotVolume;
    
    /**
     * Media type of each slot: 0 is tone data played by a Sound, 1 and 2 are midi, 6 is wav, 7 is
     * amr and 8 is mp3. A slot whose load failed gets 999 or 0.
     */
    private static int[] slotPriority;
    
    /**
     * The resource name of each slot, kept so that resetChannel can reload the slot after
     * releaseSlot has dropped it.
     */
    private static String[] labels3;
    
    /**
     * The number of open Players. loadPlayer refuses another Player while this is 1 or more.
     */
    private static int openPlayerCount;
    
    private static Sound[] sounds;
    
    /**
     * Players for wav, amr and mp3. Midi players are kept separately in loopPlayers.
     */
    private static Player[] players;
    
    private static Player[] loopPlayers;

    /**
     * Must run before any other slot method, because all of them index these arrays. Calling it
     * again throws away the slots without closing them.
     */
    public static final void initSlots(final int slots) {
        int n = 0;
        levelIndex = slots;
        channelUsed = new boolean[slots];
        channelLooping = new boolean[slots];
        cellHidden = new boolean[slots];
        slotVolume = new int[slots];
        loopCounts = new int[slots];
        slotPriority = new int[slots];
        activeSlot = -1;
        sounds = new Sound[slots];
        players = new Player[slots];
        loopPlayers = new Player[slots];
        bitBuffer = 0;
        bitCount = 0;
        labels3 = new String[slots];
        for (int i = n; i < levelIndex; ++i) {
            channelUsed[i] = false;
            channelLooping[i] = false;
            cellHidden[i] = false;
            slotVolume[i] = 5;
            loopCounts[i] = 1;
            slotPriority[i] = 999;
            sounds[i] = null;
            players[i] = null;
            loopPlayers[i] = null;
        }
    }
    
    /**
     * Stops every slot and then releases every slot, but only while soundOn is set.
     */
    public static final void releaseAll () {
        if (GameCanvas.soundOn) {
            for (int i = 0; i < GameCanvas.levelIndex; ++i) {
                stopSlot(i, true);
            }
            for (int i = 0; i < GameCanvas.levelIndex; ++i) {
                releaseSlot(i);
            }
        }
    }
    
    /**
     * Return codes: -3 when index is past the slot count, -2 when the slot is busy, -1 for a null
     * name, -4 for any type other than 0, and 0 after a type 0 attempt, even one whose read
     * failed.
     */
    public static final int loadSound(int index, final String str, final int type ,final int length) {
        if (index < levelIndex && isSlotBusy(index)) {
            return -2;
        }
        if (index < GameCanvas.levelIndex) {
            if (str == null) {
                return -1;
            }
            if (inGame) {
                drawSpinner();
            }
            // The type and name are stored before the type is checked. loadResources passes type
            // 1, gets -4, and the slot is loaded later by resetChannel from these two values.
            slotPriority[index] = type;
            if (!str.equals(labels3[index])) {
                labels3[index] = str;
            }
            String dir = "";
            if (type == 0) {
                InputStream inputStream = null;
                try {
                    // The slot reads "/name.ott" with one read call into a buffer of the given
                    // length.
                    inputStream = dir.getClass().getResourceAsStream("/" + str + ".ott");
                    final byte[] array = new byte[length];
                    inputStream.read(array);
                    sounds[index] = new Sound(array, 1);
                    inputStream.close();
                }
                catch (Exception ex) {
                    sounds[index] = null;
                    slotPriority[index] = 999;
                    slotPriority[index] = 0;
                }
                return 0;
            }
            return -4;
        }
        return -3;
    }
    
    /**
     * Same argument checks and codes as loadSound. For the Player types it also returns -4 while a
     * Player is already open, and -1 when creating or realizing the Player fails.
     */
    public static final int loadPlayer(int index, final String s, final int mediaType, final int size) {
        if (index < levelIndex && isSlotBusy(index)) {
            return -2;
        }
        if (index < levelIndex) {
            if (s == null) {
                return -1;
            }
            if (inGame) {
                drawSpinner();
            }
            slotPriority[index] = mediaType;
            if (!s.equals(labels3[index])) {
                labels3[index] = s;
            }
            String dir = "";
            if (mediaType == 0) {
                InputStream inputStream = null;
                try {
                    // Type 0 is handled exactly as in loadSound and returns before any Player is
                    // made.
                    inputStream = dir.getClass().getResourceAsStream("/" + s + ".ott");
                    final byte[] array = new byte[size];
                    inputStream.read(array);
                    sounds[index] = new Sound(array, 1);
                    inputStream.close();
                }
                catch (Exception ex) {
                    sounds[index] = null;
                    slotPriority[index] = 999;
                    slotPriority[index] = 0;
                }
                return 0;
            }
            if (openPlayerCount >= 1) {
                return -4;
            }
            Player player = null;
            try {
                InputStream inputStream = null;
                // The type chooses the file extension and MIME type. Types 1 and 2 go to
                // loopPlayers, and 6, 7 and 8 go to players.
                if (mediaType == 6) {
                    inputStream = dir.getClass().getResourceAsStream("/" + s + ".wav");
                    players[index] = Manager.createPlayer(inputStream, "audio/x-wav");
                    player = players[index];
                }
                if (mediaType == 7) {
                    inputStream = dir.getClass().getResourceAsStream("/" + s + ".amr");
                    players[index] = Manager.createPlayer(inputStream, "audio/amr");
                    player = players[index];
                }
                if (mediaType == 8) {
                    inputStream = dir.getClass().getResourceAsStream("/" + s + ".mp3");
                    players[index] = Manager.createPlayer(inputStream, "audio/mp3");
                    player = players[index];
                }
                if (mediaType == 2) {
                    inputStream = dir.getClass().getResourceAsStream("/" + s + ".mid");
                    loopPlayers[index] = Manager.createPlayer(inputStream, "audio/sp-midi");
                    player = loopPlayers[index];
                }
                if (mediaType == 1) {
                    inputStream = dir.getClass().getResourceAsStream("/" + s + ".mid");
                    loopPlayers[index] = Manager.createPlayer(inputStream, "audio/midi");
                    player = loopPlayers[index];
                }
                // A type that matches no branch leaves player null. The call then throws into the
                // catch below and returns -1.
                player.realize();
                // Polls every 30 ms until the Player reports the realized state, 200. There is no
                // time limit.
                while (player.getState() != 200) {
                    sleepMillis(30L);
                }
                // The count rises here only after a successful realize. releaseSlot lowers it
                // again when it closes this Player.
                ++openPlayerCount;
                cellHidden[index] = true;
                return 0;
            }
            catch (Exception ex2) {
                // Cleanup runs only when a Player was created. The slot type becomes 999 and the
                // name is cleared, so resetChannel cannot reload this slot.
                if (player != null) {
                    player.close();
                    players[index] = null;
                    loopPlayers[index] = null;
                    slotPriority[index] = 999;
                    labels3[index] = "";
                }
                return -1;
            }
        }
        return -3;
    }
    
    /**
     * Closes the slot's Player, taking the loop player when both exist, and waits until its state
     * is 0, the closed state. It then clears both Player references and releases any Sound.
     */
    public static final void releaseSlot(int index) {
        Player player = null;
        if (players[index] != null) {
            player = players[index];
            --bitCount;
        }
        if (loopPlayers[index] != null) {
            player = loopPlayers[index];
            --bitBuffer;
        }
        // openPlayerCount falls only when a Player was actually closed. A slot that holds only a
        // Sound leaves it unchanged.
        if (player != null) {
            player.close();
            while (player.getState() != 0) {
                sleepMillis(30L);
            }
            loopPlayers[index] = (players[index] = null);
            --openPlayerCount;
        }
        if (sounds[index] != null) {
            sounds[index].release();
            sounds[index] = null;
        }
    }
    
    /**
     * A slot counts as busy when it holds any loaded Sound or Player, playing or not.
     */
    public static final boolean isSlotBusy(int slot) {
        if (players[slot] != null) {
            return true;
        }
        if (loopPlayers[slot] != null) {
            return true;
        }
        if (sounds[slot] != null) {
            return true;
        }
        return false;
    }
    
    /**
     * A pending play request counts as playing. For type -1, each later check overwrites b, so the
     * last loaded kind decides the result.
     */
    public static final boolean isSlotPlaying(int slot, int type) {
        if (!soundOn) {
            return false;
        }
        boolean b = false;
        // A pending request counts only when the asked type is -1 or matches the slot's stored
        // type.
        if ((type == slotPriority[slot] || type == -1) && channelUsed[slot]) {
            return true;
        }
        if (type == 0 || type == -1) {
            if (sounds[slot] != null) {
                // A Sound in state 0 counts as playing.
                b = (sounds[slot].getState() == 0);
            }
        }
        if (type == 6 || type == 7 || type == 8 || type == -1) {
            if (players[slot] != null) {
                // A Player counts as playing only in the started state, 400.
                b = (players[slot].getState() == 400);
            }
        }
        if (type == 1 || type == 2 || type == -1) {
            if (loopPlayers[slot] != null) {
                b = (loopPlayers[slot].getState() == 400);
            }
        }
        return b;
    }
    
    /**
     * Returns true without doing anything while sound is off. Otherwise it returns false when less
     * than 100 ms have passed since the last accepted call, or when the slot is playing or already
     * has a pending request.
     */
    public static final boolean requestPlay(int slot, int loops) {
        if (!soundOn) {
            return true;
        }
        long time;
        // The 100 ms spacing is shared by all slots. For example, a request for slot 1 at 1000 ms
        // blocks a request for slot 3 at 1050 ms.
        if ((time = now() - startTime) < 100L) {
            return false;
        }
        startTime = now();
        if (isSlotPlaying(slot, -1)) {
            return false;
        }
        int i = 0;
        // A sampled sound (type 6, 7 or 8) is refused while any slot is playing or has a request
        // pending.
        if (slotPriority[slot] == 6 || slotPriority[slot] == 7 || slotPriority[slot] == 8) {
            for (int j = 0; j < levelIndex; ++j) {
                if (isSlotPlaying(j, slotPriority[j])) {
                    ++i;
                }
            }
            if (i >= 1) {
                return false;
            }
        }
        // Only marks the request. The Player starts at the next processSlots, which runs at the
        // end of the frame.
        channelUsed[slot] = true;
        loopCounts[slot] = loops;
        return true;
    }
    
    /**
     * Only marks every slot for stopping. The stop happens at the next processSlots, which
     * handleAction calls straight afterwards.
     */
    public static final void requestStopAll() {
        if (!soundOn) {
            return;
        }
        for (int i = 0; i < levelIndex; ++i) {
            channelLooping[i] = true;
        }
    }
    
    /**
     * With b set, a Player is stopped and rewound only when it is started. Otherwise it is stopped
     * and rewound in any state. A Sound is stopped in both cases, and all errors are ignored.
     */
    private static void stopSlot(int n, final boolean b) {
        if (sounds[n] != null) {
            sounds[n].stop();
        }
        Player player = null;
        if (loopPlayers[n] != null) {
            player = loopPlayers[n];
        }
        else {
            if (players[n] == null) {
                return;
            }
            player = players[n];
        }
        try {
            try {
                if (b) {
                    if (player.getState() == 400) {
                        player.stop();
                        player.setMediaTime(0L);
                    }
                }
                else {
                    player.stop();
                    player.setMediaTime(0L);
                }
            }
            catch (IllegalStateException ex2) {}
        }
        catch (MediaException ex) {}
    }
    
    /**
     * For each slot in order, the method runs a pending stop, makes the slot the only one sounding
     * when it has a play request, reloads a released Player, sets the volume once after a load,
     * and finally plays the request.
     */
    public static final void processSlots() {
        if (!soundOn) {
            return;
        }
        // Returns early when initSlots has not run yet.
        if (channelUsed == null) {
            return;
        }
        for (int i = 0; i < levelIndex; ++i) {
            if (channelLooping[i]) {
                channelLooping[i] = false;
                stopSlot(i, false);
                // Type 0 keeps its Sound data after a stop. Every other type is released and is
                // reloaded later through resetChannel.
                if (slotPriority[i] != 0) {
                    releaseSlot(i);
                }
                if (activeSlot == i) {
                    activeSlot = -1;
                }
            }
            if (channelUsed[i]) {
                // With a Player already active, only that slot is stopped and released. With none
                // active, every other slot is stopped, released and has its request cleared.
                if (activeSlot != -1) {
                    if (i != activeSlot) {
                        stopSlot(activeSlot, false);
                        channelUsed[activeSlot] = false;
                        if (slotPriority[activeSlot] != 0) {
                            releaseSlot(activeSlot);
                        }
                        activeSlot = -1;
                    }
                }
                else {
                    int j = 0;
                    while (j < levelIndex) {
                        if (j != i) {
                            stopSlot(j, false);
                            if (slotPriority[j] != 0) {
                                releaseSlot(j);
                            }
                            channelUsed[j] = false;
                        }
                        ++j;
                    }
                    // Wait until no other slot is still playing.
                    int k = 1;
                    // Polls every 5 ms, with no time limit, until no other slot reports playing.
                    while (k != 0) {
                        for (int l = 0; l < levelIndex; ++l) {
                            if (l != i && isSlotPlaying(l, -1)) {
                                k = 1;
                                break;
                            }
                            k = 0;
                        }
                        sleepMillis(5L);
                    }
                }
            }
            // A slot with nothing loaded is skipped when it is type 0 or has no request. Otherwise
            // its Player is loaded again from labels3 and slotPriority before it is played.
            if (!isSlotBusy(i)) {
                if (slotPriority[i] == 0) {
                    continue;
                }
                if (!channelUsed[i]) {
                    continue;
                }
                resetChannel(i);
            }
            Player player = null;
            if (loopPlayers[i] != null) {
                player = loopPlayers[i];
            }
            else {
                player = players[i];
            }
            // This runs once after each load. A Sound playing in activeSlot is stopped while the
            // new gain is set and is then started again with its loop count.
            if (cellHidden[i]) {
                cellHidden[i] = false;
                if (player != null) {
                    try {
                        final VolumeControl volumeControl;
                        if ((volumeControl = (VolumeControl)player.getControl("VolumeControl")) != null) {
                            volumeControl.setLevel(slotVolume[i] * 10);
                        }
                    }
                    catch (IllegalStateException ex3) {}
                }
                boolean b = false;
                if (activeSlot != -1 && sounds[activeSlot] != null && isSlotPlaying(activeSlot, 0)) {
                    sounds[activeSlot].stop();
                    b = true;
                }
                if (sounds[i] != null) {
                    sounds[i].setGain(slotVolume[i] * 15);
                }
                if (activeSlot != -1 && sounds[activeSlot] != null && b) {
                    sounds[activeSlot].play((loopCounts[activeSlot] == -1) ? 0 : loopCounts[activeSlot]);
                }
            }
            if (!channelUsed[i]) {
                continue;
            }
            // The request is consumed before playing, so a failed start is not retried.
            channelUsed[i] = false;
            try {
                if (sounds[i] != null) {
                    sounds[i].play((loopCounts[i] == -1) ? 0 : loopCounts[i]);
                }
            }
            catch (Exception ex4) {}
            try {
                if (player != null) {
                    // A Player that is already started is left alone. activeSlot changes only when
                    // a Player is started, never for a Sound.
                    if (player.getState() != 400) {
                        player.setLoopCount(loopCounts[i]);
                        player.start();
                        activeSlot = i;
                    }
                }
            }
            catch (MediaException ex5) {}
        }
    }
    
    /**
     * Linear search through the header ids. Returns -1 for an unknown id. Named lookups pass crc16
     * of the name as the id.
     */
    public static final int indexOfEntry(short id) {
        for (int i = 0; i < entryCount; ++i) {
            if (entryIds[i] == id) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Every sound method checks this and does nothing while it is false. startUp clears it, and
     * action 2 with parameter 0 sets and clears it.
     */
    public static boolean soundOn = true;
    
    /**
     * While set, every seekEntry, loadSound and loadPlayer call first draws one step of the
     * loading spinner.
     */
    public static boolean inGame = false;  
    
    /**
     * The template entry for wrapData, read on the first rebuilt image and kept after that.
     */
    private static byte[] dataBuffer;
    
    /**
     * The header values from the last readHeader call. wrapData reads them for the same image
     * straight afterwards.
     */
    private static int dataPosition;
    
    private static int dataMark;
    
    private static int dataCount;
    
    private static byte[] fileBuffer;
    
    /**
     * While set, runGameTick and runScreen stay in a loop that keeps the pause picture on screen.
     * drawSpinner, drawMenuList and those loops clear it.
     */
    public static boolean enabled;
    
    /**
     * The number of entries in the archive header. It bounds every per-entry array.
     */
    public static int entryCount;
    
    public static long lastFrameTime;
    
    public static long currentTime;
    
    public static short[] entryIds;
    
    /**
     * The strings of the group most recently loaded by loadStrings with sub < 0.
     */
    public static String[] keyNames;
    
    /**
     * One byte for each cached string: the leading unit that loadStrings reads before the
     * characters.
     */
    public static byte[] chunkBuffer;
    
    /**
     * The group index held in keyNames, or -1 after clearStringCache. getString reloads when this
     * differs from the group asked for.
     */
    public static int cachedStringIndex = -1;
    
    private static long timerA;
    
    /**
     * When false, vibrate does nothing. Action 2 with parameter 1 toggles it and saves the state.
     */
    public static boolean active = true;
    
    public static boolean flagB = false;
    
    public static boolean flagC;
    
    /**
     * One entry per race style. startGame shows the style's introduction while its entry is true,
     * then clears it.
     */
    public static boolean[] enabledFlags = { true, true, true };
    
    /**
     * One entry per league row. startGame sets a row's entry on its first race in that row, and
     * the row's dialog plays only then.
     */
    public static boolean[] achieved = { false, false, false, false, false, false, false, false, false, false };
    
    public static int barHeight = 17;
    
    /**
     * The selected character. It indexes the stat arrays, the face images and racer 0's type, and
     * handleAction keeps it between 0 and sheepCount - 1.
     */
    public static int countJ;

    /**
     * The money shown in the coin bar. Prizes add to it, and upgrades and league entry fees take
     * from it.
     */
    public static int bonusPoints2;
    
    /**
     * After loadGameData this is the same array as maxSpeeds, so buying a level of this stat
     * raises the character's top speed directly.
     */
    public static int[] hungerLevels;
    
    /**
     * After loadGameData this is the same array as maxHealth, and its values are the full health
     * of each type.
     */
    public static int[] energyLevels;
    
    /**
     * After loadGameData this is the same array as dragRates.
     */
    public static int[] happinessLevels;
    /**
     * The stream of the archive file that is open now. Reads only move it forward.
     */
    public static DataInputStream input = null;
    /**
     * The size of the entry that seekEntry found last. readEntry and the array readers size their
     * results from it.
     */
    public static int entryLength;
    /**
     * The byte position of input within its file. Every read or skip on the stream adds to it, so
     * seekEntry can skip forward instead of reopening the file.
     */
    public static int lastButton = -1;
    /**
     * The number of the archive file open in input, or -1 after closeStream.
     */
    public static int lastMusic = -1;
    /**
     * The entry index that the read helpers use while usingCache is set.
     */
    public static int currentEntry = -1;
    /**
     * When set, the read helpers take bytes from entryData[currentEntry] at cachePos and never
     * touch input.
     */
    public static boolean usingCache;
    public static byte[][] entryData;
    public static int cachePos = 0;
    /**
     * A flag byte for each entry. When it is not negative, the first seek keeps the whole entry in
     * memory.
     */
    public static byte[] byteTable;
    /**
     * The byte offset of each entry within its archive file, stored in 24 bits.
     */
    public static int[] entryOffsets;
    /**
     * The archive file number of each entry. seekEntry opens "/<number>.bfc" to reach it.
     */
    public static byte[] textData;
    public static int[] entrySizes;
    /**
     * The generator polynomial, 0x1021 in hexadecimal.
     */
    private static int crcPoly = 4129;
    private static int[] crcTable = new int[256];
    /**
     * The id of the text entry that loadStrings seeks. selectTextEntry sets it.
     */
    public static short cursor;
    /**
     * cellY is the current frame bank, cellX the bank before it, and cellSize the selected frame
     * within cellY.
     */
    private static int cellX, cellY, cellSize;
    /**
     * For each bank and frame, the list of packed actions that processActions runs when the frame
     * is chosen.
     */
    private static int[][][] frameSprites;
    /**
     * For each bank, two action lists: [0] runs when the screen is entered and [1] when it is
     * left.
     */
    private static int[][][] collisionData;
    /**
     * For each bank and frame, a packed string reference (group << 16 | index) naming the frame.
     */
    private static int[][] frameSpriteIds;
    /**
     * For each bank and frame, the first slot value handed to findSlot. When it is picked, the
     * frame's own actions run. frameCodesB holds the second value, which leads back to the bank's
     * screen.
     */
    private static byte[][] frameCodesA;
    private static byte[][] frameCodesB;
    private static int[] bankIndex;
    private static int[] bankSize;
    /**
     * A looping bank is shown by drawMenuList as pages of scrolling text instead of a menu item.
     */
    private static boolean[] bankLooping;
    /**
     * The soft-key icons to draw at the end of this frame, or -1 for none. drawActiveSlots resets
     * both after drawing.
     */
    private static int activeSlotA, activeSlotB;
    /**
     * Widths of the three soft-key icons. itemCounts holds their heights.
     */
    public static int[] itemIndices;
    public static int[] itemCounts;
    public static Image[] images;
    // Font images and the metrics that go with them, one entry per font.
    public static Image[] fontImages;
    /**
     * Fixed glyph width: the font strip's width divided by the number of glyphs.
     */
    public static int[] charWidths;
    /**
     * Extra pixels between glyphs, which may be negative. Font 0 uses -1 and font 1 uses 1.
     */
    public static int[] rowOffsets;
    public static int[] fontHeights;
    /**
     * Extra pixels between lines, added to the font height when text wraps.
     */
    public static int[] fontExtra;
    /**
     * The x position of each glyph in the font strip: a running sum of the widths before it.
     */
    public static short[][] charOffsets;
    /**
     * The advance width for each character code minus 30. Characters without a glyph get the
     * font's fill value.
     */
    public static byte[][] bytes2;
    /**
     * The glyph index for each character code minus 30, or -1 when the font has no glyph for it.
     */
    public static short[][] charIndex2;
    /**
     * The Graphics of screenImage. Every drawing helper draws into this off-screen image, and
     * paint copies it to the screen.
     */
    public static Graphics graphics;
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
     * Called after the header is read, with one empty slot for each entry.
     */
    public static final void allocEntries(final int count) {
        GameCanvas.entryData = new byte[count][];
        GameCanvas.usingCache = false;
    }

    /**
     * Reads the next entryLength bytes from input into a new array. From then on the read helpers
     * take the entry from memory, starting at position 0.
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
            // Loops because one read may return fewer bytes than asked for.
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
            // The stream has moved past the whole entry, so the tracked position moves by its
            // length as well.
            GameCanvas.lastButton += GameCanvas.entryLength;
        } catch (final Exception ex) {
        }
    }

    /**
     * "/head.bfc" holds a 16-bit count followed by 9 bytes per entry: id, flag byte, 24-bit
     * offset, file number and 24-bit size. Errors are ignored, and entries are allocated for
     * whatever count was read.
     */
    public static final void loadHeader() {
        // The position tracking starts empty, so the first seekEntry opens the entry's own file.
        GameCanvas.lastMusic = -1;
        GameCanvas.lastButton = 0;
        // The CRC table has to exist before any named lookup hashes a name.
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
                GameCanvas.entryOffsets[i] = GameCanvas.input.readUnsignedByte() << 16 | GameCanvas.input.readUnsignedByte() << 8 | GameCanvas.input.readUnsignedByte();
                GameCanvas.textData[i] = (byte) GameCanvas.input.readUnsignedByte();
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
     * Starts at 0xFFFF and feeds each char as two bytes, high byte then low byte, so an ASCII name
     * puts a zero byte before every character. The 16-bit result is cast to short, so ids above
     * 32767 are negative, as in the literal ids used in this class.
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
     * Always returns a new array, even for an entry held in memory, because readFully copies it.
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
     * For an entry held in memory this returns the stored array itself, so a caller that changes
     * it changes the archive copy.
     */
    public static final byte[] getEntryBytes(final short id) {
        int entry;
        if ((entry = indexOfEntry(id)) < 0) {
            return null;
        }
        if (GameCanvas.entryData[entry] != null) {
            return GameCanvas.entryData[entry];
        }
        return readEntry(id);
    }

    /**
     * Reads entryLength / 2 big-endian shorts. An odd last byte is left unread.
     */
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
     * Reads entryLength / 4 big-endian ints. Any bytes left over are ignored.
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
            // The fallback stream replaces input without updating lastMusic or lastButton, so the
            // caller has to call closeStream when done, as loadLeagueData does.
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
     * drawSpinner() runs first, so loadStrings clears inGame around its own seek.
     */
    public static final boolean seekEntry(final short id) {
        if (GameCanvas.inGame) {
            drawSpinner();
        }
        final int entry;
        GameCanvas.currentEntry = (entry = indexOfEntry(id));
        GameCanvas.cachePos = 0;
        GameCanvas.usingCache = false;
        // Either the id is unknown, or the entry is not yet in memory and must be reached through
        // the stream.
        if (entry < 0 || GameCanvas.entryData[entry] == null) {
            if (entry == -1) {
                return false;
            }
            GameCanvas.entryLength = GameCanvas.entrySizes[entry];
            // When the same file is open and the entry lies at or after the current position, the
            // method skips forward instead of reopening. For example, at position 1000 with the
            // entry at 4000, it skips 3000 bytes.
            if (GameCanvas.lastMusic == GameCanvas.textData[entry] && GameCanvas.lastButton <= GameCanvas.entryOffsets[entry]) {
                skipBytes(GameCanvas.entryOffsets[entry] - GameCanvas.lastButton);
                // An entry flagged for memory is read whole now, which leaves usingCache set for
                // the reads that follow.
                if (GameCanvas.byteTable[entry] >= 0 && GameCanvas.entryData[entry] == null) {
                    loadEntry(entry);
                }
                return true;
            }
            try {
                if (GameCanvas.input != null) {
                    closeStream();
                }
                // Otherwise the entry's file is opened from its start and skipped to the entry's
                // offset, and the position tracking is set to match.
                GameCanvas.input = new DataInputStream(instance.getClass().getResourceAsStream("/" + GameCanvas.textData[entry] + ".bfc"));
                for (long left = GameCanvas.entryOffsets[entry]; left > 0; ) {
                    left -= GameCanvas.input.skip(left);
                }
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
        // An entry already in memory needs no stream at all. Reads start at cachePos 0.
        GameCanvas.entryLength = GameCanvas.entrySizes[entry];
        return GameCanvas.usingCache = true;
    }

    /**
     * In memory this only moves cachePos. On the stream it moves lastButton by the full count
     * before skipping and ignores errors.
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
     * Copies from memory without checking bounds. On the stream it loops until length bytes have
     * arrived and returns null on an error.
     */
    public static final byte[] readFully(final byte[] buffer,
            int offset, int length) {
        if (GameCanvas.usingCache) {
            System.arraycopy(GameCanvas.entryData[GameCanvas.currentEntry], GameCanvas.cachePos, buffer, offset, length);
            GameCanvas.cachePos += length;
            return buffer;
        }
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

    public static final int readUnsignedShort() {
        int value;
        if (GameCanvas.usingCache) {
            // Both paths read big-endian: the high byte first.
            value = ((GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos] & 0xFF) << 8 | (GameCanvas.entryData[GameCanvas.currentEntry][GameCanvas.cachePos + 1] & 0xFF));
            GameCanvas.cachePos += 2;
        } else {
            GameCanvas.lastButton += 2;
            try {
                value = GameCanvas.input.readUnsignedShort();
            } catch (final Exception ex) {
                // A stream error gives -1.
                return -1;
            }
        }
        return value;
    }

    public static final short readShort() {
        short value;
        if (GameCanvas.usingCache) {
            // The high byte is sign-extended and the low byte is masked, so the result is a signed
            // 16-bit value.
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
     * Clearing lastMusic and currentEntry makes the next seekEntry open its file from the start.
     * input becomes null even when close throws.
     */
    public static final void closeStream() {
        try {
            GameCanvas.input.close();
            GameCanvas.lastMusic = (GameCanvas.currentEntry = -1);
        } catch (final Exception ex) {
        }
        GameCanvas.input = null;
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Text Resource">
    // Text Resource
    public static final void selectTextEntry(final short entry) {
        // Changes the text entry and drops the cached group, so the next string lookup reads from
        // the new entry.
        clearStringCache();
        GameCanvas.cursor = entry;
    }

    public static final void clearStringCache() {
        GameCanvas.keyNames = null;
        GameCanvas.cachedStringIndex = -1;
    }

    /**
     * The entry starts with a unit-size flag and a group count, then a table of 16-bit group
     * offsets measured from the end of that table. Each group holds a string count, a table of
     * (length, offset) pairs, and the strings themselves.
     */
    public static final String[] loadStrings(final int index, final int sub) {
        // Only whole-group requests for the cached group are answered without reading.
        if (sub < 0 && index == GameCanvas.cachedStringIndex) {
            return GameCanvas.keyNames;
        }
        // inGame is cleared so that this seek does not draw the loading spinner.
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
        // An index past the group count returns the current keyNames unchanged.
        if (index >= count) {
            return GameCanvas.keyNames;
        }
        skipBytes(index * 2);
        final int offA;
        // For example, with 3 groups, index 1 and a stored offset of 40, this skips 40 + 2 bytes
        // after the read and lands 40 bytes past the end of the 6-byte offset table.
        skipBytes((offA = readUnsignedShort()) + (count - index - 1) * 2);

        int offB;
        final int strCount;
        final int[] lengths = new int[strCount = readUnsignedShort()];
        if (sub < 0) {
            GameCanvas.keyNames = new String[strCount];
            GameCanvas.chunkBuffer = new byte[strCount];
            GameCanvas.cachedStringIndex = index;
            // When a whole group is loaded, the pair offsets are read but not used, because the
            // strings follow one another in order.
            for (int i = 0; i < strCount; ++i) {
                lengths[i] = readUnsignedShort();
                offB = readUnsignedShort();
            }
        } else {
            if (sub >= strCount) {
                return GameCanvas.keyNames;
            }
            // A single string is reached by skipping to its pair and then skipping its offset plus
            // the pairs after it.
            skipBytes(sub * 4);
            lengths[0] = readUnsignedShort();
            skipBytes((offB = readUnsignedShort()) + (strCount - sub - 1) * 4);
        }
        for (int i = 0; i < strCount; ++i) {
            // The stored length also counts the leading unit read into flagB, so one less
            // character follows it.
            --lengths[i];
            int flagB = 0;
            final char[] chars = new char[lengths[i]];
            // A flag of 1 means one byte per character. Any other value means two bytes, high byte
            // first.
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
     * The argument is packed as group << 16 | index. For example, 65573 is group 1, string 37.
     */
    public static final String getString(final int packed) {
        final int index = packed >> 16;
        if (GameCanvas.cachedStringIndex != index) {
            loadStrings(index, -1);
        }
        return GameCanvas.keyNames[packed & 0xFFFF];
    }

    /**
     * nextRandom24 is never negative, so the modulo always gives a valid index.
     */
    public static final String getCyclicString(final int index) {
        if (GameCanvas.cachedStringIndex != index) {
            loadStrings(index, -1);
        }
        return GameCanvas.keyNames[nextRandom24() % GameCanvas.keyNames.length];
    }

    // </editor-fold>
    // <editor-fold defaultstate="collapsed" desc="Frames, slots and fonts">
    public static final int toFixed(final int x) {
        return x << 16;
    }

    /**
     * Multiplies two 16.16 values in 64 bits and shifts back. For example, 2.0 (131072) times 3500
     * gives 7000.
     */
    public static final int fixedMultiply(final int x, final int y) {
        return (int) ((long) x * y >> 16);
    }

    /**
     * Returns the list that runScreen runs when it enters screen f. The frame bank has the same
     * number as its screen.
     */
    public static final int[] getFrameBoxes(final int f) {
        return GameCanvas.collisionData[f][0];
    }

    /**
     * Returns the list that runScreen runs when it leaves screen f.
     */
    public static final int[] getFrameAltBoxes(final int f) {
        return GameCanvas.collisionData[f][1];
    }

    /**
     * Moving to a different bank starts at frame 0. Re-entering the same bank keeps the frame that
     * was selected. The group holding the bank's frame names is loaded ahead so getFrameName can
     * use the cache.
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
     * Applies one frame of menu keys and returns the actions to run, or null. Bit 0x40 moves down
     * and 0x20 moves up, both clamped to the bank. The frame's two codes then go to findSlot.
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
        // Picking codeA runs the frame's own actions. found must also not be -1, because a code of
        // -1 means "none".
        if ((found = findSlot(codeA, codeB, true)) == codeA && found != -1) {
            return GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize];
        }
        if (found == codeB && found != -1) {
            // Picking codeB builds an action 0x10000 + (bankIndex << 8): action 1 with the bank's
            // index as parameter, which handleAction reads as "go to that screen".
            return new int[]{0x10000 + (GameCanvas.bankIndex[GameCanvas.cellY] << 8)};
        }
        // Key bit 0x10 on a frame that has an action whose red part is 2 returns that action with
        // its low byte set to 1. mirrorByte turns that into a delta of +1.
        if ((GameCanvas.flags & 0x10) > 0 && (GameCanvas.keysPrevious & 0x10) == 0) {
            for (int i = 0; i < GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize].length; ++i) {
                if ((GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize][i] & 0xFF0000) == 0x20000) {
                    return new int[]{(GameCanvas.frameSprites[GameCanvas.cellY][GameCanvas.cellSize][i] & 0xFFFF00) + 0x01};
                }
            }
        }
        // Key bit 0x8 returns the same action with low byte 0xFF, which mirrorByte turns into a
        // delta of -1.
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
        // Bits 16 to 23 of a packed action: the action kind.
        return (c & 0xFF0000) >> 16;
    }

    public static final int extractGreen(final int c) {
        // Bits 8 to 15 of a packed action: the parameter.
        return (c & 0xFF00) >> 8;
    }

    /**
     * Turns the low byte into a small signed delta. Values 0 to 127 stay as they are, and higher
     * values become 254 - v. For example, 0xFF gives -1 and 0x01 gives 1.
     */
    public static final int mirrorByte(final int b) {
        int value;
        if ((value = b & 0xFF) > 127) {
            value = 254 - value;
        }
        return value;
    }

    /**
     * The entry holds a bank count byte followed by the banks. The sizes of every per-bank array
     * come from that count.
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
     * A bank holds a frame count, a looping byte, its index byte, a 4-byte value, one ignored
     * byte, the enter and leave lists, and then for each frame a name reference, two code bytes
     * and an action list.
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

    /**
     * A count byte followed by that many big-endian ints, so a list holds at most 255 values.
     */
    private static int[] readIntList() {
        final int count;
        final int[] values = new int[count = readUnsignedByte()];
        for (int i = 0; i < count; ++i) {
            values[i] = readInt();
        }
        return values;
    }

    /**
     * Records both icons for drawing at the end of the frame, and returns slotA on a fresh press
     * of the left soft key, slotB on a fresh press of the right one, or -1.
     */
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
     * Like pickSlot, but with toggle set and a non-negative slotA, a fresh press of key bit 1 also
     * returns slotA.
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
     * Draws the recorded icons at the bottom corners, with their bottom edges at y 126, and then
     * forgets them. Callers therefore record the icons again every frame.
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

    /**
     * Sets up space for three soft-key icons and clears any recorded icons.
     */
    public static final void initSlots() {
        clearSlots();
        GameCanvas.images = new Image[3];
        GameCanvas.itemIndices = new int[3];
        GameCanvas.itemCounts = new int[3];
        GameCanvas.activeSlotA = (GameCanvas.activeSlotB = -1);
    }

    /**
     * Stores the image with its size, which drawActiveSlots uses to align the icon to the corner.
     * An index out of range is ignored.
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
        GameCanvas.images = null;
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
     * Character codes 30 to 259 get a glyph index and a width. Codes without a glyph keep index -1
     * and fillValue as their advance. The glyph strip image is a single row.
     */
    public static final void loadFont(final int font, final short imageA,
            final short imageB, final short dataId, final byte fillValue, final short widthsId,
            final int rowOffset, final int extra) {
        // 230 slots cover character codes 30 to 259.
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
            GameCanvas.charOffsets[font][k] = sum;
            // Running sum of the widths. For example, widths 5, 4 and 6 give strip offsets 0, 5
            // and 9.
            sum += widths[k];
        }
        // The strip is one row high, so the font height is the whole image height.
        GameCanvas.fontHeights[font] = GameCanvas.fontImages[font].getHeight() / 1;
        GameCanvas.charWidths[font] = GameCanvas.fontImages[font].getWidth() / length;
        GameCanvas.rowOffsets[font] = rowOffset;
        GameCanvas.fontExtra[font] = extra;
    }

    /**
     * The proportional width is the sum of the advances plus spacing between each pair. For
     * example, widths 5 and 4 with spacing -1 give 8. An empty string gives -rowOffsets instead of
     * 0.
     */
    public static final int measureText(final String text, final int font) {
        if (GameCanvas.bytes2[font] == null) {
            // Without a widths table, every character takes the fixed width plus spacing, and the
            // last spacing is dropped.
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
     * Fixed pitch only. For example, width 60, glyph width 5 and spacing 1 give 61 / 6 = 10
     * characters.
     */
    public static final int maxCharsInWidth(final int width, final int font) {
        return (width + GameCanvas.rowOffsets[font]) / (GameCanvas.charWidths[font] + GameCanvas.rowOffsets[font]);
    }

    /**
     * Counts how many characters from start fit in width. For example, advances of 5 with spacing
     * 1 in a width of 12 fit two characters, because the third would need 5 pixels and only 0 are
     * left.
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
            // A character below code 30, such as a newline, ends the run and is counted in the
            // result.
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

    /**
     * An anchor of 0 is treated as top-left by the Graphics class.
     */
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

    /**
     * Shows the off-screen image now: it repaints the canvas and waits for the paint to finish.
     */
    public static final void reset() {
        GameCanvas.instance.refresh();
    }
    /**
     * Unlike instance, this field is never set here.
     */
    public static GameCanvas gameCanvas;

    public static int levelLeague = 0;

    public static int levelPoint = 0;

    public static int coin = 0;

    // State of the linear congruential random generator.
    private static long randomSeed;

    /**
     * The clock reading at which the game's elapsed time was zero. getElapsedTime subtracts it
     * from now().
     */
    private static long timerBase;

    // Elapsed time at the moment of pausing, or -1 while running.
    private static long pausedAt;

    /**
     * The last elapsed time returned. getElapsedTime compares against it to find jumps of more
     * than a second.
     */
    private static long lastElapsed;

    /**
     * The number of races in each of the 11 league rows, read from league.bin. Row 10 is the
     * practice row.
     */
    public static int[] raceCounts;


    /**
     * The three pieces of the menu frame: top, a middle strip repeated per row, and bottom.
     */
    public static Image background;

    public static Image bannerImage;

    public static Image buttonEnd;

    /**
     * Ends the while loop in startGame. updateTimeLimit and the exit actions set it.
     */
    public static boolean finished;
    /**
     * While set, runGameTick shows the three-second countdown that follows a return from the pause
     * menu.
     */
    public static boolean bonusActive;

    public static long labelCountdownStart;

    /**
     * Set by the exit actions. Action 0 then returns the screen loop to screen 2.
     */
    public static boolean exitRequested;
    /**
     * Marks which of the two countdown vibrations have already fired in this race.
     */
    public static boolean[] countdownBeeped = new boolean[2];
    public static boolean gameImagesLoaded = false;

    /**
     * Half the screen width. Several layouts centre on it.
     */
    public static int boardSize = 64;

    public static boolean optionFlag = false;
    /**
     * The race style of the current race (0, 1 or 2), taken from checkpointStyles. Style 2 has
     * checkpoints, and style 1 gives its go at once.
     */
    public static int currentIndex;

    /**
     * Vertical camera offset. renderFrame eases it toward a target each frame.
     */
    public static int cameraY = 0;

    /**
     * Set once the player's racer starts running. It changes how the camera follows.
     */
    public static boolean playerStarted;
    public static int margin = 7;
    public static int scrollOffset;
    public static String[] labels;
    public static Image backdrop;
    public static Image[] arrowImages = new Image[2];
    public static Image[] hudNumerals = new Image[3];

    public static Image[] effectImages;
    public static Image effectImage;
    public static Image exitImage;

    public static Image cursorImage;

    public static Image[] bushImages;

    public static Image[] checkImages;
    public static boolean isFinalLap;

    /**
     * The moment tied to the current phase: 5 seconds after the stage loads for the intro pan,
     * then the moment the countdown or go happened.
     */
    public static long deadline;
    /**
     * Set from the middle of the countdown on. While it is set, runGameTick runs the rivals'
     * decisions and the race physics.
     */
    public static boolean autoRepeat;
    /**
     * Race phase: 0 intro pan, 1 racers enter, 2 names shown, 3 dialog, 4 scoreboard, 5 countdown,
     * 6 go, 7 racing, 8 finished.
     */
    public static int phase;
    /**
     * The game clock, which advances only by the capped frame deltas of updateTimer. Sprite
     * animations and effects are timed by it.
     */
    public static long updateTime;
    public static long currentTick;
    public static int roundCount;
    /**
     * While set, the game clock stops and sparkles, effects and the race decisions freeze.
     */
    public static boolean demo;

    /**
     * League row 0 to 9, or 10 for practice.
     */
    public static int currentRow = 9;

    public static int raceCount = 0;

    /**
     * The number of the current race within its row. startWave raises it before each race.
     */
    public static int currentColumn = 0;
    /**
     * Prize for each row and place 1 to 3. levelPoints holds each row's entry fee, and costTable
     * the upgrade price for each stat level.
     */
    public static int[][] bonusTable;
    public static int[] levelPoints;
    public static int[] costTable;

    /**
     * The y of the scoreboard box. drawScoreboard eases it toward its target.
     */
    public static int offsetD = -10;

    public static int stepCount = 0;
    /**
     * Set by setStage to 1 to 5. loadLeagueImages chooses its banner from it.
     */
    public static int menuCount;
    public static boolean flagQ = false;
    public static boolean exitRequested2 = false;
    public static boolean confirmExit = false;

    public static Image[] groundTiles;
    public static int tickCount;
    public static int activeKind;
    public static int bounceOffset;
    public static int bounceVelocity;
    public static boolean[] enemyFired;
    public static int enemyCount;
    public static int rankCount;
    public static int nextFinishPosition;
    public static boolean playerCrashed;
    public static int chargeLimit;
    public static int cameraTarget;
    public static int queueCount;
    public static long[] timeStamps;
    public static boolean endMessageShown;
    public static boolean raceOver;
    public static boolean pauseRequested;

    // Draws text word-wrapped into the given box, starting at `start` and stopping at `endLimit`.
    // Returns the index where drawing stopped, or -2 if the font is not loaded.
    public static final int drawWrappedText(int x, int y, int width, int height, String text, int fontId, int start, int endLimit, boolean centered) {
        if (fontImages[fontId] == null) {
            return -2;
        }
        int length = text.length();
        int index = start;
        // The last y at which a full line still fits. For example, y 10, height 40, font height 10
        // and extra 2 give 10 + 40 - 11 = 39.
        int yLimit = (y + height) - ((fontHeights[fontId] + fontExtra[fontId]) - 1);
        int hasChars = 0;
        int atLineStart = 1;
        int newlines = 0;
        while (index < length && y < yLimit) {
            switch (text.charAt(index)) {
                // The first newline after a line of text only ends that line. Each further newline
                // in a row adds a blank line.
                case '\n':
                    if (atLineStart == 0 && newlines > 0) {
                        y += fontHeights[fontId] + fontExtra[fontId];
                        if (y > yLimit) {
                            return index;
                        }
                    }
                    newlines++;
                    index++;
                    break;
                // Spaces at the start of a line are skipped.
                case ' ':
                    index++;
                    break;
                default:
                    newlines = 0;
                    hasChars = 1;
                    break;
            }
            if (hasChars != 0) {
                atLineStart = 0;
                hasChars = 0;
                // fitText gives how many characters fit. The scan below then finds the last space
                // or the first newline inside that run.
                int lineEnd = index + fitText(width, fontId, text, index);
                if (lineEnd > length) {
                    lineEnd = length;
                }
                int lastSpace = -1;
                int breakAt = index;

                while (breakAt < lineEnd) {
                    if (text.charAt(breakAt) == '\n') {
                        lastSpace = breakAt;
                        break;
                    }
                    if (text.charAt(breakAt) == ' ') {
                        lastSpace = breakAt;
                    }
                    breakAt++;
                }

                // When the run ends in the middle of a word and a space was found, the line is cut
                // back to that space.
                if (breakAt < length && lastSpace > 0 && text.charAt(breakAt) != ' ') {
                    breakAt = lastSpace;
                }
                // Stops at endLimit. Setting length to 0 ends the outer loop once this line is
                // drawn.
                if (breakAt >= endLimit) {
                    breakAt = endLimit;
                    length = 0;
                }
                if (index > breakAt) {
                    index = breakAt;
                }
                String line = text.substring(index, breakAt);
                if (centered) {
                    drawText(x + (width - measureText(line, fontId)) / 2, y, line, fontId);
                } else {
                    drawText(x, y, line, fontId);
                }
                y += fontHeights[fontId] + fontExtra[fontId];
                index = breakAt;
            }
        }
        // The return value points just past a trailing space, so the next page can start there.
        // drawMenuList and updateDialog store it as the start of the next page.
        if (index < length && text.charAt(index) != ' ') {
            return index;
        }
        return index + 1;
    }

    // Draws one line of text glyph by glyph, clipped to the current clip rectangle.
    // An x of -1000 centres the text on the 128 pixel wide screen.
    public static final void drawText(int x, int y, String text, int fontId) {
        if (fontImages[fontId] == null) {
            return;
        }

        // Save old clip data.
        int clipHeight = getClipHeight();
        int clipWidth = getClipWidth();
        int clipX = getClipX();
        int clipY = getClipY();

        // A line that lies wholly outside the vertical clip is skipped without drawing anything.
        if (y + fontHeights[fontId] < clipY || clipY + clipHeight < y) {
            return;
        }
        
        int length = text.length();
        if (x == -1000) {
            x = (128 - measureText(text, fontId)) / 2;
        }
        // The vertical clip is worked out once per line. Each glyph then only narrows the
        // horizontal clip.
        int drawY = y;
        int drawHeight = fontHeights[fontId];
        if (clipY > drawY) {
            drawHeight -= clipY - drawY;
            drawY = clipY;
        }
        if (drawY + drawHeight > clipY + clipHeight) {
            drawHeight = (clipY + clipHeight) - drawY;
        }
        int i = 0;
        int penX = x;
    
        for (int index = 0; index < length; index++) {
            int charX = penX;
            int glyph = text.charAt(index) - 30;
            // Glyphs starting past x 128 are not drawn. Codes below 30 are skipped without moving
            // the pen.
            if (charX <= 128 && glyph >= 0) {
                short glyphIndex = charIndex2[fontId][glyph];
                if (bytes2[fontId] == null) {
                    penX = charX + charWidths[fontId] + rowOffsets[fontId];
                } else {
                    penX = charX + bytes2[fontId][glyph] + rowOffsets[fontId];
                }
                // A character that has no glyph moves the pen on but draws nothing.
                if (glyphIndex != -1) {
                    int glyphX = charX;
                    int glyphW;
                    if (bytes2[fontId] == null) {
                        glyphW = charWidths[fontId];
                    } else {
                        glyphW = bytes2[fontId][glyph];
                    }
                    // Clip the glyph to the saved clip rectangle.
                    if (charX + glyphW >= 0) {
                        if (glyphX < clipX || glyphX + glyphW > clipX + clipWidth) {
                            if (glyphX + glyphW < clipX) {
                                continue;
                            }
                            if (glyphX > clipX + clipWidth) {
                                break;
                            }
                            if (glyphX < clipX) {
                                glyphW -= clipX - glyphX;
                                glyphX = clipX;
                            }
                            if (glyphX + glyphW > clipX + clipWidth) {
                                glyphW = (clipX + clipWidth) - glyphX;
                            }
                        }
                        // The clip is narrowed to one glyph, and the whole strip is drawn shifted
                        // so that only that glyph shows. For example, a glyph at strip offset 9
                        // drawn at x 20 puts the strip at x 11.
                        setClip(glyphX, drawY, glyphW, drawHeight);
                        if (bytes2[fontId] != null) {
                            drawImage(fontImages[fontId], charX - charOffsets[fontId][glyphIndex], y, 0);
                        } else {
                            drawImage(fontImages[fontId], charX - (charWidths[fontId] * glyphIndex), y, 0);
                        }
                    }
                }
            }
        }
        // Restore old clip data.
        setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * The int seed is sign-extended into the 48-bit state, and the next call masks it to 48 bits.
     */
    public static final void setRandomSeed(int seed) {
        randomSeed = seed;
    }

    /**
     * A 48-bit generator with the same multiplier and increment as java.util.Random. It returns
     * the top 24 bits, which are always between 0 and 16777215.
     */
    public static final int nextRandom24() {
        GameCanvas.randomSeed = (GameCanvas.randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL; // 2^48 - 1
        return (int) (GameCanvas.randomSeed >>> 40);
    }

    /**
     * Returns the top 32 bits as an int, which can be negative, so a value % n can fall anywhere
     * from -(n - 1) to n - 1.
     */
    public static final int nextRandom32() {
        GameCanvas.randomSeed = (GameCanvas.randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL; // 2^48 - 1
        return (int) (GameCanvas.randomSeed >>> 32);
    }

    public static final long now() {
        return System.currentTimeMillis();
    }

    // Resets the internal timer so that the elapsed time equals `base`.
    public static final void resetTimer(long base) {
        // For example, resetTimer(0) at a clock reading of 5000 sets timerBase to 5000, so the
        // elapsed time starts at 0.
        timerBase = now() - base;
        pausedAt = -1L;
        lastElapsed = timerBase;
    }

    // Pauses the timer, storing the current elapsed time, or resumes it from the stored value.
    public static final void setPaused(boolean paused) {
        if (paused && pausedAt == -1L) {
            // Pausing twice keeps the first stored time, and resuming while not paused does
            // nothing.
            pausedAt = getElapsedTime();
        } else if (!paused && pausedAt != -1L) {
            // On resume the base is moved so that the elapsed time continues from the paused
            // value.
            timerBase = now() - pausedAt;
            lastElapsed = timerBase;
            pausedAt = -1L;
        }
    }

    // Returns the elapsed time, or the stored time while paused.
    // Jumps of more than a second are skipped by moving the timer base.
    public static final long getElapsedTime() {
        if (pausedAt == -1L) {
            long elapsed = now() - timerBase;
            // For example, with lastElapsed 2000, a stall that makes elapsed 7000 moves the base
            // forward by 5000, so 2000 comes back and the stall disappears from game time.
            if (elapsed - 1000L > lastElapsed) {
                timerBase += elapsed - lastElapsed;
                elapsed = now() - timerBase;
            }
            lastElapsed = elapsed;
            return elapsed;
        }
        return pausedAt;
    }

    /**
     * Display is needed only by vibrate.
     */
    public static final void setDisplay(Display d) {
        GameCanvas.display = d;
    }

    // Vibrates the handset for the given duration (in milliseconds).
    public static final void vibrate(int duration) {
        if (!active) {
            return;
        }
        try {
            display.vibrate(duration);
        } catch (Exception ex) {
        }
    }

    /**
     * league.bin holds 5 upgrade prices, 10 entry fees, 10 rows of 3 prizes and 11 race counts,
     * all as ints except the counts, which are bytes. Each race then has six bytes: length, shore
     * offset, weather, ground type, style and checkpoint count.
     */
    public static final void loadLeagueData() {
        openResource("league.bin");
        
        costTable = new int[5];
        for (int i = 0; i < costTable.length; i++) {
            costTable[i] = readInt();
        }

        levelPoints = new int[10];
        for (int i = 0; i < levelPoints.length; i++) {
            levelPoints[i] = readInt();
        }

        bonusTable = new int[10][];
        for (int i = 0; i < bonusTable.length; i++) {
            bonusTable[i] = new int[3];
            bonusTable[i][0] = readInt();
            bonusTable[i][1] = readInt();
            bonusTable[i][2] = readInt();
        }

        raceCounts = new int[11];
        for (int i = 0; i < raceCounts.length; i++) {
            raceCounts[i] = readUnsignedByte();
        }

        trackLengths = new int[11][];
        shoreOffsets = new int[11][];
        weatherTable = new int[11][];
        levelTypes = new int[11][];
        checkpointStyles = new int[11][];
        checkpointCounts = new int[11][];
        for (int i = 0; i < trackLengths.length; i++) {
            trackLengths[i] = new int[raceCounts[i]];
            shoreOffsets[i] = new int[raceCounts[i]];
            weatherTable[i] = new int[raceCounts[i]];
            levelTypes[i] = new int[raceCounts[i]];
            checkpointStyles[i] = new int[raceCounts[i]];
            checkpointCounts[i] = new int[raceCounts[i]];
            for (int j = 0; j < raceCounts[i]; j++) {
                trackLengths[i][j] = readUnsignedByte();
                shoreOffsets[i][j] = readUnsignedByte();
                weatherTable[i][j] = readUnsignedByte();
                levelTypes[i][j] = readUnsignedByte();
                checkpointStyles[i][j] = readUnsignedByte();
                checkpointCounts[i][j] = readUnsignedByte();
            }
        }

        // Closing resets the position tracking that openResource's plain stream left out of date.
        closeStream();
    }

    // Loads the three images of the menu frame if they are not loaded yet.
    public static final void loadCoreImages() {
        if (background == null) {
            background = loadImageById((short)-7876, (short)11503);
        }
        if (bannerImage == null) {
            bannerImage = loadImageById((short)-30892, (short)19079);
        }
        if (buttonEnd == null) {
            buttonEnd = loadImageById((short)-7156, (short)10719);
        }
    }

    public static final void drawMenu(int x, int y) {
        GameCanvas.drawMenuFrame(x, y, 1);
    }

    // Draws the top, `rows` middle pieces and the bottom of the menu frame.
    public static final void drawMenuFrame(int x, int y, int rows) {
        loadCoreImages();
        if (x == -1000) {
            x = 17;
        }
        drawImage(background, x, y, 0);
        y += 10;
        for (int row = 0; row < rows; ++row) {
            drawImage(bannerImage, x, y, 0);
            y += 10;
        }
        drawImage(buttonEnd, x, y, 0);
    }

    /**
     * Each name is hashed as name + ".pim" and name + ".ppl". A name that is missing leaves null
     * in its slot.
     */
    public static final Image[] loadImages(String[] names) {
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; ++i) {
            images[i] = loadImageByName(new StringBuffer().append(names[i]).append(".pim").toString(), new StringBuffer().append(names[i]).append(".ppl").toString());
        }
        return images;
    }

    /**
     * Loads only what is not held yet. With loadAll false it stops after the character, checkpoint
     * and arrow images.
     */
    public static final void loadGameImages(boolean loadAll) {
        gameImagesLoaded = true;
        loadSheepImages();
        if (checkImages == null) {
            checkImages = new Image[2];
            checkImages[0] = loadImageById((short) -19405, (short) 31200);
            checkImages[1] = loadImageById((short) 28480, (short) -23917);
        }
        if (arrowImages[0] == null) {
            arrowImages[0] = loadImageById((short)29434, (short)-16599);
        }
        if (arrowImages[1] == null) {
            arrowImages[1] = loadImageById((short) 12656, (short) -861);
        }
        if (!loadAll) {
            return;
        }
        if (bushImages == null) {
            bushImages = new Image[2];
            bushImages[0] = loadImageById((short) -3068, (short) 14807);
            bushImages[1] = loadImageById((short) 14742, (short) -3003);
        }
        for (int index = 0; index < 3; ++index) {
            if (hudNumerals[index] != null) continue;
            // Loads "sign_5", "sign_10" and "sign_15", one image per entry.
            hudNumerals[index] = loadImageByName(new StringBuffer().append("sign_").append((index + 1) * 5).append(".pim").toString(), new StringBuffer().append("sign_").append((index + 1) * 5).append(".ppl").toString());
        }
        if (backdrop == null) {
            backdrop = loadImageById((short) 25592, (short) -20949);
        }
        if (effectImages == null) {
            effectImages = new Image[2];
            effectImages[0] = loadImageById((short) -9626, (short) 6069);
            effectImages[1] = loadImageById((short) 1424, (short) -14269);
        }
        if (effectImage == null) {
            effectImage = loadImageById((short) 19154, (short) -30975);
        }
        if (exitImage == null) {
            exitImage = loadImageById((short) 23368, (short) -26981);
        }
        if (cursorImage == null) {
            cursorImage = loadImageById((short) -14148, (short) 1391);
        }
    }

    /**
     * Clears every race image so that the next loadGameImages loads them all again.
     */
    public static final void releaseRaceImages() {
        checkImages = null;
        bushImages = null;
        unloadSheepImages();
        arrowImages[0] = null;
        arrowImages[1] = null;
        for (int index = 0; index < 3; ++index) {
            hudNumerals[index] = null;
        }
        backdrop = null;
        effectImages = null;
        effectImage = null;
        exitImage = null;
        cursorImage = null;
        groundTiles = null;
        gameImagesLoaded = false;
    }

    /**
     * Runs one whole race inside the caller's stack: setup, then runGameTick until finished is
     * set, then the timestamps that drawRaceEndScreen needs.
     */
    public static final void startGame() {
        inGame = true;
        updateTime = 0L;
        if (labels == null) {
            // All three fields share one array, from group 23. showStageMenu takes titles from it
            // by race style, and drawScoreboard takes status lines.
            stageTitles = statusTexts = labels = loadStrings(23, -1);
        }
        // League images and effects are freed before the race images load.
        unloadLeagueImages();
        resetEffects();
        waitForGc();
        if (!gameImagesLoaded) {
            loadGameImages(true);
        }
        clearKeys();
        exitRequested = false;
        // loadStage calls startWave, which raises currentColumn. currentColumn 1 below therefore
        // means the first race of a row.
        loadStage();
        cameraY = -20;
        offsetD = -10;
        pauseRequested = false;
        playerStarted = false;
        raceOver = false;
        if (currentRow >= 0 && currentRow <= 9 && currentColumn == 1) {
            // The row's entry fee is charged once, on its first race. For example, row 3 costs
            // levelPoints[3].
            bonusPoints2 -= levelPoints[currentRow];
        }
        // Each race style shows its introduction only the first time it is played.
        if (enabledFlags[currentIndex]) {
            showStageMenu(currentIndex);
            enabledFlags[currentIndex] = false;
        }
        loadFaceImages();
        resetPlayerState();
        countdownBeeped[0] = false;
        countdownBeeped[1] = false;
        resetDialog();
        // In mode 1, each of these rows shows its dialog only on its first play. achieved has
        // the 10 league rows, so the practice row 10 is left out.
        if (currentRow <= 9 && currentColumn == 1 && !achieved[currentRow]) {
            achieved[currentRow] = true;
            switch (currentRow) {
                case 0: {
                    startDialog(1, getString(917506));
                    break;
                }
                case 1: {
                    startDialog(1, getString(917505));
                    break;
                }
                case 4: {
                    startDialog(1, getString(917504));
                    break;
                }
                case 9: {
                    startDialog(1, getString(458753));
                    break;
                }
            }
        }
        flagQ = false;
        exitRequested2 = false;
        autoRepeat = false;
        bonusActive = false;
        finished = false;
        playerCrashed = false;
        endMessageShown = false;
        currentTick = getElapsedTime();
        setPhase(0);
        demo = false;
        currentTick = getElapsedTime();
        // Each pass through runGameTick is one frame. The loop ends when updateTimeLimit or an
        // exit action sets finished.
        while (!finished) {
            runGameTick();
        }
        // drawRaceEndScreen shows the places for 3 seconds from this time and turns them into
        // points once.
        raceEndTime = now();
        pointsAssigned = false;
        waitForGc();
    }

    /**
     * One race frame: advance the clock, read the player's key, run the rivals and physics, handle
     * the pause menu, draw, step the phase, and end the frame with updateAll.
     */
    public static final void runGameTick() {
        updateTimer();
        long phaseElapsed = getPhaseElapsed();
        // The fire flags last one frame. Every racer starts each frame with none.
        for (int index = 0; index < enemyCount; ++index) {
            enemyFired[index] = false;
        }
        int pressed;
        // The left soft key or key bit 1 gives 2 and fires racer 0. The right soft key gives 1 and
        // opens the pause menu.
        if ((pressed = findSlot(2, 1, true)) == 2) {
            enemyFired[0] = true;
        }
        // The rivals decide and the physics runs only after autoRepeat is set in the countdown,
        // and never while demo freezes the race.
        if (!demo && autoRepeat) {
            for (int index = 1; index < enemyCount; ++index) {
                enemyFired[index] = shouldFire(index);
            }
            finished = updateTimeLimit();
        }
        if (pauseRequested) {
            confirmExit = true;
        }
        // runScreen(21) runs a whole menu loop inside this frame. resume then reloads any images
        // the menu freed.
        if (pressed == 1) {
            confirmExit = true;
            runScreen(21);
            resume();
            confirmExit = false;
            pauseRequested = false;
            // Returning in the middle of a race with racers still unplaced freezes the race for
            // the three-second countdown.
            if (phase == 7 && nextFinishPosition < enemyCount) {
                demo = true;
                bonusActive = true;
                labelCountdownStart = currentTick;
            }
        }
        if (finished) {
            return;
        }
        renderFrame();
        if (!demo) {
            switch (phase) {
                case 0: 
                case 1: {
                    // Key 1 during the intro skips ahead, to the dialog when one is waiting.
                    if (isPressed(1)) {
                        if (isDialogActive()) {
                            setPhase(3);
                            break;
                        }
                        setPhase(2);
                    }
                    break;
                }
                case 2: {
                    // Names show for 1.5 seconds unless key 1 skips them.
                    if (phaseElapsed > 1500L || isPressed(1)) {
                        setPhase(4);
                    }
                    break;
                }
                case 3: {
                    if (isDialogDone()) {
                        setPhase(4);
                    }
                    break;
                }
                case 4: {
                    drawScoreboard();
                    if (isPressed(1)) {
                        // The countdown lasts 3 seconds from this key press.
                        deadline = currentTick + 3000L;
                        setPhase(5);
                    }
                    break;
                }
                // Countdown: vibrates after each of the first two seconds.
                case 5: {
                    boolean beeped = false;
                    int spare = 0;
                    for (int step = 1; step <= 2; ++step) {
                        if (countdownBeeped[step - 1] || phaseElapsed <= step * 1000) continue;
                        countdownBeeped[step - 1] = true;
                        beeped = true;
                    }
                    if (beeped) {
                        vibrate(50);
                    }
                    if (phaseElapsed > 1500L) {
                        autoRepeat = true;
                    }
                    // Style 1 has no countdown and goes at once. Otherwise go comes after 3
                    // seconds, with the go sound, a vibration and deadline set to the moment of
                    // go.
                    if (phaseElapsed > 3000L || currentIndex == 1) {
                        requestPlay(1, 1);
                        vibrate(70);
                        deadline = currentTick;
                        setPhase(6);
                    }
                    break;
                }
                case 6: {
                    autoRepeat = true;
                    isFinalLap = true;
                    // The go picture stays for one second before racing begins.
                    if (phaseElapsed > 1000L) {
                        setPhase(7);
                    }
                    break;
                }
                case 7: 
                case 8: {
                    isDialogDone();
                    break;
                }
            }
        }
        if (bonusActive) {
            updateCountdown();
        }
        // The pause picture stays up, with keys still taken in, until key 1 is released.
        while (enabled) {
            rebuildBackground();
            drawActiveSlots();
            reset();
            endFrame();
            if (!isReleased(1)) continue;
            enabled = false;
        }
        updateAll();
    }

    /**
     * Loads the images that a nested menu may have freed while the race waited.
     */
    public static final void resume() {
        loadGameImages(true);
        loadFaceImages();
        loadDustFrames();
    }
    public static int stateCounter = 0;
    public static int stateOffset = 0;
    public static int stateIndex = 0;
    private static byte[] auxBuffer;
    private static long storedTime;
    private static boolean[] flagTable;
    public static int stateCode;
    public static short resourceId;
    private static int[][][] frameTable;
    public static byte[][] charMaps;
    private static long lastTime;
    public static boolean activeFlag = true;
    /**
     * Six values per league row and race, read from league.bin and used by loadStage.
     */
    public static int[][] trackLengths;
    public static int[][] shoreOffsets;
    public static int[][] weatherTable;
    public static int[][] levelTypes;
    public static int[][] checkpointStyles;
    public static int[][] checkpointCounts;
    /**
     * The 128 by 128 off-screen image. Every frame is drawn here, and paint copies it to the
     * screen.
     */
    public static Image screenImage;
    public static Image overlayImage;
    public static Image frameImage;
    public static int headerHeight = 32;
    public static boolean busy;
    public static boolean[] toggles = new boolean[2];
    public static int centerX = 64;
    public static int centerY = 64;
    /**
     * Checkpoint positions on the track, in the same fixed-point units as enemyX.
     */
    public static int[] checkpoints;
    public static int cameraX = 0;
    /**
     * Height of the coin bar at the bottom of the screen.
     */
    public static int topMargin = 17;
    /**
     * The largest camera shake, in pixels, reached at a racer's top speed.
     */
    public static int directionY = 7;
    public static int fenceOffset;
    public static String[] stageTitles;
    /**
     * The time of the last setPhase. getPhaseElapsed measures from it.
     */
    public static long phaseStartedAt;
    public static long previousTick;
    /**
     * Game-time milliseconds for this frame, capped at 50 and 0 while demo is set.
     */
    public static int frameDelta;
    public static int menuSpacing = 10;
    public static int menuOffset = 0;
    public static int menuIndex = 0;
    public static int titleOffset = -10;
    public static Image whiteFlower = null;
    public static long nextTallyTime = 0L;
    public static int scoreOffset = 0;
    public static int savedX;
    public static int savedY;
    public static int menuSelection = 0;
    public static int dialogHeight;
    public static int listOffset;
    public static int listCount;
    /**
     * Per-racer arrays, with index 0 the player. setupLeague makes enemyTypes the same array as
     * enemyType, enemyStatus as enemyState, finishPlaces as deltaRanks, and enemyHealth as
     * enemyHp.
     */
    public static int[] enemyTypes;
    public static boolean[] enemyDead;
    public static int[] enemyStatus;
    /**
     * Distance to the finish in 16.16 fixed point. It starts above trackLength, falls through 0 at
     * the finish, and stops at barrierX.
     */
    public static int[] enemyX;
    public static int[] enemyVelocity;
    public static int[] enemySpeed;
    public static int[] finishPlaces;
    public static int[] enemyHealth;
    public static int[] enemyHits;
    public static int[] enemyScore;
    public static boolean[] enemyCharging;
    public static int[] enemyBoss;
    public static int scrollX;
    public static int scrollY;
    public static String[] faceNames;
    public static byte[] sheepStyles;
    public static int[] maxSpeeds;
    public static int[] maxHealth;
    /**
     * The race length in fixed point. trackPixelLength is the same length in pixels, with 6875
     * units to a pixel.
     */
    public static int trackLength;
    public static int trackPixelLength;
    /**
     * The negative position of the barrier past the finish. A racer that reaches it crashes.
     */
    public static int barrierX;
    public static int coastStartX;
    /**
     * Weather 0 or 1. It picks the arrow image, scales crash damage, and changes how rivals aim in
     * shouldFire.
     */
    public static int levelWeather;
    public static int damageFactor;
    public static int conditionIndex;
    /**
     * Ground type 0 to 2. It chooses the surface factor, the fence and bush images, and
     * drawSparkles for type 1.
     */
    public static int levelType;
    public static long[] timers;

    // ─── Основной рендеринг ───────────────────────────────────────────────────

    public static final void renderFrame() {
        int attackState = 0;

        int scrollRight = coastStartX - 85;  // лимит скролла
        // The full horizontal camera travel, from -42 to scrollRight.
        int cameraRange = scrollRight - -42;
        int spriteX = 0;
        int spriteY = 0;
        int spriteFrame = 0;

        // Обновляем топбар
        int camerai = -14;
        // In dialog, finish and phases 3 and 4 the target depends on dialogHeight. With dialogHeight
        // 20 it is -(8)/2 + 20 = 16; otherwise it is -14 + 20 = 6.
        if (phase >= 7 && (isDialogActive() || endMessageShown) || isPhase(3) || isPhase(4)) camerai = -(128 - dialogHeight - 100) / 2;
        camerai += 20;

        // Плавно сдвигаем camera.
        int        diff     = camerai - cameraY;
        // The camera moves a tenth of the gap each frame, and at least one pixel. For example, a
        // gap of 25 moves 2 pixels, and a gap of 7 moves 1.
        int        step     = diff / 10;
        if (step     == 0 && camerai > cameraY) cameraY++;
        else if (step == 0 && camerai < cameraY) cameraY--;
        else                                     cameraY += step;

        switch (phase) {
            case 0: { // скролл стадии
                // deadline is 5 seconds after loadStage, so the elapsed time since then is
                // currentTick - deadline + 5000. At 0 ms the camera sits at scrollRight, and at
                // 2000 ms it reaches -42, when phase 1 begins.
                cameraX = -42 + cameraRange - (int)(cameraRange * (currentTick - deadline + 5000L)) / 2000;
                if (cameraX < -42) cameraX = -42;
                if (currentTick > deadline - 3000L)
                    setPhase(1);
                break;
            }
            case 1: {

                if (-42 < cameraX)
                    cameraX = -42 + laneToScreenX(trackLength);
                int landed = 0;
                for (int i = 0; i < enemyCount; i++) {
                    // Racers above the start come down 10001 units a frame and stop at
                    // trackLength. Phase 1 ends only once landed reaches 4.
                    if (enemyX[i] > trackLength) {
                        enemyX[i] = enemyX[i]     - 10001;
                        if (enemyX[i] < trackLength) enemyX[i] = trackLength;
                    }
                    else landed++;
                }
                if (landed == 4) {
                    if (isDialogActive()) setPhase(3);
                    else setPhase(2);
                }
                break;
            }
            case 2:
            case 3:
            case 4:
            case 5: {

                // Phases 2–5 pin every entry to the track length and then fall through to the
                // camera logic of 6 and 7.
                for (int i = 0; i < enemyCount; i++) enemyX[i] = trackLength;
            }
            case 6:
            case 7: {

                // Ищем участника с наименьшей позицией
                int target = 0;
                int maxX   = trackLength + 9999;
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyX[i] < maxX) {
                        maxX   = enemyX[i];
                        target = i;
                    }
                }
                int enemyScreenX  = laneToScreenX(enemyX[target]) - 42;
                int basepointX;
                if (!enemyDead[0]) basepointX = laneToScreenX(enemyX[0]) - 42;
                else basepointX = laneToScreenX(enemyX[target]) - 42;
                // Before the player starts, the camera eases toward a point an eighth of the way
                // from the player to the leader. After that it follows exactly and shakes with
                // speed, for example 3 pixels at half the top speed with directionY 7.
                if (raceOver && !playerStarted && !enemyDead[0])
                {
                    cameraX += (basepointX + (enemyScreenX - basepointX) / 8 - cameraX) / 3;
                }
                else {
                    cameraX += basepointX - cameraX;
                    // Дрожание, когда быстро едем
                    int shaking  = directionY * enemySpeed[target] / maxSpeeds[enemyTypes[target]];
                    cameraX += shaking;
                }
                // Once the player has stopped, the camera creeps right one pixel a frame, up to
                // scrollRight.
                if (enemyStatus[0] == 3 && cameraX < scrollRight) cameraX++;
                if (cameraX > scrollRight) cameraX = scrollRight;
                break;
            }
            case 8: { // скроллим вправо

                if (cameraX < scrollRight)
                    cameraX++;

                if (cameraX > scrollRight)
                    cameraX = scrollRight;

                break;
            }
            default:
                break;
        }

        // Земля
        drawGroundTiles(cameraX, cameraY, levelType);
        // Чекпоинты
        if (currentIndex == 2) drawCheckpoints(cameraX, cameraY);
        drawBackdrop(cameraX, cameraY);

        drawEffects(cameraX, cameraY);

        // Порядок участников и место каждого участника в этом порядке
        int[] sorted  = sortIndicesByScore();
        int[] ranked = new int[sorted.length];
        for (int pos = 0; pos < sorted.length; pos++)
            ranked[sorted[pos]] = pos;

        for (int i = 0; i < enemyCount; i++) {

            int individualIndex = sorted[i];
            int sprites            = -1;
            int frame           = 0;

            // The racer's state chooses the sprite group and how fast its poses cycle, timed by
            // the game clock.
            switch (enemyStatus[individualIndex]) {
                case 0: {
                    if (enemyX[individualIndex] != trackLength) {
                        sprites    = 3;
                        frame   = (int)(updateTime / 50L % 4L);
                    }
                    else {
                        sprites    = 1;
                        frame   = (int)(updateTime / 500L % 1L);
                    }
                    break;
                }
                case 1: {

                    if (enemySpeed[individualIndex] > 2 * maxSpeeds[enemyTypes[individualIndex]] / 3) {
                        sprites    = 4;
                        frame   = (int)(updateTime / 50L % 4L);
                    }
                    else {
                        sprites    = 3;
                        frame   = (int)(updateTime / 50L % 4L);
                    }
                    break;
                }
                case 2: {

                    sprites    = 5;
                    frame   = (int)(updateTime / 200L % 2L);
                    break;
                }
                case 3: {

                    // A racer placed first shows the winner group. One that crashed out shows the
                    // dazed group, and any other stopped racer the finished group.
                    if (finishPlaces[individualIndex] == 1  && (finishPlaces[individualIndex] != -1 || individualIndex != 0)) {
                        sprites    = 7;
                        frame   = (int)(updateTime / 200L % 4L);
                    }
                    else if (enemyDead[individualIndex])
                    {
                        sprites = 0;
                        frame   = (int)(updateTime / 100L % 3L);
                    }
                    else {
                        sprites    = 8;
                        frame   = (int)(updateTime / 500L % 1L);
                    }
                    break;
                }
                case 4: {

                    sprites    = 6;
                    frame   = (int)(updateTime / 200L % 3L);
                    break;
                }
                case 5: {

                    sprites    = 2;
                    frame   = (int)(updateTime / 500L % 1L);
                    break;
                }
                default:
                    break;
            }

            int offsetX    = 0;
            int offsetY = 0;

            drawImage(arrowImages[levelWeather], coastStartX - cameraX, 13 + individualIndex * 25 - cameraY, 0);

            int sinY  = 0;
            // In style 2 the racer's jump height, enemyVelocity scaled by 6875, raises its sprite.
            if (currentIndex == 2) sinY = enemyVelocity[individualIndex] / 6875;
            int enemyScreenX  = -35 - cameraX + laneToScreenX(enemyX[individualIndex]);
            // За краем экрана рисуем указатель вместо участника
            if (enemyScreenX    < -35) {
                drawImage(effectImage, 0, 20 + ranked[individualIndex] * 25 - cameraY + 5, 0);
            } else if (enemyScreenX > 128) drawImage(exitImage, 121, 20 + ranked[individualIndex] * 25 - cameraY + 5, 0);
            else {
                if (individualIndex   == 0) {
                    int blinkFrame    = (int)(now() / 250L % 2L);
                    int markerX    = enemyScreenX + 7;
                    int markerY    = sinY - 6 + 8 + ranked[individualIndex] * 25 - cameraY + 26;
                    drawImage(effectImages[blinkFrame], markerX, markerY + 6, 0);
                }
                drawSheep(sprites, frame, enemyBoss[individualIndex], enemyScreenX, sinY - 6 + 8 + ranked[individualIndex] * 25 - cameraY + 6);
            }

            // спавним эффекты
            if (enemyStatus[individualIndex] == 1 && !demo) spawnEffect(individualIndex, enemyScreenX + cameraX - -17, 33 + ranked[individualIndex] * 25 + 6);
            int finishX = scrollRight - cameraX;
            if (finishX > scrollRight) finishX = scrollRight;
            int labelX = 10 + finishX;
            if (finishPlaces[individualIndex] >= trackLength)
                drawText(labelX, 28 + ranked[individualIndex] * 25 - cameraY, getString(65573), 0);
        }

        // Места на финише
        for (int i = 0; i < enemyCount; i++) {

            int individualIndex = sorted[i];

            // A place from 1 to 9 is drawn as a number on the badge image at x 96.
            if (finishPlaces[individualIndex] > 0 && finishPlaces[individualIndex] < 10) {
                drawImage(cursorImage, 96 - (16 - charWidths[0]) / 2, 18 + ranked[individualIndex] * 25 - cameraY - (16 - fontHeights[0]) / 2, 0);
                drawText(96, 18 + ranked[individualIndex] * 25 - cameraY, "" + finishPlaces[individualIndex], 0);
            }
            else if (enemyCharging[individualIndex] && currentTick < deadline + 700L) {
                drawText(32, 28 + ranked[individualIndex] * 25 - cameraY, getString(65574), 0);
            }
        }
        if (levelType == 1) drawSparkles();

        switch (phase) {
            case 1:
            case 2:
            // Draws the name and health bar of each racer that has reached the start. For example,
            // half the full health fills 14 of the 28 pixels.
            case 3: { // имя и полоска здоровья у стартовавших участников

                for (int i = 0; i < enemyCount; i++) {
                    if (enemyX[i] == trackLength) {
                        int y  = 20 + ranked[i] * 25 - cameraY + 3;
                        int x   = 25 - cameraX;
                        drawText(x, y, faceNames[enemyTypes[i]], 0);
                        setColor(0);
                        fillRect(x, y + 13 + 2, 30, 4);
                        setColor(0xff0000);
                        int d  = enemyHealth[i];
                        d /= (maxHealth[enemyTypes[i]] / 28);
                        fillRect(x + 1, y + 13 + 2 + 1, d, 2);
                    }
                }
                return;
            }
            // Phase 4 also sets endMessageShown, then falls through to the race end screen shared
            // with 7 and 8.
            case 4:
                // Phase 4 also sets endMessageShown, which stops drawEnergyPanel from starting its
                // empty-energy dialog.
                endMessageShown = true;
            case 7:
            case 8:
                drawEnergyPanel();
                break;
            case 5:
                raceOver = true;
                endMessageShown = false;
                drawText(-1000, centerY, getString(65581), 0);
                return;
            case 6:
                drawTransition((int) getPhaseElapsed());
                return;
            default:
                break;
        }
    }

    /**
     * Before 700 ms the blocks are 5 pixels apart. After that the spacing falls by one pixel every
     * 40 ms, even past zero, the blocks shrink to no less than 3 pixels and move right half a
     * pixel per ms. For example, at 900 ms the spacing is 0, the size 3 and the shift 100.
     */
    public static final void drawTransition(int transitionTime) { // анимация начинается после 700 мс
        int      elapsed = transitionTime - 700;
        int      spacing = 5;
        int      shadow   = 5;
        int      currentX     = (128 - grid[0].length * 5) / 2;
        int      currentY     = (128 - grid.length * 5) / 2;
        if (elapsed > 0) {
            spacing   = 5 - elapsed / 40;
            shadow   = 5 - elapsed / 60;
            if (shadow < 3) shadow = 3;
            currentX   += elapsed / 2;
        }
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[0].length; j++) {
                if (grid[i][j] > 0) {
                    setColor(0x282828);
                    fillRect(currentX + j * spacing, currentY + i * spacing, shadow, shadow);
                    setColor(0xf0f0f0);
                    fillRect(currentX + j * spacing + 1, currentY + i * spacing + 1, shadow - 2, shadow - 2);
                }
            }
        }
    }

    /**
     * Starting values for a new game when no save could be loaded.
     */
    public static final void resetGame() {
        for (int i = 0; i < 3; i++)
            enabledFlags[i] = true;

        bonusPoints2       = 0;
        flagB       = false;
        currentRow  = 9;
        currentColumn = 0;
    }

    // ─── Чекпоинты ────────────────────────────────────────────────────────────

    public static final void drawCheckpoints(int cameraX, int cameraY) {
        // Each checkpoint is drawn in all four lanes, 25 pixels apart.
        for (int i = 0; i < checkpoints.length; i++) {
            int checkpointX    = laneToScreenX(checkpoints[i]);
            for (int j = 0; j < 4; j++)
                drawImage(backdrop, checkpointX - cameraX - 7, 20 - cameraY + j * 25 + 6, 0);
        }
    }

    /**
     * The money shown centred in a grey bar across the bottom topMargin pixels.
     */
    public static final void drawCoinBar() {
        setColor(0x9B9B9B);
        fillRect(0, 128 - topMargin, 128, topMargin);
        setColor(0);
        drawLine(0, 128 - topMargin - 1, 128, 128 - topMargin - 1);
        setColor(0x6E6E6E);
        drawLine(0, 128 - topMargin, 128, 128 - topMargin);
        setColor(0xffffff);
        drawText(-1000, 128 - topMargin + 1, "$ " + bonusPoints2, 0);
    }

    /**
     * Draws fences at both ends of the track, bushes only across the track span, and three signs
     * placed 47 pixels apart back from the far end.
     */
    public static final void drawBackdrop(int cameraX, int cameraY) {

        cameraY -= 4;
        // Заборчик
        fenceOffset = 8 - cameraY;
        for (int y = fenceOffset + cameraY; y < 125; y += 25) {
            // levelType >> 1 gives image 0 for ground types 0 and 1 and image 1 for type 2.
            drawImage(checkImages[levelType >> 1], -cameraX, y - cameraY, 0);
            drawImage(checkImages[levelType >> 1], trackPixelLength - cameraX, y - cameraY, 0);
        }

        setClip(-20 - cameraX, 0, trackPixelLength + 20 + 30, 128);

        // Кустики
        for (int i = 0; i < 5; i++) {
            for (int j = -20 - cameraX; j < trackPixelLength - cameraX + 30; j += 55) {
                drawImage(bushImages[levelType >> 1], j, 20 + i * 25 - cameraY, 0);
            }
        }

        setClip(0, 0, 128, 128);

        int top  = 18 - cameraY;
        drawImage(hudNumerals[0], trackPixelLength - 5 - 47 - cameraX, top - 15, 0);
        drawImage(hudNumerals[1], trackPixelLength - 5 - 94 - cameraX, top - 15, 0);
        drawImage(hudNumerals[2], trackPixelLength - 5 - 141 - cameraX, top - 15, 0);
    }

    /**
     * A tutorial loop for race style npcId, with one page per string from group 3, 4 or 5. Key 1
     * moves to the next page, and key bit 4 ends the tutorial at once. Game time is paused
     * throughout.
     */
    public static final void showStageMenu(int npcId) {
        int[] stringSets = {3, 4, 5};
        String[] strings = loadStrings(stringSets[npcId], -1);
        setClip(0, 0, 128, 128);
        int cameraX     = -42 + laneToScreenX(trackLength);
        int characterY    = 0;
        int characterX    = trackLength;
        int selection = 0;
        loadSheepImages();
        setPaused(true);
        for (int textIndex = 1; textIndex <= strings.length; textIndex++) {

            startDialog(1, strings[textIndex - 1]);
            if (textIndex >= 3) {

                if (npcId == 2) {

                    // Positions are in 16.16 fixed point, so 65535 is just under one unit and
                    // -131070 is -2.0, past the finish.
                    if (textIndex == 3) characterX  = checkpoints[0] + 65535;
                    if (textIndex == 4) characterX  = trackLength / 3;
                    if (textIndex == 5) characterX  = -131070;
                }
                else {

                    if (textIndex == 3) characterX  = trackLength / 3;
                    if (textIndex == 4) characterX  = -131070;
                    if (npcId == 1 && textIndex == 4) characterX  = 131070;
                }
                cameraX     = -42 + laneToScreenX(characterX);
            }

            do {

                findSlot(2, 1, true);
                if (isReleased(4)) {
                    setPaused(false);
                    return;
                }

                setClip(0, 0, 128, 128);
                drawGroundTiles(cameraX, -20, 0);
                if (currentIndex == 2) drawCheckpoints(cameraX, -20);
                drawBackdrop(cameraX, -20);

                // Стрелка
                drawImage(arrowImages[levelWeather], coastStartX - cameraX, 83, 0);

                int id  = 1;
                if (textIndex == 3) id  = 3;
                int padLeft = 0;
                int padTop  = 0;
                int padExtra = 0;
                int sheepX = -35 - cameraX + laneToScreenX(characterX);
                int blinkFrame = (int)(now() / 250L % 2L);
                drawImage(effectImages[blinkFrame], sheepX + 7, 52 - cameraY + 26, 0);
                int variant = 0;
                drawSheep(id, 0, sheepStyles[countJ] == 0 ? 0 : 1, sheepX, 72);

                if (textIndex == 2) drawTransition(400);

                int menuX = 0;
                // Заголовок
                drawMenu(-1000, 6);
                int menuY = 0;
                int c = 6 + (headerHeight - 23 >> 1);
                drawText(-1000, c, stageTitles[npcId], 0);
                c += 10;
                drawText(-1000, c, getString(65575), 0);

                updateDialog();
                // Each page runs its own frames, with dialog, icons and key intake, until key 1 is
                // released.
                updateAll();
            }
            while (!isReleased(1));
        }
        setPaused(false);
    }

    /**
     * Practice is row 10, which setupLeague runs with a single racer.
     */
    public static final void restartLevel() {
        setupLeague(10);
        startGame();
    }

    // ─── Обратный отсчёт ──────────────────────────────────────────────────────

    public static final void updateCountdown() {
        int shown = 0;
        long elapsed = currentTick - labelCountdownStart;
        // Shows 3, then 2, then 1. For example, 0 ms gives 3 and 2999 ms gives 1, and at 3000 ms
        // the result is 0 and the countdown ends.
        int  seconds = (int)((3999L - elapsed) / 1000L);
        if (seconds <= 0) {
            // On expiry this also clears demo, so frameDelta starts advancing time again.
            bonusActive = false;
            demo     = false;
            labelCountdownStart = 0L;
            return;
        }
        drawMenuFrame(-1000, -10, 1);
        drawText(-1000, 3, "" + seconds, 0);
    }

    public static final void updateTimer() {
        previousTick = currentTick;
        currentTick  = getElapsedTime();
        // Если demo – delta = 0, время не идёт
        if (demo)
            frameDelta = 0;
        else {
            // The delta is capped at 50 ms, so a stall or pause cannot make animation jump.
            // updateTime advances only by these capped deltas, and not at all while demo is
            // set.
            frameDelta = (int)(currentTick - previousTick);
            if (frameDelta > 50) frameDelta = 50; // ограничение при рывке/паузе
        }
        updateTime += frameDelta;
    }

    // ─── Игровая фаза ─────────────────────────────────────────────────────────

    public static final void setPhase(int newPhase) {
        phaseStartedAt = currentTick;
        phase      = newPhase;
    }

    public static final long getPhaseElapsed() { return currentTick - phaseStartedAt; }

    public static final boolean isPhase(int expected) { return phase == expected; }

    // ─── Инициализация стадии ─────────────────────────────────────────────────

    public static final void loadStage() {

        // Race values are converted to fixed point. For example, a length of 50 becomes 3276800
        // units, which is 476 pixels.
        trackLength   = toFixed(trackLengths[currentRow][currentColumn]);
        trackPixelLength = trackLength / 6875;
        barrierX         = -toFixed(shoreOffsets[currentRow][currentColumn]);
        coastStartX  = trackPixelLength - barrierX / 6875;  // x берега в пикселях
        levelWeather          = weatherTable[currentRow][currentColumn];
        // Crash damage factor: 150.0 in fixed point, plus 150.0 for weather 1.
        damageFactor    = toFixed(150 + levelWeather * 150);
        conditionIndex          = 0;
        levelType           = levelTypes[currentRow][currentColumn];
        currentIndex      = checkpointStyles[currentRow][currentColumn];
        checkpoints  = new int[checkpointCounts[currentRow][currentColumn]];
        // Checkpoints are spaced evenly, leaving two spacings clear at the finish end. For
        // example, two checkpoints sit at 2/4 and 3/4 of the length, so checkpoints[0] is the one
        // nearest the finish.
        for (int i = 0; i < checkpoints.length; i++)
            checkpoints[i] = (i + 2) * (trackLength / (checkpoints.length + 2));

        currentTick = getElapsedTime();
        isFinalLap  = false;
        // deadline starts 5 seconds ahead, which drives the intro camera pan.
        deadline = currentTick + 5000L;
        startWave();
    }

    public static final boolean updateTimeLimit() {
        // Проверяем лимит времени
        if (!isFinalLap && currentTick > deadline)
            isFinalLap = true;

        // Physics runs in fixed steps of 3500 per frame, whatever the real frame time.
        return updateEnemies(3500);
    }

    /**
     * Draws the full-screen background, loaded on first use, and a one-row title box when a title
     * is given.
     */
    public static final void drawMessage(String title, int subType) {
        setClip(0, 0, 128, 128);
        if (whiteFlower == null) whiteFlower = loadImageById((short) -13457, (short) 1724);
        int x = 0;
        int y = 0;
        drawImage(whiteFlower, 0, 0, 0);
        // Заголовок
        if (title != null) {
            drawMenu(-1000, subType);
            drawText(-1000, subType + (headerHeight - 13 >> 1), title, 0);
        }
    }

    // mode: 0 - итоги гонки с призами, 1 - начисление очков, 2 - общая таблица
    public static final void drawOptionList(int mode, int selectedItem, String[] tableNames, int[] tableValues, int[] bonusValues) {

        if (cursorImage == null) cursorImage = loadImageById((short) -14148, (short) 1391);

        int firstRow = 0;
        int labelCount = -1;
        int textX = 0;
        int valueX = 0;
        // Centres the 77-pixel box in the space below the header. With headerHeight 32, w is 3.
        int w     = (128 - (77 + headerHeight)) / 6;
        int y     = headerHeight + w;

        setColor(0x282828);
        fillRect(16, y, 96, 77);
        y++;

        for (int i = 0; i < 4; i++) {
            if (i > 0) y += 19;
            int textY  = y + 2;
            if (i == selectedItem) {
                // пульсирующая подсветка выбранной строки
                int highlight   = (int)(now() % 1000L);
                if (highlight > 500) highlight = 1000 - highlight;
                int gray    = 160 + -64 * highlight / 500;
                setRgbColor(gray, gray, gray);
            }
            else setColor(0xb4b4b4);
            fillRect(17, y, 94, 18);

            switch (mode) {
                case 0 : {
                    // In mode 0 the badge shows for rows whose value is not negative. Modes 1 and
                    // 2 put the rank number in a badge at x 19.
                    if (tableValues[i] >= 0) labelCount = 70;
                    drawText(21, textY, tableNames[i], 0);
                    if (bonusValues[i] > 0)
                        drawText(95, textY, "+" + bonusValues[i], 0);
                    break;
                }
                case 1 : {
                    labelCount  = 19;
                    drawText(42, textY, tableNames[i], 0);
                    drawText(84, textY, "" + tableValues[i], 0);
                    if (bonusValues[i] > 0)
                        drawText(95, textY, "+" + bonusValues[i], 0);
                    break;
                }
                case 2 : {
                    labelCount  = 19;
                    drawText(42, textY, tableNames[i], 0);
                    drawText(84, textY, "" + tableValues[i], 0);
                    break;
                }
                default:
                    break;
            }
            if (labelCount > 0) {
                drawImage(cursorImage, labelCount, y + 1, 0);
                drawText(labelCount + (16 - charWidths[0]) / 2, textY, "" + (i + 1), 0);
            }
        }
    }

    /**
     * Lists the racers by league points with the player's row highlighted, and handles the dialog
     * for this frame.
     */
    public static final void drawStandings() {
        int[] order = sortIndicesByScore();
        int[] label     = new int[4];
        String[] scoreboard = new String[4];
        int player  = 0;
        int firstSlot = 0;
        int lastSlot = 0;
        for (int i = 0; i < enemyCount; i++) {
            int individualIndex = order[i];
            if (individualIndex == 0) player  = i;
            scoreboard[i]  = faceNames[enemyTypes[individualIndex]];
            label[i] = enemyHits[individualIndex];
        }
        drawMessage(getString(65579), 0);
        drawOptionList(2, player, scoreboard, label, null);
        isDialogDone();
        updateAll();
    }

    /**
     * Row n shows the racer that finished in place n + 1. Racers without a place from 1 to 4 fill
     * rows from the bottom up. The first rows up to freeSlot show prizes 4, 3, 2 and so on.
     */
    public static final void showResultScreen() {

        // Участники без места занимают свободные строки с конца
        int freeSlot = enemyCount - 1;
        sortIndicesByScore();
        int[] label     = new int[4];
        int[] scoreboard = new int[4];
        String[] playerLabelStatic = new String[4];
        int player  = 0;
        int firstSlot = 0;
        int lastSlot = 0;
        for (int i = 0; i < enemyCount; i++) {
            int individualIndex = finishPlaces[i] - 1;
            if (individualIndex > 3 || individualIndex < 0) individualIndex = freeSlot--;
            if (i == 0) player = individualIndex;
            playerLabelStatic[individualIndex] = faceNames[enemyTypes[i]];
        }
        for (int i = 0; i < enemyCount && i <= freeSlot; i++) {
            scoreboard[i] = 4 - i;
        }
        drawMessage(getString(65587), 0);
        drawOptionList(0, player, playerLabelStatic, label, scoreboard);
        updateAll();
    }

    /**
     * Once a second, each racer moves one point from enemyScore into enemyHits. Returns true when
     * a tally finds nothing left to move.
     */
    public static final boolean stepUpgradeAnimation() {
        boolean completed   = false;
        int disappearingItemIdx = 0;
        int disappearingItemPlus = 0;
        // раз в секунду переводим по одному очку из начисления в счёт
        if (now() > nextTallyTime) {
            // When the call comes more than 5 seconds late, as on the first call with
            // nextTallyTime 0, no points move and only the next time is set.
            if (now() < nextTallyTime + 5000L) {
                completed   = true;
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyScore[i] > 0)  {
                        enemyScore[i]--;
                        enemyHits[i]++;
                        completed   = false;
                    }
                }
            }
            nextTallyTime   = now() + 1000L;
        }
        int[] order = sortIndicesByScore();
        int[] label     = new int[4];
        int[] scoreboard = new int[4];
        String[] playerLabelStatic = new String[4];
        int player  = 0;
        for (int i = 0; i < enemyCount; i++) {
            int individualIndex = order[i];
            if (individualIndex == 0) player  = i;
            playerLabelStatic[i]  = faceNames[enemyTypes[individualIndex]];
            label[i] = enemyHits[individualIndex];
            scoreboard[i]  = enemyScore[individualIndex];
        }
        drawMessage(null, 0);
        drawOptionList(1, player, playerLabelStatic, label, scoreboard);
        updateAll();
        return completed;
    }
	public static int modeValue = 0;
	public static int phaseValue = 0;
	public static int stepValue = 0;
	private static byte[] dataBytes;
	private static boolean[] stateFlags;
	public static byte[] resourceBytes;
	public static short currentId;
	private static int[][][] tableSets;
	private static int[][] tables;
	public static int[] fontMetrics;
	public static int[] fontSpacing;
	public static short[][] shortTables;
	public static byte[][] byteTables;
	private static long savedTime;
	public static boolean enabledFlag = true;
	public static Image mainImage;
	public static boolean readyFlag;
	public static boolean[] optionFlags = {true, true, true};
	public static boolean[] levelFlags = {false, false, false, false, false, false, false, false, false, false};
	public static int slideDistance = 64;
	public static Image panelImage;
	public static boolean menuFlag;
	public static int stageIndex = 0;
	public static Image buttonUp;
	public static Image buttonDown;
	public static boolean panelDrawn;
	public static int shownSheep;
	public static int faceOffset;
	public static int groundScroll;
	public static Image leftArrow;
	public static Image cancelIcon;
	public static Image[] bubbleImages;
	public static Image[] faceImages;
	public static String[] labels2;
	public static boolean faceDirty;
	public static int[] statBases;
	public static int[] statSteps;
	public static int dialogY;
	public static int dialogMargin;
	public static int dialogHiddenY;
	public static int dialogShownY;
	public static int narratorFrame;
	public static boolean dialogOpen;
	public static Image[] narratorImages;
	public static Image moreIcon;
	public static String dialogText;
	public static int charIndex;
	public static int coinCount;
	public static int pendingKind;
	public static boolean textVisible;
	public static int slideProgress;
	public static long talkStart;
	public static int selectedStat;
	public static int shownStat;
	public static int swipeOffset;
	public static int ambientCount;
	public static boolean boughtItem;
	public static int hintIndex;
	public static int[] sceneScroll;
	public static int[] sceneSpeed;
	public static boolean cursorMoved;
	public static int dotsY;
	public static int bottomY;
	public static int buttonX;
	public static Image groundImage;
	public static Image flyerImage;
	public static Image[] sheepFrames;
	public static Image logoImage;
	public static Image pressKeyImage;
	public static Image cloud;
	public static int[] cloudXs;
	public static int[] cloudYs;
	public static int[] driftXs;
	public static int[] driftYs;
	public static int[] sheepXs;
	public static int[] sheepYs;
	public static int slideOffset;
	public static long animStart;
	public static long frameTime;
	public static long pauseStart;
	public static byte[] characterFlags;
	public static int[] fitnessLevels;
	public static int[] bonusLevels;
	public static int[] extraLevels;
	public static boolean restartTimer;
	public static Image[][] spriteSheets;
	public static int[] waveTable;
	    
	/**
	 * Stages 0..4 give menuCount 1..5 and their texts; the race type and stat names then load
	 * again in the new language.
	 */
	public static final void setStage(int stage)
	{
		if(stage == 0)
		{
			selectTextEntry((short)133);
			menuCount = 1;
		}
		
		if(stage == 1)
		{
			selectTextEntry((short)-24943);
			menuCount = 2;
		}
		
		if(stage == 2)
		{
			selectTextEntry((short)-9097);
			menuCount = 3;
		}
		
		if(stage == 3)
		{
			selectTextEntry((short)3400);
			menuCount = 4;
		}

		if(stage == 4)
		{
			selectTextEntry((short)20266);
			menuCount = 5;
		}
		// Clearing both label arrays makes startGame and initPanel reload them from the newly
		// selected text entry.
		labels = labels2 = null;
	}

	/**
	 * Loads the selection panel images and labels. With boardSize 64, buttonX is (64 - 35) >> 1 =
	 * 14.
	 */
	public static final void initPanel() {
		if (leftArrow == null) {
			leftArrow = loadImageById((short) -21816, (short) 26395);
		}
		if (cancelIcon == null) {
			cancelIcon = loadImageById((short) -1919, (short) 13650);
		}
		loadBubbleImages();

		if (labels2 == null) {
			labels2 = loadStrings(24, -1);
		}
		buttonX = ((boardSize - 35) >> 1);
		panelDrawn = false;
	}

	/**
	 * bubbleImages must be an array already, because this only fills its null entries.
	 */
	public static final void loadBubbleImages() {
		if (bubbleImages[0] == null) {
			bubbleImages[0] = loadImageById((short) 20144, (short) -31901);
		}
		if (bubbleImages[1] == null) {
			bubbleImages[1] = loadImageById((short) -18870, (short) 31641);
		}
		if (bubbleImages[2] == null) {
			bubbleImages[2] = loadImageById((short) -14148, (short) 1391);
		}
	}

	/**
	 * bubbleImages becomes a new empty array instead of null, because loadBubbleImages indexes it.
	 */
	public static final void releasePanelImages()
	{
		leftArrow = null;
		cancelIcon = null;
		faceImages = null;
		buttonUp = null;
		buttonDown = null;
		groundTiles = null;
		bubbleImages = new Image[3];
	}

	/**
	 * Character selection. The panel is redrawn only on its first frame, after the dialog closes,
	 * or when a left or right key is released.
	 */
	public static final void drawSheepSelect() 
	{
		if (isReleased(8) || isReleased(16)) {
			faceDirty = true;
			getElapsedTime();
		}

		if (shownSheep != countJ) {
			shownSheep = countJ;
		}

		int i = 0;
		int j = 0;
		int k = 0;
		if (panelDrawn == false) 
		{
			setClip(0, 0, 128, 128);
		} 
		else if (faceDirty) 
		{
			int _x = boardSize - 29;
			int _y = j + 4 + 25;
			setClip(_x - 1, _y, 70 + 2, 64 + 44);
		}
		if (panelDrawn == false || faceDirty) {
			drawMessage(getString(65586), -5);
		}
		bottomY = 8 + 40;
		if (panelDrawn == false || faceDirty) {
			setColor(0);
			setClip(29, 30, 70, 54);
			fillRect(29, 30, 70, 54);
			setColor(0xffffff);
			setClip(31, 32, 66, 50);
			drawGroundTiles(-groundScroll, 0, 0);
			// The face stays centred on boardSize plus faceOffset.
			drawFace(shownSheep, faceOffset + boardSize, 57);
			setClip(0, 0, 128, 128);
			drawArrows(true, true);

			i = 0;
			// The two labels show the first two stats, from the start of the list, whose level is
			// exactly 1.
			int _i = findPlayableSlot(0);
			j = findPlayableSlot(_i + 1);
			k = 0;
			drawImage(bubbleImages[1], 31 - 2, 57 + 4 + 26, 0);
			drawText(45, 86, labels2[_i], 0);
			drawImage(bubbleImages[1], 31 - 2, 70 + 4 + 26, 0);
			drawText(45, 99, labels2[j], 0);

			isDialogDone();
			panelDrawn = true;
			faceDirty = false;
		}
		// While a dialog is open the panel is redrawn every frame, with only the left icon.
		if (isDialogActive()) {
			panelDrawn = false;
			pickSlot(2, -1);
		}
		updateAll();
	}

	/**
	 * Face images load on first use. The character's name is drawn centred, 8 pixels below y.
	 */
	public static final void drawFace(int slot, int x, int y) {
		if (faceImages == null) {
			faceImages = loadImages(new String[]{"face0", "face1", "face2", "face3", "face4", "face5"});
		}
		Image image;
		drawImage(image = faceImages[slot], x - (image.getWidth() / 2),
				y - (image.getHeight() / 2), 0);
		int j = y + 27;
		drawText(
				x - (measureText(faceNames[slot], 0) / 2),
				(j - (13) - 6),
				faceNames[slot], 0);
	}

	/**
	 * Returns the first stat index from i on whose level is exactly 1, or -1 when none is.
	 */
	public static final int findPlayableSlot(int i) 
	{
		for (int j = i; j < 4; j++) {
			int k = 0;
			if (j == 0) {
				k = hungerLevels[shownSheep];
			}
			if (j == 1) {
				k = fitnessLevels[shownSheep];
			}
			if (j == 2) {
				k = happinessLevels[shownSheep];
			}
			if (j == 3) {
				k = energyLevels[shownSheep];
			}
			if (getLevel(k, statBases[j], statSteps[j]) == 1) {
				return j;
			}
		}
		return -1;
	}

	/**
	 * Draws five dots 10 pixels apart: full ones for the level, an animated one for the next level
	 * when flag is set, and empty ones for the rest. Returns the clamped level.
	 */
	public static final int drawLevelDots(int x, int y, int xp, int basePress, int baseCombo, boolean flag) {
		int level = getLevel(xp, basePress, baseCombo);
		if (level < 0) {
			level = 0;
		}
		if (level > 5) {
			level = 5;
		}
		int i = level;
		int clipX = x - 1;
		int clipY = y - 1 - 1;
		dotsY = y - 2;
		int clipH = clipY + 2;
		setClip(clipX, clipY, 60 + 2, clipH);
		for (int t = 0; t < level; t++) {
			drawImage(bubbleImages[1], x + t * 10, y, 0);
		}
		// the next dot to be earned is animated
		if (flag == true && level < 5) 
		{
			Image image = bubbleImages[(int) (now() / 200L % 3L)];
			drawImage(image, x + level * 10 - (image.getWidth() - 12 >> 1),
					y - (image.getHeight() - 11 >> 1), 0);
			level++;
		}

		for (int i2 = level; i2 < 5; i2++) {
			drawImage(bubbleImages[0], x + i2 * 10, y, 0);
		}
		return i;
	}

	/**
	 * Stat order: 0 hunger, 1 fitness, 2 happiness, 3 energy. Any other index gives 0.
	 */
	public static final int getStat(int i, int j) {
		int k = 0;
		if (i == 0) {
			k = hungerLevels[j];
		}
		if (i == 1) {
			k = fitnessLevels[j];
		}
		if (i == 2) {
			k = happinessLevels[j];
		}
		if (i == 3) {
			k = energyLevels[j];
		}
		return k;
	}

	public static final int getStatLevel(int i, int j) {
		return getLevel(getStat(i, j), statBases[i], statSteps[i]);
	}

	/**
	 * (value - base) / step, clamped to 0 to 5. Because loadGameData builds each value as base + n
	 * * step, this gives back n. For example, 1310720 + 2 * 163840 gives level 2.
	 */
	public static final int getLevel(int i, int j, int k) {
		int l = (i - j) / k;
		if (l < 0) {
			l = 0;
		}
		if (l > 5) {
			l = 5;
		}
		return l;
	}

	/**
	 * Loads the two narrator frames and the "more" icon once. It also restarts the talking
	 * animation.
	 */
	public static final void loadNarratorImages() {
		if (narratorImages == null) {
			narratorImages = new Image[2];
			for (int index = 0; index < 2; index++) {
				narratorImages[index] = loadImageByName(
						(new StringBuffer()).append("narrator0").append(index).append(".pim").toString(),
						(new StringBuffer()).append("narrator0").append(index).append(".ppl").toString());
			}

		}
		if (moreIcon == null) {
			moreIcon = loadImageById((short) 13773, (short) -2018);
		}
		talkStart = 0L;
	}

	public static final void releaseNarrator() {
		narratorImages = null;
	}

	public static final void resetDialog() {
		dialogText = null;
		activeKind = 0;
		pendingKind = 0;
		textVisible = false;
		slideProgress = 0;
		talkStart = 0L;
	}

	/**
	 * Accepted only when nothing is pending. Kind 10 means "close" and is accepted only while a
	 * dialog is showing.
	 */
	public static final void startDialog(int kind, String dialog) 
	{
		if (pendingKind == 0 && (kind != 10 || activeKind != 0)) 
		{
			pendingKind = kind;
			charIndex = 1;
			coinCount = 0;
			dialogText = dialog;
			loadNarratorImages();
		}
	}

	/**
	 * Runs the dialog for one frame and draws it. Returns 0 when there is nothing to show and 1
	 * after drawing.
	 */
	public static final int updateDialog() 
	{
		if (narratorImages == null) {
			loadNarratorImages();
		}
		if (activeKind == 0 && pendingKind == 0) {
			return 0;
		}
		cursorMoved = true;
		panelDrawn = false;
		// A pending request while a dialog shows hides the current one at once. A pending close
		// stops there.
		if (activeKind != 0 && pendingKind != 0) {
			textVisible = false;
			slideProgress = 0;
			if (slideProgress <= 0) {
				activeKind = 0;
				if (pendingKind == 10) {
					pendingKind = 0;
					return 0;
				}
			}
		}
		// slide the dialog box in before showing its text
		if (activeKind == 0 && pendingKind != 0) {
			// The box slides in 15 percent a frame (0, 15, ..., 90, 100), and the text appears on
			// the frame after it reaches 100.
			if (slideProgress < 100) {
				slideProgress += 15;
				if (slideProgress > 100) {
					slideProgress = 100;
				}
			} else {
				charIndex = dialogText.length();
				textVisible = true;
				activeKind = pendingKind;
				pendingKind = 0;
				// A dialog of kind 1 plays the slot 9 sound only while dialogOpen is set. Callers
				// that clear dialogOpen first get a silent dialog, and this sets the flag again.
				if (activeKind == 1 && dialogOpen) {
					requestPlay(9, 1);
				} else {
					dialogOpen = true;
				}
			}
		}
		// For example, at 60 percent the box top is 128 + (84 - 128) * 60 / 100 = 102.
		dialogY = dialogHiddenY + ((dialogShownY - dialogHiddenY) * slideProgress) / 100;
		setClip(0, dialogY, 128, dialogHeight);
		setColor(0xffffff);
		fillRect(0, dialogY, 128, dialogHeight);
		setColor(0x000000);
		drawLine(0, dialogY, 128, dialogY);
		setColor(0x969696);
		drawLine(0, dialogY - 1, 128, dialogY - 1);
		narratorFrame = 0;
		int j = 0;
		if (textVisible) {
			if (talkStart == 0L) {
				talkStart = now();
			}
			// coinCount is where the current page starts and charIndex where it ends.
			// drawWrappedText returns where this page stopped.
			j = drawWrappedText(dialogMargin + 12, dialogY + dialogMargin, 128 - dialogMargin * 3 - 10 - narratorImages[narratorFrame].getWidth(), dialogHeight - dialogMargin * 2, dialogText, 1, coinCount, charIndex, false);
			charIndex = j;
			if (charIndex < dialogText.length() && (now() & 512L) > 0L) {
				setClip(0, dialogY, 128, dialogHeight);
				drawImage(moreIcon, 128 - narratorImages[narratorFrame].getWidth() - dialogMargin, dialogY + dialogHeight - 5 - 1, 0);
			}
			// Releasing key bit 64 turns the page: the next page starts where this one stopped.
			if (isReleased(64)) {
				if (j < dialogText.length()) {
					charIndex = dialogText.length();
					if (charIndex < j) {
						charIndex = dialogText.length() - 1;
					} else {
						talkStart = 0L;
						coinCount = j;
					}
				} else {
					charIndex = j;
				}
			}
		}
		if (narratorImages[narratorFrame] != null) {
			// The narrator's mouth moves every 150 ms during the first two seconds of each page.
			if (now() - talkStart < 2000L) {
				narratorFrame = (int) ((now() / 150L) % 2);
			}
			drawImage(narratorImages[narratorFrame], (128 - narratorImages[narratorFrame].getWidth()) - dialogMargin, dialogY + dialogMargin, 0);
		}
		setClip(0, 0, 128, 128);
		return 1;
	}
	
	public static final boolean isDialogActive()
	{
		if (activeKind == 0 && pendingKind == 0)
			return false;
		return true;
	}

	/**
	 * Draws the dialog. Pressing key 1 asks it to close, and a dialog still sliding in is first
	 * made active so that it closes. Returns true once no dialog is left.
	 */
	public static final boolean isDialogDone() 
	{
		int i = updateDialog();
		if (i == 1 && pendingKind != 10 && isPressed(1)) {
			if (activeKind == 0) {
				activeKind = pendingKind;
			}
			pendingKind = 10;
		}
		if (activeKind == 0 && pendingKind == 0) 
		{
			return true;
		}
		return false;
	}

	/**
	 * The upgrade screen for the selected stat. After dialogs, hints from group 12 after a
	 * purchase or group 6 otherwise appear one at a time until the list runs out.
	 */
	public static final void drawTrainingScreen() {
		int j = 0;
		int _y = j + 28;
		if (cursorMoved) {
			drawMessage(getString(131072), -5);
			cursorMoved = false;
		} else {
			drawHeader(true);
		}
		if (ambientCount == 1 && currentRow == 8) {
			bonusPoints2 *= 2;
		}
		ambientCount = currentRow;
		setColor(0xffffff);
		int i = countJ;
		int k = shownStat;
		int l = swipeOffset;
		int _j;
		if (l < 0) {
			// The swipe uses half a sine wave over 4000 units of offset. mod reaches 102 pixels at
			// the peak.
			_j = -waveTable[(waveTable.length * -l) / 4000];
		} else {
			_j = waveTable[(waveTable.length * l) / 4000];
		}
		int mod = (_j * 102) / 1000;
		_j = j + boardSize - 44;
		drawStatPanel(k, i, _j + mod, 22);
		if (l == 0 && k == selectedStat) {
			if (restartTimer) {
				getElapsedTime();
				restartTimer = false;
			}
			// The first stat has no left arrow and the last has no right arrow.
			switch (k) {
				case 0: // '\0'
					drawArrows(false, true);
					break;

				case 1: // '\001'
					drawArrows(true, true);
					break;

				case 2: // '\002'
					drawArrows(true, true);
					break;

				case 3: // '\003'
					drawArrows(true, false);
					break;
			}
		}
		drawCoinBar();
		updateDialog();
		if (!isDialogActive() && hintIndex >= 0) {
			String as[];
			if (boughtItem) {
				as = loadStrings(12, -1);
			} else {
				as = loadStrings(6, -1);
			}
			if (as.length > hintIndex) {
				startDialog(1, as[hintIndex]);
				hintIndex++;
			} else {
				hintIndex = -1;
			}
		}
		updateAll();
		// While the dialog box is showing, key 1 asks it to close, and the right soft key drops
		// the dialog and every remaining hint.
		if (slideProgress > 0) {
			if (isHeld(1)) {
				startDialog(10, null);
				return;
			}
			if (isHeld(4096)) {
				resetDialog();
				clearKeys();
				hintIndex = -1;
			}
		}
	}

	/**
	 * Redraws the background inside a clip: the dots strip when flag is set, otherwise the area
	 * below the header.
	 */
	public static final void drawHeader(boolean flag) {
		if (flag) {
			setClip(0, dotsY, 128, 18);
		} else {
			int j = 0;
			int i = 28;
			setClip(j, i, 128, 128 - (27 + barHeight + 1));
		}
		int j = 0;
		int i = 0;
		drawImage(whiteFlower, j, i, 0);
	}

	/**
	 * Draws the stat name, its demonstration scene, the level dots, and the price of the next
	 * level when the stat is below 5.
	 */
	public static final int drawStatPanel(int i, int j, int k, int l) {
		int i1 = 0;
		int j1 = 0;
		if (labels2 == null) {
			labels2 = loadStrings(24, -1);
		}
		buttonX = 17;
		setClip(0, 0, 128, 128);
		int k1 = l + 4;
		k1--;
		drawText(k + (89 - measureText(labels2[i], 0) >> 1), k1, labels2[i], 0);
		setColor(0x000000);
		int l1 = k1 + (fontHeights[0] + 5);
		l1 -= 2;
		fillRect(k + 14 - 1, l1 - 1, 62, 38);
		drawStatScene(k + 14, l1, i);
		bottomY = l1 + 9 - 1;
		int i2 = l1 + 41;
		drawLevelDots((k - 1) + 19, i2, getStat(i, j), statBases[i], statSteps[i], true);
		int j2 = i2 + 16;
		j2 -= 2;
		int level = getStatLevel(i, j);
		setClip(0, 0, 128, 128);
		if (level < 5) {
			String s = (new StringBuffer()).append("$ ").append(costTable[level]).toString();
			drawText(k + (89 - measureText(s, 0) >> 1), j2, s, 0);
		}
		return i1;
	}

	/**
	 * A 60 by 36 scene. The ground scrolls by the stat's speed every frame, and a three-second
	 * loop shows the stat's behaviour.
	 */
	public static final void drawStatScene(int j, int k, int i) {
		int l = 60;
		int i1 = 36;
		setClip(j, k, l, i1);
		drawGroundTiles(-j + sceneScroll[i], 0, 0);
		sceneScroll[i] += sceneSpeed[i];
		int j1 = 0;
		int k1 = 0;
		int i2 = characterFlags[countJ] == 0 ? 0 : 1;
		switch (i) {
			case 0: // '\0'
				drawSheep(4, (int) ((getElapsedTime() / 50L) % 4L), i2, j + 11, k + 0);
				break;

			case 1: // '\001'
				Image image = checkImages[0];
				for (int j2 = 0; j2 < i1; j2 += image.getHeight()) {
					drawImage(image, j + (l - image.getWidth() >> 1), k + j2, 0);
				}
				int l2 = l - image.getWidth() >> 1;
				int k3 = (int) (getElapsedTime() % 3000L);
				if (k3 < 1000) {
					drawSheep(1, (k3 / 500) % 1, i2, (j + l2) - 35, k + 0);
				} else {
					drawSheep(3, (k3 / 50) % 4, i2, ((j + l2) - 35) + ((k3 - 1000) / 10), k + 0);
				}
				break;

			case 2: // '\002'
				drawSheep(5, (int) ((getElapsedTime() / 200L) % 2L), i2, j + 11, k + 0);
				break;

			case 3: // '\003'
				Image image2;
				drawImage(image2 = arrowImages[0], j + (l - image2.getWidth()), k + (i1 - image2.getHeight()) / 2, 0);
				int i3 = l - image2.getWidth();
				int j3 = (int) (getElapsedTime() % 3000L);
				if (j3 > 1500) {
					drawSheep(6, (j3 / 200) % 3, i2, (j + i3) - 35, k + 0);
				} else {
					drawSheep(3, (j3 / 50) % 4, i2, ((j + i3) - 35) - ((1500 - j3) / 10), k + 0);
				}
				break;
		}
	}

	public static final void drawArrows(boolean flag, boolean flag1) 
	{
		int i = 0;
		if (leftArrow == null) {
			leftArrow = loadImageById((short) -21816, (short) 26395);
		}
		if (cancelIcon == null) {
			cancelIcon = loadImageById((short) -1919, (short) 13650);
		}
		if (flag) {
			int j = buttonX - 5;
			j--;
			drawImage(leftArrow, j, bottomY, 0);
		}
		if (flag1) {
			int j = 128 - buttonX - 5;
			drawImage(cancelIcon, j, bottomY, 0);
		}
	}

	/**
	 * The price of the cheapest next upgrade, found from the lowest level among the four stats.
	 * With all four at 5 it returns 0x6fffffff, so action 22 keeps the player on screen 8.
	 */
	public static final int getRequiredPoints() {
		int i = countJ;
		int j = 5;
		for (int k = 0; k < 4; k++) 
		{
			int l = 0;
			if (k == 0) {
				l = hungerLevels[i];
			}
			if (k == 1) {
				l = fitnessLevels[i];
			}
			if (k == 2) {
				l = happinessLevels[i];
			}
			if (k == 3) {
				l = energyLevels[i];
			}
			int i1 = getLevel(l, statBases[k], statSteps[k]);
			if (j > i1) {
				j = i1;
			}
		}
		if (j == 5) {
			return 0x6fffffff;
		}
		return costTable[j];
	}

	/**
	 * The bases and steps here equal statBases and statSteps. A purchase costs costTable[level]
	 * and adds one step, raising the level by exactly one. Level 5 cannot be bought.
	 */
	public static final void buyItem() {
		int i = 0;
		int j = countJ;
		if (selectedStat == 0) {
			i = getLevel(hungerLevels[j], 1310720, 163840);
		} else if (selectedStat == 1) {
			i = getLevel(fitnessLevels[j], 557056, 229376);
		} else if (selectedStat == 2) {
			i = getLevel(happinessLevels[j], 38000, 7000);
		} else if (selectedStat == 3) {
			i = getLevel(energyLevels[j], 64421888, 32243712);
		}
		if (i <= 4 && costTable[i] <= bonusPoints2) 
		{
			dialogOpen = false;
			startDialog(1, getCyclicString(13));
			endFrame();
			bonusPoints2 -= costTable[i];
			boughtItem = true;
			requestPlay(4, 1);
			if (selectedStat == 0) 
			{
				hungerLevels[j] += 163840;
			} 
			else if (selectedStat == 1) 
			{
				fitnessLevels[j] += 229376;
			} 
			else if (selectedStat == 2) 
			{
				happinessLevels[j] += (7000);
				// The happiness array is dragRates, so braking also raises maxDrag and minDrag by
				// the steps loadGameData uses for them.
				bonusLevels[j] += (114688);
				extraLevels[j] += (131072);
			} 
			else if (selectedStat == 3) 
			{
				energyLevels[j] += (32243712);
			}
		} 
		else 
		{
			startDialog(1, getCyclicString(11));
		}
	}

	public static final void loadMenuImages() {
		if (groundImage == null) {
			groundImage = loadImageById((short) -2267, (short) 15094);
		}
		if (flyerImage == null) {
			flyerImage = loadImageById((short) -16162, (short) 3341);
		}
		if (sheepFrames == null) {
			sheepFrames = new Image[10];
			for (int index = 0; index < 10; index++) {
				sheepFrames[index] = loadImageByName(
						(new StringBuffer()).append("menu_sheep").append(index).append(".pim").toString(),
						(new StringBuffer()).append("menu_sheep").append(index).append(".ppl").toString());
			}
		}
		if (logoImage == null) {
			logoImage = loadImageById((short) 25052, (short) -21489);
		}
		if (pressKeyImage == null) {
			pressKeyImage = loadImageById((short) 26190, (short) -21603);
		}
		if (cloud == null) {
			cloud = loadImageById((short) 20388, (short) -32137);
		}
	}

	/**
	 * Linear steps between anchors spread evenly over duration. For example, anchors {0, 10, 20,
	 * 30}, duration 400 and pos 150 give 15. Below 0 the first anchor is returned, from duration
	 * on the last, and the last segment holds flat.
	 */
	public static final int interpolate(int[] anchors, int pos, int duration) {
		if (pos < 0) {
			return anchors[0];
		}
		if (pos >= duration) {
			return anchors[anchors.length - 1];
		}
		int l = anchors.length * pos / duration;
		int r = l + 1;
		if (r == anchors.length) {
			return anchors[l];
		}
		int i1 = anchors[l];
		int j1 = anchors[r];
		int k1 = duration / anchors.length;
		return i1 + (((j1 - i1) * (pos - (l * k1))) / k1);
	}

	/**
	 * Draws the title scene. Returns true only when flag is set and the logo has stopped bouncing.
	 */
	public static final boolean drawTitleScreen(boolean flag) 
	{
		if (logoImage == null) {
			loadMenuImages();
		}
		int j1 = 0;
		frameTime = now();
		if (animStart == -1L) {
			animStart = frameTime;
		}
		// The scene slides up from slideDistance over the first 2 seconds.
		slideOffset = slideDistance - (slideDistance * (int) (frameTime - animStart)) / 2000;
		if (slideOffset < 0) {
			slideOffset = 0;
		}
		setRgbColor(99, 169, 252);
		fillRect(0, 0, 128, 128);
		// Each cycle is 3000 ms but the path takes 1200, so the flyer waits at its last point for
		// the rest of the cycle.
		int l = interpolate(cloudXs, (int) (frameTime % (3000L)), 1200);
		int i1 = interpolate(cloudYs, (int) (frameTime % (3000L)), 1200);
		int k1 = interpolate(sheepXs, (int) (frameTime % (3000L)), 2000);
		int l1 = interpolate(sheepYs, (int) (frameTime % (3000L)), 2000);
		int i2 = (int) ((frameTime / 60L) % 5L);
		// While the sheep is above its resting line, its jump frames 5 to 9 are chosen by the time
		// since it left that line.
		if (l1 < sheepYs[0]) {
			if (pauseStart == 0L) {
				pauseStart = frameTime;
			}
			int _l = (int) (frameTime - pauseStart);
			if (_l < 100) {
				i2 = 5;
			} else if (_l < 300) {
				i2 = 6;
			} else if (_l < 500) {
				i2 = 7;
			} else if (_l < 850) {
				i2 = 8;
			} else {
				i2 = 9;
			}
		} else if (pauseStart > 0L) {
			pauseStart = 0;
		}
		// Past the fifth x anchor the flyer is drawn in front of the ground and sheep. Before that
		// it is drawn behind them.
		if (l > cloudXs[4]) {
			drawImage(groundImage, j1, 86 + slideOffset, 0);
			drawImage(sheepFrames[i2], k1, l1 + slideOffset, 0);
			drawImage(flyerImage, l, i1 + slideOffset, 0);
		} else {
			drawImage(flyerImage, l, i1 + slideOffset, 0);
			drawImage(groundImage, 0, 86 + slideOffset, 0);
			drawImage(sheepFrames[i2], k1, l1 + slideOffset, 0);
		}

		drawImage(cloud, interpolate(driftXs, (int) (frameTime % 1400L), 800),
				interpolate(driftYs, (int) (frameTime % 1400L), 800) + slideOffset, 0);
		// the logo drops in and bounces until it comes to rest
		if (slideOffset == 0 && flag == true) {
			int gravty = 100;
			// Gravity adds 1 a frame. Each bounce reverses the velocity at 80 percent, for example
			// 10 becomes -8, and integer division ends it at 0.
			bounceVelocity += gravty >> 6;
			int bouncForce = 80;
			bounceOffset += bounceVelocity;
			if (bounceOffset > 0) {
				bounceOffset = 0;
				bounceVelocity = -bouncForce * bounceVelocity / 100;
			}
			drawImage(logoImage, 11, bounceOffset * 54 / 100, 0);
			if (bounceOffset == 0 && bounceVelocity == 0) {
				drawImage(pressKeyImage, 8, 100, 0);
				return true;
			}
		}
		// Key 1 skips the slide and the bounce.
		if (isPressed(1)) {
			slideOffset = 0;
			bounceOffset = 0;
			bounceVelocity = 0;
			animStart -= 2000L;
		}
		return false;
	}

	public static final void drawTitleBackground() {
		if (logoImage == null) {
			loadMenuImages();
		}
		setRgbColor(99, 169, 252);
		fillRect(0, 0, 128, 128);
		drawImage(pressKeyImage, 8, 100, 0);
	}

	public static final boolean isTitleIdle() {
		if (slideOffset == 0 && bounceOffset == 0 && bounceVelocity == 0) {
			return true;
		}
		return false;
	}

	public static final void releaseTitleImages() {
		groundImage = null;
		flyerImage = null;
		sheepFrames = null;
		logoImage = null;
		pressKeyImage = null;
		cloud = null;
	}
    public static boolean showBanner;
    public static long phaseStartTime;
    public static boolean keyLocked = false;
    public static int laneWidth = 20000;
    public static int levelCount = 10;
    public static int[] sparkleX;
    public static int[] sparkleY;
    public static int[] snowColor;
    public static int[] snowPhase;
    public static int[] snowX;
    public static int[] snowY;
    public static int[] snowSize;
    public static int[] colors;
    public static int[] enemyChance;
    public static int[] enemyAim;
    public static int[] enemyWeight;
    public static int[] enemyType;
    public static int[] enemySlot;
    public static int[] enemyState;
    public static int[] enemyPrevX;
    public static int[] enemyAccel;
    public static int[] deltaRanks;
    public static int[] enemyHp;
    public static int[] enemyMaxHp;
    public static int selectedItem;
    public static int crashSoundState;
    public static boolean raceFinished;
    public static int[] enemyTimer;
    public static int opponentBase;
    public static boolean dataLoaded;
    public static int[] accelRates;
    public static int[] dragRates;
    public static int[] maxDrag;
    public static int[] minDrag;
    public static int[] weightFactors;
    public static int[] conditionFactors;
    public static int[] surfaceFactors;
    public static Image[] dustFrames;
    public static int[] effectX;
    public static int[] effectKind;
    public static int[] effectY;
    public static int[] dustOffsetX;
    public static int[] dustOffsetY;
    public static Image faceImage0;
    public static Image faceImage1;
    public static Image barImage;
    public static Image faceImage3;
    public static Image cachedImage;
    public static int faceOffsetX;
    public static int faceOffsetY;
    public static boolean animating;
    public static int energy;
    public static int panelY;

    /**
     * Four streaks fall 24 pixels down and 9 left each frame. A streak below the screen comes back
     * at a random top position, which can be negative because nextRandom32 is signed.
     */
    public static final void drawSparkles() {
        setColor(0xc8c8c8);
        for (int i = 0; i < 4; i++) {
            if (sparkleY[i] > 128 || (sparkleX[i] == 0 && sparkleY[i] == 0)) {
                if (!demo) {
                    sparkleX[i] = nextRandom32() % 149;
                    sparkleY[i] = nextRandom32() % 21;
                }
            }
            drawLine(sparkleX[i], sparkleY[i], sparkleX[i] - 3, sparkleY[i] + 8);
            if (!demo) {
                sparkleX[i] -= 9;
                sparkleY[i] += 24;
            }
        }
    }

    /**
     * Forty flakes scaled by 128 / 176. Each flake grows and shrinks over a phase of 40, to a
     * height of 5 in the middle, and changes colour each cycle.
     */
    public static final void updateSnow() {
        for (int i = 0, size; i < 40; i++) {
            if (snowColor[i] == 0 || snowY[i] > 128) {
                snowColor[i] = colors[nextRandom24() % colors.length];
                snowPhase[i] = nextRandom24() % 40;
                snowX[i] = nextRandom32() % 128;
                snowY[i] = -nextRandom32() % 128;
                snowSize[i] = 8 + nextRandom24() % 7;
            }
            snowY[i] += ((1 + nextRandom24() % 5) * 128) / 176;
            snowX[i] += (nextRandom24() % 3) - 1;
            snowPhase[i] += 4 + (nextRandom24() % 5);
            if (snowPhase[i] >= 40) {
                snowPhase[i] = 0;
                snowColor[i] = colors[nextRandom24() % colors.length];
            }
            size = (snowPhase[i] / 4);
            if (snowPhase[i] >= 20) {
                size = ((40 - snowPhase[i]) / 4);
            }
            setColor(snowColor[i]);
            fillRect(snowX[i],
                     snowY[i],
                     (snowSize[i] * 128) / 176,
                     (size * 128) / 176);
        }
    }

    /**
     * Decides whether racer index fires this step. A waiting racer fires at random, or by chance
     * against enemyChance when isFinalLap, or once the time passes deadline+2000. A running racer fires
     * near checkpoints, or when its predicted stopping point reaches the target.
     */
    public static final boolean shouldFire(int index) {
        switch (enemyState[index]) {
        case 0:
            enemyAim[index] = -1;
            if (!isFinalLap && currentIndex != 1) {
                // Outside the isFinalLap state, an idle racer fires with about a 1 in 1024 chance per
                // call.
                if ((nextRandom32() & 1023) == 1023) {
                    return true;
                }
            }
            if (isFinalLap) {
                if (nextRandom32() < enemyChance[index]) {
                    return true;
                }
            }
            if (getElapsedTime() > deadline + 2000) {
                return true;
            }
            break;
        case 1: {
            int type = enemyType[index];
            int distance = 0;
            int speed = enemySpeed[index];
            if (currentIndex == 2) {
                for (int j = 0; j < checkpoints.length;
                     j++) {
                    if (enemyX[index] > checkpoints[j]
                            + laneWidth
                            && enemyX[index]
                            < checkpoints[j]
                            + 8
                            * laneWidth) {
                        if (nextRandom32() < 15 * enemyChance[index]) {
                            return true;
                        }
                    }
                }
            }
            // simulate braking to estimate the remaining stopping distance
            while (speed > 21300) {
                distance += fixedMultiply(speed, 3500);
                int drag = fixedMultiply(dragRates[type], speed);
                if (drag > maxDrag[type]) {
                    drag = maxDrag[type];
                }
                if (drag < minDrag[type]) {
                    drag = minDrag[type];
                }
                int decel = fixedMultiply(drag, weightFactors[type]);
                decel = fixedMultiply(decel, conditionFactors[conditionIndex]);
                decel = fixedMultiply(decel, surfaceFactors[levelType]);
                decel = fixedMultiply(decel, 190000);
                speed -= fixedMultiply(decel, 3500);
            }
            int target = 0;
            if (currentIndex == 0 || currentIndex == 2) {
                int range = 0 - barrierX;
                // At full HP, 5*hp/energy is 5, so the damage term vanishes. With weight 3 and
                // barrierX -45000, the target is -(18)*45000/45 = -18000. Each fifth of energy
                // lost moves the target by levelWeather. energyLevels[type] must not be 0.
                target = 0 - (15 + enemyWeight[index] - ((5 - ((5 * enemyHp[index]) / energyLevels[type])) * levelWeather)) * range / 45;
                if (target > 0) {
                    target = 0;
                }
            } else if (currentIndex == 1) {
                if (enemyAim[index] == -1) {
                    enemyAim[index] = barrierX
                                      + toFixed(2)
                                      + enemyChance[index]
                                      * ((nextRandom24() % 40) - 15);
                }
                target = enemyAim[index];
            }
            // Fires once the racer is within 90 to 109 percent of its stopping distance beyond the
            // target, or once it has passed the finish.
            int limit = target + (((90 + (nextRandom24() % 20)) * distance) / 100);
            if (enemyX[index] < limit || enemyX[index] < 0) {
                return true;
            }
            break;
        }
        default:
            break;
        }
        return false;
    }

    /**
     * Level 10 and above is clamped to 10 with a single racer. raceCounts must have at least 11
     * entries. enemyChance and enemyTimer are not reallocated here, so they must already hold
     * count entries.
     */
    public static final void setupLeague(int level) {
        // Rows below 10 have four racers. Practice has one.
        int count = 4;
        if (level >= 10) {
            count = 1;
            level = 10;
        }
        raceCount = raceCounts[level];
        currentColumn = 0;
        currentRow = level;
        enemyCount = count;
        enemyWeight = new int[count];
        // Each chained assignment makes two names share one array, so a change through one name
        // shows through the other.
        enemyTypes = enemyType = new int[count];
        enemySlot = new int[count];
        enemyCharging = new boolean[count];
        enemyFired = new boolean[count];
        enemyDead = new boolean[count];
        enemyStatus = enemyState = new int[count];
        enemyX = new int[count];
        enemyPrevX = new int[count];
        enemyVelocity = new int[count];
        enemySpeed = new int[count];
        enemyAccel = new int[count];
        finishPlaces = deltaRanks = new int[count];
        enemyHealth = enemyHp = new int[count];
        enemyMaxHp = new int[count];
        enemyHits = new int[count];
        enemyScore = new int[count];
        enemyBoss = new int[count];
        for (int i = 0; i < count; i++) {
            // Chance falls with the row: 500 per row below the top, plus a random part of up to
            // about 67 million, divided by 3 for row 9.
            enemyChance[i] = 500 + (nextRandom24() * 4)
                             + ((levelCount - level) * 500);
            if (levelCount - level == 1) {
                enemyChance[i] = enemyChance[i]
                                 / 3;
            }
            enemyHits[i] = 0;
            enemySlot[i] = i;
            if (i == 0) {
                enemyType[0] = countJ;
                enemyBoss[0] = characterFlags[countJ] == 0
                               ? 0  : 1;
            } else {
                // Rival types start at opponentBase and move up three per row. For example, row 0
                // uses types 6 to 8.
                enemyType[i] = opponentBase + i + (level * 3) - 1;
                enemyBoss[i] = characterFlags[enemyType[i]] == 0
                               ? 0  : 1;
            }
            enemyWeight[i] = 1
                             + (levelCount - level) + (nextRandom24() % 3);
            enemyHp[i] = energyLevels[enemyType[i]];
            enemyMaxHp[i] = enemyHp[i];
        }
    }

    /**
     * Starts the next race: the race number goes up, and racers are placed above the start by
     * standing, the leader 400000 above trackLength and 200000 more for each place behind.
     */
    public static final void startWave() {
        currentColumn++;
        crashSoundState = -1;
        int[] order = sortIndicesByScore();
        int[] positions = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            positions[order[i]] = i;
        }
        for (int i = 0; i < enemyCount; i++) {
            enemyDead[i] = false;
            enemyCharging[i] = false;
            enemyFired[i] = false;
            enemyState[i] = 0;
            enemyX[i] = trackLength + 200000
                        + (positions[i] * 200000);
            enemySpeed[i] = 0;
            deltaRanks[i] = 0;
            enemyMaxHp[i] = enemyHp[i];
        }
        nextFinishPosition = 1;
        raceFinished = false;
    }

    /**
     * Advances every racer one fixed step of delta. States: 0 waiting, 1 running, 2 braking, 3
     * stopped, 4 crashed, 5 jumping. Returns true only when everyone has stopped and the player
     * fires with no dialog showing.
     */
    public static final boolean updateEnemies(int delta) {
        boolean result = true;
        int stopped = 0;
        for (int i = 0; i < enemyCount; i++) {
            enemyPrevX[i] = enemyX[i];
            switch (enemyState[i]) {
            case 0:
                if (enemyHp[i] <= 0) {
                    enemyState[i] = 3;
                    result = false;
                    break;
                }
                // A racer that fires during the countdown has a false start: it is stopped and out
                // of the race.
                if (enemyFired[i] && phase >= 5) {
                    enemyState[i] = 1;
                    if (i == 0) {
                        playerStarted = true;
                    }
                    enemyFired[i] = false;
                    if (isPhase(5)) {
                        enemyState[i] = 3;
                        enemyDead[i] = true;
                        if (i == 0) {
                            dialogOpen = false;
                            startDialog(1,
                                        getCyclicString(8));
                        }
                    } else if (isPhase(6)
                               && getPhaseElapsed() < chargeLimit) {
                        if (currentIndex != 1) {
                            enemyCharging[i] = true;
                            enemySpeed[i] = (cameraTarget
                                             * maxSpeeds[enemyType[i]]) / 100;
                        }
                    }
                }
                result = false;
                break;
            case 1: {
                boolean onObstacle = false;
                // Position falls by speed, and speed rises by the type's acceleration scaled by
                // weight, condition and ground, up to the type's top speed.
                enemyX[i] -= fixedMultiply(enemySpeed[i], delta);
                int type = enemyType[i];
                int accel = fixedMultiply(accelRates[type], weightFactors[type]);
                accel = fixedMultiply(accel, conditionFactors[conditionIndex]);
                accel = fixedMultiply(accel, surfaceFactors[levelType]);
                enemySpeed[i] += fixedMultiply(accel, delta);
                if (enemySpeed[i] > maxSpeeds[type]) {
                    enemySpeed[i] = maxSpeeds[type];
                }
                if (currentIndex == 2) {
                    for (int j = 0; j < checkpoints.length;
                         j++) {
                        // Crossing a checkpoint zone cuts speed to 213000. A hit above 400000
                        // plays a sound and vibrates when it is the player.
                        if (enemyX[i] < checkpoints[j]
                                + laneWidth
                                && enemyPrevX[i] > checkpoints[j]
                                - laneWidth) {
                            if (enemySpeed[i] > 400000) {
                                if (i == 0 && crashSoundState == -1) {
                                    requestPlay(8, 1);
                                }
                                if (i == 0) {
                                    vibrate(90);
                                }
                            }
                            enemySpeed[i] = 213000;
                            onObstacle = true;
                        }
                    }
                }
                if (enemyFired[i]) {
                    if (currentIndex == 2) {
                        // checkpoints[0] is nearest the finish. Firing past it brakes, and firing
                        // before it jumps, unless the racer is on a checkpoint.
                        if (enemyX[i]
                            < checkpoints[0]
                            - (5 * laneWidth)) {
                            if (i == 0 && crashSoundState == -1) {
                                requestPlay(6, 1);
                            }
                            enemyState[i] = 2;
                        } else {
                            if (!onObstacle) {
                                if (i == 0
                                    && crashSoundState == -1) {
                                    requestPlay(7, 1);
                                }
                                enemyState[i] = 5;
                                enemyAccel[i] = 655360;
                                enemySpeed[i] = (enemySpeed[i] * 9) / 10;
                            }
                        }
                    } else {
                        enemyState[i] = 2;
                        if (i == 0 && crashSoundState == -1) {
                            requestPlay(6, 1);
                        }
                    }
                    enemyFired[i] = false;
                }
                result = false;
                break;
            }
            case 2: {
                enemyX[i] -= fixedMultiply(enemySpeed[i], delta);
                int type = enemyType[i];
                int drag = fixedMultiply(dragRates[type],
                                         enemySpeed[i]);
                if (drag > maxDrag[type]) {
                    drag = maxDrag[type];
                }
                if (drag < minDrag[type]) {
                    drag = minDrag[type];
                }
                int decel = fixedMultiply(drag, weightFactors[type]);
                decel = fixedMultiply(decel, conditionFactors[conditionIndex]);
                decel = fixedMultiply(decel, surfaceFactors[levelType]);
                decel = fixedMultiply(decel, 190000);
                enemySpeed[i] -= fixedMultiply(decel, delta);
                // In styles 0 and 2, speed does not drop below 213000 before the racer has a
                // place, so every racer reaches the finish.
                if (currentIndex != 1) {
                    if (enemySpeed[i] <= 213000 && deltaRanks[i]
                            <= 0) {
                        enemySpeed[i] = 213000;
                    }
                }
                if (enemySpeed[i] <= 21300) {
                    enemySpeed[i] = 0;
                    enemyState[i] = 3;
                }
                // Firing while braking before the finish starts running again in styles 0 and 2.
                if (enemyFired[i]) {
                    if (currentIndex != 1) {
                        if (enemyState[i] == 2) {
                            if (enemyX[i] > 0) {
                                enemyState[i] = 1;
                            }
                        }
                    }
                }
                result = false;
                break;
            }
            case 3:
                stopped++;
                if (deltaRanks[i] == 0) {
                    // A racer that stopped short of the finish gets 100 plus its distance, so it
                    // ranks after every placed racer, and the nearer one first.
                    deltaRanks[i] = 100 + enemyX[i];
                }
                break;
            case 4:
                if (enemyTimer[i] > 0) {
                    enemyTimer[i]--;
                }
                stopped++;
                // The player's crash holds until the energy panel has finished draining, which
                // clears playerCrashed.
                if (i == 0) {
                    if (enemyTimer[i] <= 0 && !playerCrashed) {
                        enemyState[i] = 3;
                    }
                    if (enemyHp[0] == 0) {
                        deltaRanks[i] = -1;
                    }
                } else {
                    if (enemyTimer[i] <= 0) {
                        enemyState[i] = 3;
                    }
                }
                result = false;
                break;
            case 5:
                // Jump: velocity falls by a vertical speed that gravity keeps reducing. The jump
                // ends when velocity comes back above 0.
                enemyX[i] -= fixedMultiply(enemySpeed[i], delta);
                enemyVelocity[i] -= fixedMultiply(enemyAccel[i],
                                delta);
                enemyAccel[i] -= fixedMultiply(3758096, delta);
                if (enemyVelocity[i] > 0) {
                    enemyVelocity[i] = 0;
                    enemyState[i] = 1;
                }
                if (enemyFired[i]) {
                    enemyFired[i] = false;
                }
                result = false;
                break;
            default:
                break;
            }
            // The first racer to reach 0 or below is given the next place number.
            if (enemyX[i] <= 0 && deltaRanks[i] == 0) {
                deltaRanks[i] = nextFinishPosition;
                nextFinishPosition++;
            }
            // A crash at the barrier does damage. Above 213000, damage is speed times damageFactor
            // with a 60-frame stun. Slower hits do a quarter with 30 frames. Health under 1.0 goes
            // to 0 and marks the racer out.
            if (enemyX[i] < barrierX) {
                if (i == 0) {
                    requestPlay(3, 1);
                    crashSoundState = 1;
                    vibrate(110);
                    // This runs before the damage below, so energy holds the HP from before
                    // this hit.
                    resetPlayerState();
                    animating = true;
                    playerCrashed = true;
                }
                enemyX[i] = barrierX;
                if (enemySpeed[i] > 213000) {
                    if (enemyHp[i] >= 65536) {
                        enemyHp[i] -= fixedMultiply(enemySpeed[i],
                                                    damageFactor);
                    } else {
                        enemyHp[i] = 0;
                        deltaRanks[i] = -1;
                    }
                    enemyTimer[i] = 60;
                } else {
                    if (enemyHp[i] >= 65536) {
                        enemyHp[i] -= fixedMultiply(enemySpeed[i],
                                                    damageFactor / 4);
                    } else {
                        enemyHp[i] = 0;
                        deltaRanks[i] = -1;
                    }
                    enemyTimer[i] = 30;
                }
                if (enemyHp[i] <= 0) {
                    enemyHp[i] = 0;
                    deltaRanks[i] = -1;
                }
                // In style 1 any crash puts the racer out of the ranking.
                if (currentIndex == 1) {
                    deltaRanks[i] = -1;
                }
                enemyState[i] = 4;
                enemySpeed[i] = 0;
            }
        }
        // When all racers have stopped, the places are settled once. The player's win plays a
        // sound, and a one-in-eight chance starts a comment dialog.
        if (stopped == enemyCount && !playerCrashed && !raceFinished) {
            if (deltaRanks[0] == 1) {
                if (crashSoundState == -1) {
                    requestPlay(5, 1);
                }
            }
            raceFinished = true;
            boolean showComment;
            showComment = !isDialogActive()
                          && (nextRandom24() & 7) == 7;
            if (showComment) {
                if (deltaRanks[0] == 1) {
                    dialogOpen = false;
                    startDialog(1,
                                getCyclicString(15));
                } else if (deltaRanks[0] >= 4) {
                    dialogOpen = false;
                    startDialog(1,
                                getCyclicString(16));
                }
            }
            if (!isDialogActive()) {
                if (!isPhase(8)) {
                    setPhase(8);
                }
            }
            for (int j = 0; j < enemyCount; j++) {
                if (deltaRanks[j] == 0) {
                    deltaRanks[j] = 100 + enemyX[j];
                }
            }
            // turn finish values into consecutive ranks, lowest value first
            boolean[] ranked = new boolean[enemyCount];
            // Turns the stored values into places 1, 2, 3 in order of value, skipping -1. For
            // example, {2, -1, 1, 5100} becomes {2, -1, 1, 3}.
            for (int rank = 0; rank < enemyCount; rank++) {
                int lowest = trackLength;
                int best = -1;
                for (int j = 0; j < enemyCount; j++) {
                    if (!ranked[j]) {
                        if (deltaRanks[j] > 0
                                && deltaRanks[j] < lowest) {
                            lowest = deltaRanks[j];
                            best = j;
                        }
                    }
                }
                if (best != -1) {
                    deltaRanks[best] = rank + 1;
                    ranked[best] = true;
                }
            }
        }
        // While the player's crash sound plays, the player's other race sounds are held back. The
        // state resets once slot 3 is quiet.
        if (crashSoundState > -1) {
            boolean done = false;
            if (crashSoundState == 1) {
                if (!isSlotPlaying(3, -1)) {
                    done = true;
                }
            }
            if (done) {
                crashSoundState = -1;
            }
        }
        if (stopped == enemyCount && !playerCrashed) {
            if (enemyFired[0] && !isDialogActive()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    /**
     * Reads the per-type tables once and turns each stored level n into base + n * step. For
     * example, a top speed level of 2 becomes 1638400. Several tables share arrays with the
     * character stat arrays.
     */
    public static final void loadGameData() {
        if (dataLoaded) {
            return;
        }
        faceNames = loadStrings(25, -1);
        sheepStyles = characterFlags = readEntry((short) 27637);
        fitnessLevels = accelRates = readIntArray((short) 27548);
        hungerLevels = maxSpeeds = readIntArray((short) -27531);
        maxHealth = energyLevels = readIntArray((short) 566);
        happinessLevels = dragRates = readIntArray((short) 5587);
        bonusLevels = maxDrag = readIntArray((short) -22134);
        extraLevels = minDrag = readIntArray((short) 626);
        weightFactors = readIntArray((short) -4320);
        for (int i = 0; i < accelRates.length; i++) {
            accelRates[i] = 557056 + accelRates[i] * 229376;
        }
        for (int i = 0; i < maxSpeeds.length; i++) {
            maxSpeeds[i] = 1310720 + maxSpeeds[i] * 163840;
        }
        for (int i = 0; i < dragRates.length; i++) {
            dragRates[i] = 38000 + (dragRates[i] * 7000);
        }
        for (int i = 0; i < maxDrag.length; i++) {
            maxDrag[i] = 1310720 + maxDrag[i] * 114688;
        }
        for (int i = 0; i < minDrag.length; i++) {
            minDrag[i] = 393216 + minDrag[i] * 131072;
        }
        for (int i = 0; i < energyLevels.length; i++) {
            energyLevels[i] = 64421888 + energyLevels[i] * 492 * 65536;
        }
        for (int i = 0; i < weightFactors.length; i++) {
            weightFactors[i] = 60000 + weightFactors[i] * 1000;
        }
        dataLoaded = true;
    }

    /**
     * Resets the first six types to fixed levels. These arrays are also the character stat arrays,
     * so purchased upgrades are lost.
     */
    public static final void initLaneTables() {
        int[] accel = new int[]{ 0, 1, 0, 1, 0, 1 };
        for (int i = 0; i < 6; i++) {
            accelRates[i] = 557056 + accel[i] * 229376;
        }
        int[] speed = new int[]{ 1, 1, 0, 0, 1, 0 };
        for (int i = 0; i < 6; i++) {
            maxSpeeds[i] = 1310720 + speed[i] * 163840;
        }
        int[] energy = new int[]{ 0, 0, 1, 1, 1, 0 };
        for (int i = 0; i < 6; i++) {
            energyLevels[i] = 64421888 + energy[i] * 492 * 65536;
        }
        int[] drag = new int[]{ 1, 0, 1, 0, 0, 1 };
        for (int i = 0; i < 6; i++) {
            dragRates[i] = 38000 + (drag[i] * 7000);
            maxDrag[i] = 1310720 + drag[i] * 114688;
            minDrag[i] = 393216 + drag[i] * 131072;
        }
    }

    /**
     * Maps a track position to pixels from the start: trackLength gives 0 and 0 gives
     * trackPixelLength. Shifting by 4 first keeps the product inside an int. For example, half the
     * length of a 476-pixel track gives 238.
     */
    public static final int laneToScreenX(int x) {
        return ((trackLength - x) >> 4) * trackPixelLength / (trackLength >> 4);
    }

    /**
     * Loads the dust frames and frees all 16 effect slots.
     */
    public static final void resetEffects() {
        loadDustFrames();
        for (int i = 0; i < 16; i++) {
            timeStamps[i] = -1;
            effectX[i] = 0;
            effectY[i] = 0;
        }
    }

    public static final void loadDustFrames() {
        if (dustFrames[0] == null) {
            String[] names = new String[]{"dust_00", "dust_01", "dust_02"};
            for (int i = 0; i < 3; i++) {
                dustFrames[i] = loadImageByName(names[i] + ".pim",
                                                names[i] + ".ppl");
            }
        }
    }

    public static final void unloadDustFrames() {
        for (int i = 0; i < 3; i++) {
            dustFrames[i] = null;
        }
    }

    /**
     * At most 4 live effects per kind out of 16 slots in all. A new effect that finds no room is
     * dropped.
     */
    public static final void spawnEffect(int kind, int x, int y) {
        int active = 0;
        for (int i = 0; i < 16; i++) {
            if (timeStamps[i] == -1) continue;
            if (effectKind[i] == kind) active++;
        }
        if (active >= 4) return;
        for (int i = 0; i < 16; i++) {
            if (timeStamps[i] == -1) {
                timeStamps[i] = updateTime;
                effectX[i] = x;
                effectY[i] = y;
                effectKind[i] = kind;
                return;
            }
        }
    }

    /**
     * Each effect shows three frames of 100 ms game time, drifting 2 pixels up and left per frame
     * unless demo is set.
     */
    public static final void drawEffects(int offsetX, int offsetY) {
        for (int i = 0; i < 16; i++) {
            if (timeStamps[i] == -1) continue;
            int frameIndex = (int) (updateTime - timeStamps[i]) / 100;
            if (frameIndex >= 3) {
                timeStamps[i] = -1;
            } else {
                drawImage(dustFrames[frameIndex],
                          effectX[i] + dustOffsetX[frameIndex] - offsetX,
                          effectY[i] + dustOffsetY[frameIndex] - offsetY, 0);
                if (!demo) {
                    effectY[i] -= 2;
                    effectX[i] -= 2;
                    if (effectX[i] - offsetX < -10) {
                        timeStamps[i] = -1;
                    }
                }
            }
        }
    }

    public static final void loadFaceImages() {
        if (faceImage0 == null) {
            faceImage0 = loadImageById((short) -28377, (short) 23796);
        }
        if (faceImage1 == null) {
            faceImage1 = loadImageById((short) -2489, (short) 15252);
        }
        if (barImage == null) {
            barImage = loadImageById((short) -6075, (short) 9622);
        }
        if (faceImage3 == null) {
            faceImage3 = loadImageById((short) 11594, (short) -8039);
        }
        // The face is chosen by countJ, which must be 0 to 5. The face and its offsets
        // load only while cachedImage is null, so a character change needs unloadFaceImages first.
        if (cachedImage == null) {
            cachedImage = loadImageByName("face" + countJ + ".pim",
                                          "face" + countJ + ".ppl");

            int[] offsetsX = {0, 0, 0, 0, -1, 0};
            int[] offsetsY = {0, 0, 0, 1, 2, 1};
            faceOffsetX = offsetsX[countJ];
            faceOffsetY = offsetsY[countJ];
        }
    }

    public static final void unloadFaceImages() {
        faceImage0 = null;
        faceImage1 = null;
        barImage = null;
        faceImage3 = null;
        cachedImage = null;
    }

    /**
     * energy keeps the health from before a crash, so drawEnergyPanel can drain the bar down to
     * the new value.
     */
    public static final void resetPlayerState() {
        panelY = 128;
        animating = false;
        energy = enemyHp[0];
    }
    public static int keysPressed = 0;
    public static int cellWidth = 32;
    public static int countA = 10;
    public static int raceCounter;
    public static int raceTimer;
    public static int menuCounter;
    public static Image leagueFrame;
    public static Image leagueBanner;
    public static Image[] leagueImages;
    public static Image[] sheepBodies;
    public static Image[][] gameSprites;
    public static Image[] sheepStars;
    public static int[][] bodyIndex;
    public static int[][] groups2;
    public static int[][] headOffsetX;
    public static int[][] headOffsetY;
    public static int[] bodyOffsetX;
    public static int[] bodyOffsetY;
    public static boolean pausePending;
    public static int spinnerAngle;
    public static int[] sinTable;

    public static int[] cosTable;

    // Slides the panel towards y = 92, drains the energy and draws the energy bar.
    public static final void drawEnergyPanel() {
        if (!animating) {
            return;
        }
        int unusedA = 0;
        int unusedB = 0;
        int step;
        // The panel eases toward y 92 a tenth of the gap at a time, and at least one pixel.
        if ((step = (92 - panelY) / 10) == 0 && 92 > panelY) {
            panelY++;
        } else if (step == 0 && 92 < panelY) {
            panelY--;
        } else {
            panelY += step;
        }
        int y = panelY;
        if (energy > enemyHp[0] && y == 92) {
            int drain;
            // Once in place, energy drains a tenth of the gap per frame and snaps to the target
            // when that step falls below 1.0.
            if ((drain = (energy - enemyHp[0]) / 10) < 65536) {
                energy = enemyHp[0];
            } else {
                energy -= drain;
            }
            if (energy < 0) {
                energy = 0;
            }
            if (energy == enemyHp[0]) {
                playerCrashed = false;
            }
        }
        // When energy reaches 0 without a crash in progress, a dialog from group 9 appears once.
        if (energy == 0 && !playerCrashed && !endMessageShown) {
            dialogOpen = false;
            startDialog(1, getCyclicString(9));
            endMessageShown = true;
        }
        int unusedC = 0;
        int top = y + 5;
        // The bar is 33 pixels wide. For example, half the type's full energy fills 16.
        int fill = energy / (energyLevels[enemyType[0]] / 33);
        drawImage(faceImage0, 0, y, 0);
        drawImage(faceImage3, 61, top + 13, 0);
        setClip(61, top + 13 + 2, 33, 6);
        drawImage(barImage, 61, top + 13 + 2, 0);
        drawImage(faceImage1, 61 - (33 - fill), top + 13 + 2, 0);
        setClip(0, 0, 128, 128);
        drawImage(cachedImage, faceOffsetX + 61 - 24 + 2, faceOffsetY + top, 0);
        setColor(16777215);
        drawText(64, top, faceNames[enemyType[0]], 0);
    }

    /**
     * Images load only when not already held. The banner depends on menuCount; any value outside
     * 1 to 5 leaves it null.
     */
    public static final void loadLeagueImages() {
        if (leagueFrame == null) {
            leagueFrame = loadImageById((short) 23444, (short) -27065);
        }
        if (leagueBanner == null) {
            if (menuCount == 1) {
                leagueBanner = loadImageById((short) 26863, (short) -23236);
            }
            if (menuCount == 2) {
                leagueBanner = loadImageById((short) -2309, (short) 15144);
            }
            if (menuCount == 3) {
                leagueBanner = loadImageById((short) -19427, (short) 31182);
            }
            if (menuCount == 4) {
                leagueBanner = loadImageById((short) 25890, (short) -22287);
            }
            if (menuCount == 5) {
                leagueBanner = loadImageById((short) 10048, (short) -5485);
            }
        }
        if (leagueImages == null) {
            leagueImages = new Image[10];
            for (int index = 0; index < 10; index++) {
                leagueImages[index] = loadImageByName(
                        new StringBuffer().append("league").append(index + 1).append(".pim").toString(),
                        new StringBuffer().append("league").append(index + 1).append(".ppl").toString());
            }
        }
    }

    public static final void unloadLeagueImages() {
        leagueFrame = null;
        leagueBanner = null;
        leagueImages = null;
    }

    /**
     * Draws only when the 82-pixel card overlaps the screen, and loads the league images on first
     * use.
     */
    public static final void drawLeagueCard(int league, int x, int y) {
        if (x >= -82 && x <= 128) {
            loadLeagueImages();
            int width = leagueBanner.getWidth();
            drawImage(leagueFrame, x, y, 0);
            drawImage(leagueBanner, x + (82 - width) / 2, y + 12, 0);
            drawImage(leagueImages[league], x + (82 - width) / 2 + width - leagueImages[league].getWidth(),
                    y + 12 + 16, 0);
            if (league >= 0) {
                new StringBuffer().append(getString(65567)).append(" ").append(league + 1).toString();
                String statLine = new StringBuffer().append(getString(65584)).append(": ").append(raceCounts[league])
                        .toString();
                drawText(x + (82 - measureText(statLine, 0)) / 2, y + 90 - 39, statLine, 0);
                String moneyLine = new StringBuffer().append(getString(65585)).append(": $ ")
                        .append(levelPoints[league]).toString();
                drawText(x + (82 - measureText(moneyLine, 0)) / 2, y + 90 - 26, moneyLine, 0);
            }
            return;
        }
    }

    /**
     * Loads the 17 body frames, two sets of 21 head frames and the star frames once. A missing
     * body frame reuses another frame and its offsets, as set in fallback.
     */
    public static final void loadSheepImages() {
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        if (sheepBodies == null) {
            sheepBodies = new Image[17];
            // body frames that have no image of their own reuse these
            int[] fallback = {0, 1, 2, 3, 3, 6, 6, 7, 7, 9, 9, 0, 0, 14, 14, 14, 16};
            for (int index = 0; index < 17; index++) {
                sheepBodies[index] = loadImageByName(
                        new StringBuffer().append("sheepbody").append(index).append(".pim").toString(),
                        new StringBuffer().append("sheepbody").append(index).append(".ppl").toString());
            }
            for (int index = 0; index < 17; index++) {
                if (sheepBodies[index] == null) {
                    sheepBodies[index] = sheepBodies[fallback[index]];
                    bodyOffsetX[index] = bodyOffsetX[fallback[index]];
                    bodyOffsetY[index] = bodyOffsetY[fallback[index]];
                }
            }
        }
        if (gameSprites == null) {
            gameSprites = new Image[2][];
            for (int head = 0; head < 2; head++) {
                gameSprites[head] = new Image[21];
                for (int index = 0; index < 21; index++) {
                    String prefix = new StringBuffer().append("sheephead").append(head).append("-").toString();
                    // Head numbers below 10 get a leading zero. For example, index 8 gives
                    // "sheephead0-09" and index 9 gives "sheephead0-10".
                    if (index < 9) {
                        prefix = new StringBuffer().append(prefix).append("0").toString();
                    }
                    gameSprites[head][index] = loadImageByName(
                            new StringBuffer().append(prefix).append(index + 1).append(".pim").toString(),
                            new StringBuffer().append(prefix).append(index + 1).append(".ppl").toString());
                }
            }
        }
        if (sheepStars == null) {
            sheepStars = loadImages(new String[]{"sheepstars01", "sheepstars02", "sheepstars03"});
        }
    }

    public static final void unloadSheepImages() {
        sheepBodies = null;
        gameSprites = null;
        sheepStars = null;
    }

    /**
     * Draws the body frame for the group and pose, then the head 19 pixels right and 2 down. Group
     * 6 adds the star frames.
     */
    public static final void drawSheep(int group, int pose, int head, int x, int y) {
        int body = bodyIndex[group][pose];
        int headFrame = groups2[group][pose];
        drawImage(sheepBodies[body], x + bodyOffsetX[body], y + bodyOffsetY[body], 0);
        drawImage(gameSprites[head][headFrame], x + 19 + headOffsetX[head][headFrame],
                y + 2 + headOffsetY[head][headFrame], 0);
        if (group == 6) {
            drawImage(sheepStars[pose % sheepStars.length], x + 19, y + 2, 0);
        }
    }

    /**
     * Startup order matters: the archive, fonts and sound slots come first, then the stat tables,
     * and only after those the save that writes into them. Sound starts off.
     */
    public static final void startUp() {
        resetTimer(0L);
        setColor(16777215);
        fillRect(0, 0, 128, 128);
        reset();
        loadResources();
        loadGameData();
        loadLeagueData();
        // With no save, a new game is set up.
        if (!loadState()) {
            resetGame();
        }
        Image splash = loadImageById((short) 5181, (short) -9746);
        drawImage(splash, 16, 31, 0);
        reset();
        sleepMillis(2500L);
        soundOn = false;
        loadFrames((short) 4123);
        // From here on every seek draws a spinner step, while slots 0 to 2 have their Players
        // loaded ahead.
        inGame = true;
        resetChannel(0);
        resetChannel(1);
        resetChannel(2);
    }

    /**
     * Every sound is registered with type 1, so loadSound only records the name and type.
     * processSlots loads the Player when the sound is first played.
     */
    public static final void loadResources() {
        setRandomSeed((int) now());
        loadHeader();
        selectTextEntry((short) 133);
        initFonts(2);
        loadFont(0, (short) 5182, (short) -9747, (short) 25732, (byte) 5, (short) 10840, -1, 2);
        loadFont(1, (short) -6024, (short) 9643, (short) -26430, (byte) 3, (short) -10722, 1, -1);
        initSlots(10);
        loadSound(1, "go", 1, 144);
        loadSound(2, "result", 1, 208);
        loadSound(3, "crash", 1, 237);
        loadSound(0, "theme", 1, 1633);
        loadSound(4, "upgrade", 1, 201);
        loadSound(5, "winner", 1, 200);
        loadSound(6, "brake", 1, 216);
        loadSound(7, "jump", 1, 184);
        loadSound(8, "hit_hurdle", 1, 237);
        loadSound(9, "reporter_speak", 1, 227);
        initSlots();
        setSlotImage(2, loadImageById((short) -6926, (short) 10529));
        setSlotImage(1, loadImageById((short) 12759, (short) -1020));
        setSlotImage(0, loadImageById((short) -28153, (short) 24532));
    }

    /**
     * The pause picture is drawn once, on the next rebuildBackground call.
     */
    public static final void requestReset() {
        pausePending = true;
    }

    // Draws the dimmed pause screen with its pause symbol once per request.
    public static final void rebuildBackground() {
        if (pausePending) {
            clearKeys();
            pausePending = false;
            setRgbColor(0, 0, 0);
            for (int y = 0; y < 128; y++) {
                // Dims the screen by darkening every other pixel in a checkerboard.
                for (int x = y & 1; x < 128; x += 2) {
                    drawLine(x, y, x, y);
                }
            }
            fillRect(0, 109, 128, 128);
            fillRect(45, 45, 38, 38);
            setRgbColor(255, 255, 255);
            drawRect(45, 45, 38, 38);
            fillArc(49, 49, 30, 30, 0, 360);
            setRgbColor(0, 0, 0);
            fillArc(52, 52, 24, 24, 0, 360);
            setRgbColor(255, 255, 255);
            fillRect(57, 55, 4, 18);
            fillRect(66, 55, 4, 18);
            setRgbColor(0, 0, 0);
            pickSlot(2, -1);
        }
    }

    /**
     * Eight ellipses placed 45 degrees apart around a flattened circle, with the nearer ones
     * larger. Each call turns them 7 degrees and shows the frame at once.
     */
    public static final void drawSpinner() {
        int t = spinnerAngle;
        enabled = false;
        setColor(16777215);
        setClip(0, 0, 128, 128);
        fillRect(0, 0, 128, 128);
        // The screen is wiped, so the training screen draws its whole background again.
        cursorMoved = true;
        setColor(2851265);
        for (int i = 0; i < 8; i++) {
            if (t >= 360) {
                t -= 360;
            }
            int cx = 25 + boardSize * cosTable[t] / 1000;
            int w = 128 * sinTable[t] / 2000;
            int cy = 96 - w / 5;
            int rw = 16 - w / 15;
            int rh = 3 - w / 34;
            fillArc(cx - rw, cy - rh, rw * 2, rh * 2, 0, 360);
            t += 45;
        }
        spinnerAngle += 7;
        if (spinnerAngle >= 360) {
            spinnerAngle -= 360;
        }
        reset();
    }
    public static int tempB = 0;
    public static int tempC = 0;
    public static int tempD = 0;
    public static byte[] data;
    private static int[][][] styleTable;
    private static int[][][] boxTable;
    private static byte[][] categoryTable;
    private static byte[][] contentTable;
    private static boolean[] transitionFlags;
    public static short[][] cellX2;
    public static boolean flagG;
    public static boolean flagJ = false;
    public static int mapHeight = 64;

    public static boolean flagK = false;
	
	public static boolean flagL;
	
	public static String[] statusTexts;
	
	public static boolean paused2;
	public static int countW;
	public static int countB = 0;
	public static int bonusPoints = 0;
	public static boolean flagP;
	public static Image imageI = null;
	public static int[] markerX = {33, 9, 55, -15};
	public static int[] markerY = {12, 18, 23, 36};
	public static int countE = 0;
    public static boolean flagS = false;

    public static Image imageJ;
    public static int[] buffer30 = new int[30];
    public static int countG;
    public static int countH = 0;
    private static boolean introDone = true;
    private static int pageLength;
    public static int groundKind;
    public static int[][] groundMap;
	public static int countAc;
	public static int countAi;
	public static int sheepCount;
	public static int countAC;
	
	public static boolean sheepChanged;

    /**
     * Shows the league result for the place in countB. Its sound plays once per result, while
     * flagP is clear.
     */
    public static final void drawStatusPanel() {
        loadSheepImages();

        if (countB == 3) {
            drawGroundTiles(0, 0, 1);
        } else {
            drawGroundTiles(0, 0, 0);
        }

        if (!flagP) {
            flagP = true;

            switch (countB) {
                case 0:
                    requestPlay(5, 1);
                    break;
                case 1:
                case 2:
                    requestPlay(2, 1);
                    break;
                case 3:
                    requestPlay(3, 1);
                    break;
                default:
                    break;
            }
        }

        if (imageI == null) {
            imageI = loadImageById((short) -20930, (short) 25581);
        }

        // The place chooses both the character's pose and its position in the picture.
        int unitX = 0;
        int unitY = 0;

        drawImage(imageI, 32, 46, 0);
        if (bonusPoints > 0)
            drawText(-1000, 87, new StringBuffer().append(getString(65577)).append(" $ ").append(bonusPoints).toString(), 0);
        else
            drawText(-1000, 87, getString(65578), 0);

        int spriteId = 1;
        int spriteFrame = (int) (getElapsedTime() / 500L % 1L);

        if (countB == 0)
        {
            spriteId = 7;
            spriteFrame = (int) (getElapsedTime() / 200L % 4L);
        }
        if (countB == 3)
        {
            drawSparkles();
            spriteId = 0;
            spriteFrame = (int) (getElapsedTime() / 100L % 3L);
        }
        int spriteFlags = (characterFlags[countJ] == 0 ? 0 : 1);

        unitX = 32 + markerX[countB] - 17;
        unitY = 46 + markerY[countB] - 35;

        drawSheep(spriteId, spriteFrame, spriteFlags, unitX, unitY);

        if (countB == 0)
        {
            updateSnow();
        }

        isDialogDone();
        
        updateAll();
    }
    
    /**
     * Eases the box toward y 64 - (16 + 17) = 31 and shows the race number, the race count and the
     * style line.
     */
    public static final void drawScoreboard() {
    	int v = 0;
    	int p = (mapHeight - ((cellWidth >> 1) + barHeight));
    	v = (p - offsetD)/10;
    	if (v == 0 && p > offsetD) {
    		offsetD++;
    	}
    	else if (v == 0 && p < offsetD) {
    		offsetD--;
    	}
    	else {
    		offsetD += v;
    	}
    	int yy = offsetD;
    	drawMenuFrame(-1000, yy, 2);
    	int yy2 = yy + 9;
    	drawText(-1000, yy2,
    			new StringBuffer().append(getString(65583)).append(" ").append(currentColumn).append(" ")
    			.append(getString(65582)).append(" ").append(raceCount).toString(), 0);
    	drawText(-1000, yy2+10, statusTexts[currentIndex], 0);
    }

    /**
     * The league map: cards are 82 + countAC pixels apart, and the view eases a third of the gap
     * toward the current row's card. For example, row 9 sits at 0.
     */
    public static final void drawMapScene() {
        int n;
        boolean scrollingLeft = true;
        boolean scrollingRight = true;

        countAc = 0;

    	int p = (9 - currentRow) * (82 + countAC);
    	int v = (p - countE)/3;
    	if (v == 0) {
    		if (countE > p) {
    			countE--;
    		}
    		if (countE < p) {
    			countE++;
    		}
    	}
    	else {
    		countE += v;
    	}

        setClip(0, 0, 128, 128);
        drawTiledBackground(countE,	0);
        setColor(0xffffff);
        n = 128 - barHeight - 10 - 10;
        int startX = 23 - countE;
        int y = 0;
        for (int i = 9; i >= 0; i--) {
        	int x = startX + (9 - i) * (82 + countAC);
            y = (n - 90) >> 1;
            drawLeagueCard(i, x, y);
        }

        bottomY = y + 36;

        // The label and arrows appear only once the view has stopped on the card.
        if (countE == p) {
			// sheepChanged is set when countJ moves. It is cleared here with a single getElapsedTime
			// call once the view has stopped.
			if (sheepChanged) {
				getElapsedTime();
				sheepChanged = false;
			}
            drawMenu(-1000, n);
            drawText(-1000, n + 5, getString(65580), 0);

            if (countE <= 23) {
                scrollingLeft = false;
            } else if (countE > 23 + 8 * (82 + countAC)) {
                scrollingRight = false;
            }
            drawArrows(scrollingLeft, scrollingRight);
        }

        drawCoinBar();

        updateDialog();
        updateAll();
    }

    /**
     * The place is the number of rivals with more points than the player. Places 0 to 2 earn that
     * row's prize.
     */
    public static final int computeRank() {
    	int rank = 0;
    	for (int i = 1; i < enemyCount; i++) {
    		if (enemyHits[i] > enemyHits[0]) {
    			rank++;
    		}
    	}
    	
    	countB = rank;
    	
    	if (rank < 3) {
    		bonusPoints = bonusTable[currentRow][rank];
    		bonusPoints2 += bonusPoints;
    	}
    	else {
    		bonusPoints = 0;
    	}
    	
    	return rank;
    }
    
    /**
     * Selection sort by points, highest first, with ties going to the lower index. For example,
     * points {3, 5, 3, 1} give {1, 0, 2, 3}.
     */
    public static final int[] sortIndicesByScore() {
    	int [] order = new int[enemyCount];
    	boolean[] taken = new boolean[enemyCount];
    	
    	for (int o = 0; o < enemyCount; o++) {
    		int hiScore = -1;
        	for (int i = 0; i < enemyCount; i++) {
        		if (taken[i])
        			continue;
        		if (enemyHits[i] > hiScore) {
        			order[o] = i;
        			hiScore = enemyHits[i];
        		}
        	}
        	
        	taken[order[o]] = true;
    	}
    	
    	return order;
    }
    
    public static final void addScoreDeltas() {
    	for (int i = 0; i < enemyCount; i++) {
    		enemyHits[i] += enemyScore[i];
    	}
    }
    
    /**
     * Clears this race's points. It also starts achieved again as all false, so each row's
     * first-race dialog can show again.
     */
    public static final void resetScoreDeltas() {
    	achieved = new boolean[10];
    	for (int i = 0; i < enemyCount; i++) {
    		enemyScore[i] = 0;
    	}
    }
    
    /**
     * Marks each ranked value as -1 as it goes. drawRaceEndScreen keeps a copy because the places
     * are read afterwards.
     */
    public static final void assignDeltaRanks() {
    	resetScoreDeltas();
    	
    	for (int s = 0; s < enemyCount; s++) {
    		// find minimum
    		int min = trackLength;
    		int idx = -1;
    		for (int i = 0; i < enemyCount; i++) {
    			if (deltaRanks[i] == -1)
    				continue;
    			if (deltaRanks[i] < min) {
    				min = deltaRanks[i];
    				idx = i;
    			}
    		}
    		
    		if (idx != -1) {
    			// The smallest value gets enemyCount points, the next enemyCount - 1, and so on, with
    			// ties going to the lower index. For example, with four entries, trackLength above 9
    			// and values {5, 2, 9, 2}, entry 1 gets 4, entry 3 gets 3, entry 0 gets 2 and
    			// entry 2 gets 1.
    			enemyScore[idx] = enemyCount - s;
    			deltaRanks[idx] = -1;
    		}
    	}
    }
    
    public static final void releaseImages() {
        buttonUp = null;
        buttonDown = null;
        imageJ = null;
    }

    /**
     * The screen loop: it enters a screen, draws that screen each frame, and when the selected
     * frame's actions name another screen, runs the leave actions, then the enter actions of the
     * new one. Screen 255 ends the loop.
     */
    public static final void runScreen(int screenId) {

        clearKeys();

        int boxes[] = getFrameBoxes(screenId);

        processActions(screenId, boxes);
        
        screenLoop:
        while (screenId >= 0) {
        	
            setBank(screenId);

            // The pause picture stays up until key 1 is held.
            while (enabled) {
                updateKeys();
                reset();
                throttleFrame();
                endFrame();
                if (isHeld(1)) {
                    enabled = false;
                    introDone = true;
                }
            }

            // The menu music keeps playing on screens 2 and 21 for as long as they show.
            if ((screenId == 2 || screenId == 21) && !isSlotPlaying(0, -1)) {
                requestPlay(0, -1);
                processSlots();
            }

            switch (screenId) {
                case 2:
                    if (!flagB && getFrameIndex() == 0) {
                        setFrameIndex(1);
                    }
                    drawMenuList(screenId);
                    updateAll();
                    break;
                case 7:
                    drawSheepSelect();
                    break;
                case 8:
                case 9:
                case 11:
                case 12:
                case 13:
                    drawMapScene();
                    break;
                case 10: {
                    drawMenuList(screenId);
                    updateDialog();
                    updateAll();
                    break;
                }
                case 14: 
                    drawStandings();
                    break;
                case 15:
                    drawTrainingScreen();
                    break;
                case 16:
                    drawRaceEndScreen();
                    break;
                case 18:
                	drawStatusPanel();
                	break;
                case 19: {
                    if (updateSplash()) {
                        flags |= 1;
                    }
                    break;
                }
                default:
                    drawMenuList(screenId);
                    updateAll();
                    break;
            }

            // Menu keys act only once the title animation is at rest, or on screens 0 and 1.
            if (isTitleIdle() || screenId == 0 || screenId == 1) {
                int nextId = processActions(screenId, getCurrentFrame());
                
    			if (screenId == 8) {
    				if (isPressed(64)) {
    					nextId = 15;
    				}
    			}
    			
    			// When the player has no health left, the results screen leads to the map instead.
    			if (nextId == 14) {
    				if (enemyHp[0] == 0) {
    					nextId = 8;
    				}
    			}

                // An exit from a race goes back to the map or to character select. Inside the
                // pause menu it returns, so the race frame can end first.
                if (flagQ) {
                    if (confirmExit) {
                        return;
                    }

                    flagQ = false;
                    nextId = 8;
                }
                else if (flagS) {
                	 if (confirmExit) {
                         return;
                     }
                     flagS = false;
                     nextId = 7;
                } else if (exitRequested2) {
                    return;
                }
                
                // Staying on the same screen runs neither the leave nor the enter actions.
                if (nextId == screenId)
                    continue;
                
                if (nextId == 3 || nextId == 4) {
                	pickSlot(-1, -1);
                    introDone = true;
                }
                
                processActions(screenId, getFrameAltBoxes(screenId));

                screenId = nextId;

                if (nextId == 255) {
                	break screenLoop;
                }

                clearKeys();

                boxes = getFrameBoxes(screenId);

                processActions(screenId, boxes);
            }
        }
    }

    /**
     * Tiles a 46 by 69 image. The offsets are kept at or below 0 so that negative pans also fill
     * the screen.
     */
    public static final void drawTiledBackground(int xPan, int yPan) {
        int startY;
        int startX;

        if (imageJ == null) {
            imageJ = loadImageById((short) -23105, (short) 26732);
        }

        startY = -(yPan % 69);
        startX = -(xPan % 46);

        if (startY > 0) {
            startY -= 69;
        }
        if (startX > 0) {
            startX -= 46;
        }

        for (int y = startY; y < 128; y += 69) {
            for (int x = startX; x < 128; x += 46) {
                drawImage(imageJ, x, y, 0);
            }
        }
    }

    /**
     * 14-pixel tiles from a random 10 by 10 map that is built again when the ground type changes.
     * Tile 0 has a five-in-eight chance.
     */
    public static final void drawGroundTiles(int xPan, int yPan, int terrainId) {
        int startY;
        int startX;
        int startCol;
        int col;
        int row;
        final int groundTileSize = 14;

        if (groundKind != terrainId || groundTiles == null) {
            if (terrainId == 0) {
                groundTiles = loadImages(new String[]{"grass0", "grass1", "grass2", "grass3"});
            } else if (terrainId == 1) {
                groundTiles = loadImages(new String[]{"rgrass0", "rgrass1", "rgrass2", "rgrass3"});
            } else if (terrainId == 2) {
                groundTiles = loadImages(new String[]{"snow0", "snow1", "snow2", "snow3"});
            }

            groundKind = terrainId;

            groundMap = new int[10][];

            for (int i=0; i < groundMap.length; i++) {
                groundMap[i] = new int[10];
                for (int j=0; j < groundMap[i].length; j++) {
                    groundMap[i][j] = nextRandom24() % (groundTiles.length + 4);
                    if (groundMap[i][j] >= groundTiles.length) {
                        groundMap[i][j] = 0;
                    }
                }
            }
        }

        startY = -(yPan % groundTileSize);
        startX = -(xPan % groundTileSize);

        if (startY > 0) {
            startY -= groundTileSize;
        }
        if (startX > 0) {
            startX -= groundTileSize;
        }

        // Adding 1000 tiles keeps the division from going negative for pans down to -14000 pixels.
        startCol = (xPan+1000*groundTileSize) / groundTileSize % groundMap[0].length;
        if (startCol < 0) {
            startCol += groundMap[0].length;
        }
        col = startCol;
        row = (yPan+100*groundTileSize) / groundTileSize % groundMap.length;
        if (row < 0) {
            row += groundMap.length;
        }

        for (int y = startY; y < 128; y += groundTileSize) {
            for (int x = startX; x < 128; x += groundTileSize) {
                drawImage(groundTiles[groundMap[row][col]], x, y, 0);
                col++;
                if (col >= groundMap[row].length) {
                    col = 0;
                }
            }
            col = startCol;
            row++;
            if (row >= groundMap.length) {
                row = 0;
            }
        }
    }
    
    /**
     * A looping bank is shown as pages of text: buffer30 holds each page's start, countH is the
     * page, and the arrows blink. Otherwise the selected menu item is drawn with up and down
     * arrows.
     */
    public static final void drawMenuList(int screenId) {
        if (buttonUp == null) {
            buttonUp = loadImageById((short) -5151, (short) 9778);
        }
        if (buttonDown == null) {
            buttonDown = loadImageById((short) 10427, (short) -6808);
        }
        if (isBankLooping()) {
            setClip(0, 0, 128, 128);
            if (enabled) {
                enabled = false;
                sleepMillis(2000L);
            }
            if (screenId != 3 && screenId != 4) {
                drawTitleScreen(false);
            } else {
                setRgbColor(44, 76, 112);
                if (introDone) {
                    fillRect(0, 0, 128, 128);
                }
            }
            countG++;
            String text = introDone ? getFrameName(0) : "";
            if (pageLength == 0) {
                pageLength = text.length();
            }
            // countG bit 8 makes the arrows blink, on for 8 frames and off for 8.
            if (countH > 0 && (countG & 8) > 0) {
                fillRect(0, 0, 128, 8);
                drawImage(buttonUp, boardSize - 3, 2, 0);
            } else {
                fillRect(0, 0, 128, 8);
            }
            if (buffer30[countH + 1] < pageLength && (countG & 8) > 0) {
                fillRect(0, 118, 128, 8);
                drawImage(buttonDown, boardSize - 3, 119, 0);
            } else {
                fillRect(0, 118, 128, 8);
            }
            if (introDone) {
                introDone = false;
                setRgbColor(44, 76, 112);
                buffer30[countH + 1] = drawWrappedText(9, 15, 110, 98, text, 0, buffer30[countH], 9999, true);
            }
            if (isHeld(32) && countH > 0) {
                countH--;
                introDone = true;
            } else {
                if (isHeld(64)) {
                    if (buffer30[countH + 1] < pageLength) {
                        countH++;
                        introDone = true;
                    }
                }
            }
            return;
        }

        countH = 0;
        pageLength = 0;
        boolean v;
        if (screenId == 0 || screenId == 1) {
            drawTitleBackground();
            v = true;
        } else {
            v = drawTitleScreen(true);
        }
        if (!v) {
            return;
        }
        int frameIdx = getFrameIndex();
        int frameCount = getFrameCount();
        int n = 0;
        int n2 = 0;
        int fontIdx = 0;

        int startY = 114 - fontHeights[0] / 2;
        // Before a game has started, frame 1 counts as the top of screen 2's menu.
        if (frameIdx > 0 && (screenId != 2 || frameIdx != 1 || flagB)) {
            drawImage(buttonUp, 60, startY - 5 + (fontExtra[0] - 2), 0);
        }
        if (frameIdx < frameCount - 1) {
            drawImage(buttonDown, 60, startY + fontHeights[0] + 2, 0);
        }
        int itemRow = frameIdx;
        String text2 = getFrameName(frameIdx);
        int[] items = getFrameParts(itemRow);
        for (int i = 0; i < items.length; i++) {
            // Items whose red part is 2 append a toggle state: green 0 shows soundOn and green 1
            // shows active.
            if (extractRed(items[i]) == 2) {
                switch (extractGreen(items[i])) {
                    case 0: {
                        text2 = new StringBuffer().append(text2).append("  ").append(formatToggle(soundOn)).toString();
                        break;
                    }
                    case 1:
                        text2 = new StringBuffer().append(text2).append("  ").append(formatToggle(active)).toString();
                        break;
                    default:
                        break;
                }
            }
        }
        drawText(-1000, startY, text2, 0);
    }

    /**
     * An on state ends with ">" and an off state starts with "<", which match the keys that change
     * the value.
     */
    public static final String formatToggle(boolean state) {
        if (state) {
            return new StringBuffer().append(getString(65551)).append(">").toString();
        }
        return new StringBuffer().append("<").append(getString(65552)).toString();
    }

    // Runs each packed action in turn; stops early when an action yields screen 255.
    public static final int processActions(int screenId, int[] actions) {
        int idx = 0;
        if (actions == null) {
            return screenId;
        }

        // Character select ignores its actions while a dialog is showing.
        if (screenId == 7 && isDialogActive())  {   return screenId; }

        while (idx < actions.length
                && screenId != 255) {
            screenId = handleAction(screenId, extractRed(actions[idx]), extractGreen(actions[idx]), mirrorByte(actions[idx]));
            ++idx;
        }
        return screenId;
    }

    /**
     * Action 1 goes to screen param, with a few checks. Action 2 changes a setting by a signed
     * delta. Action 0 runs the command in param. Any other action, or an unknown command, keeps
     * the screen.
     */
    public final static int handleAction(int screenId, int action, int param, int action2Param) {
        if (action == 1) {
            switch (screenId) {
                case 2:
                    // Starting from the main menu before any game has been started leads to
                    // character select.
                    if (param == 10) {
                        flagK = true;
                    }
                    if (param == 10 && !flagB) {
                        return 7;
                    }
                    return param;
                case 8:
                    // A row whose entry fee is more than the money leads to screen 11 instead of
                    // 13.
                    if (param == 13 && levelPoints[currentRow] > bonusPoints2) {
                        return 11;
                    }
                    return param;
                case 14:
                case 16:
                    if (isDialogActive()) {
                        return screenId;
                    }
                    return param;
                default:
                    return param;
            }
        }
        if (action == 2) {
            switch (param) {
                case 0: {
                    // A value of 1 stops all slots and turns soundOn off. A value of -1 turns it
                    // on and starts slot 0. A value of 0 starts slot 0 only while soundOn is on.
                    if (action2Param == 1) {
                        requestStopAll();
                        processSlots();
                        soundOn = false;
                    } else if (action2Param == -1) {
                        soundOn = true;
                        requestPlay(0, -1);
                    } else if (action2Param == 0 && soundOn) {
                        requestPlay(0, -1);
                    }
                    return screenId;
                }
                case 1: {
                    if ((action2Param == 1 && active) || (action2Param == -1 && !active)) {
                        active = !active;
                        saveState();
                    }
                    return screenId;
                }
                case 2:
                    // countJ moves only while it equals shownSheep. The wrap below always runs, which
                    // keeps countJ within 0 to sheepCount - 1.
                    if (countJ == shownSheep) {
                        countJ += action2Param;
                        sheepChanged = true;
                    }
                    if (countJ >= sheepCount) {
                        countJ = 0;
                    }
                    if (countJ < 0) {
                        countJ = sheepCount - 1;
                    }
                    return screenId;
                case 3:
                    currentRow -= action2Param;
                    if (currentRow > 9)
                        currentRow = 9;
                    else if (currentRow < 0)
                        currentRow = 0;
                    return screenId;
                case 4:
                    if (isDialogActive())
                        return screenId;

                    // A delta of 0 triggers buyItem. The cursor stays within 0..3, and shownStat
                    // follows it.
                    if (action2Param == 0) {
                        buyItem();
                    }
                    selectedStat += action2Param;
                    if (selectedStat > 3)
                        selectedStat = 3;
                    else if (selectedStat < 0)
                        selectedStat = 0;
                    cursorMoved = true;
                    shownStat = selectedStat;
                    return screenId;
                default:
                    break;
            }
        }
        if (action == 0) {
            switch (param) {
                case 0: {
                    if (isDialogActive()) {
                        return screenId;
                    }
                    processActions(screenId, getFrameAltBoxes(screenId));
                    // The whole race runs inside this call.
                    startGame();
                    if (exitRequested) {
                        screenId = 2;
                    }
                    return screenId;
                }
                case 1:
                    saveState();
                    return screenId;
                case 2: {
                    loadState();
                    return screenId;
                }
                case 3:
                    dialogOpen = false;
                    return screenId;
                case 4:
                    dialogOpen = true;
                    return screenId;
                case 5:
                    finished = true;
                    exitRequested = true;
                    flagQ = true;
                    return screenId;
                case 6:
                    finished = true;
                    exitRequested = true;
                    exitRequested2 = true;
                    return screenId;
                case 7:
                    countJ = 0;
                    shownSheep = 0;
                    releaseRaceImages();
                    releaseTitleImages();
                    releaseImages();
                    releasePanelImages();
                    unloadDustFrames();
                    initPanel();
                    return screenId;
                case 8:
                    unloadLeagueImages();
                    unloadDustFrames();
                    return screenId;
                case 9:
                    releaseTitleImages();
                    releaseImages();
                    unloadLeagueImages();
                    releasePanelImages();
                    cachedImage = null;
                    bonusPoints2 = 0;
                    for (int i = 0; i < 3; i++) {
                        enabledFlags[i] = true;
                    }
                    unloadDustFrames();
                    setupLeague(9);
                    return screenId;
                // Marks a game as started and saved, then sets up the current row.
                case 10:
                    releaseTitleImages();
                    releaseImages();
                    unloadLeagueImages();
                    unloadDustFrames();
                    flagB = true;
                    saveState();
                    setupLeague(currentRow);
                    return screenId;
                case 11:
                    resetScoreDeltas();
                    return screenId;
                case 12:
                    addScoreDeltas();
                    return screenId;
                case 13:
                    assignDeltaRanks();
                    return screenId;
                case 14:
                    // Only when currentColumn equals raceCount are the deltas added, the place ranked
                    // and screen 18 entered. Clearing flagP lets drawStatusPanel call requestPlay
                    // again.
                    if (currentColumn == raceCount) {
                        addScoreDeltas();
                        // computeRank sets countB and adds the prize before the result screen.
                        computeRank();
                        setupLeague(currentRow);
                        flagP = false;
                        return 18;
                    }
                    return screenId;
                case 17:
                    initLaneTables();
                    return screenId;
                case 18:
                    restartLevel();
                    return screenId;
                case 19: {
                    releaseAll();
                    loadLeagueImages();
                    if (leftArrow == null) {
                        leftArrow = loadImageById((short) -21816, (short) 26395);
                    }
                    if (cancelIcon == null) {
                        cancelIcon = loadImageById((short) -1919, (short) 13650);
                    }
                    countAC = 17;
                    // The shift binds looser than the minus, so this is (46 - 17) >> 1 = 14.
                    buttonX = 46 - countAC >> 1;
                    getElapsedTime();
                    return screenId;
                }
                case 20:
                    resetDialog();
                    return screenId;
                case 21: {
                    switch (action2Param) {
                        case 7:
                            startDialog(1, getString(458755));
                            break;
                        case 8:
                            startDialog(1, getCyclicString(10));
                            break;
                        case 9:
                            startDialog(1, getString(458756));
                            break;
                        case 10:
                            startDialog(1, getString(458757));
                            break;
                        case 11:
                            if (countB == 3)
                                startDialog(1, getCyclicString(18));
                            else if (countB == 0)
                                startDialog(1, getCyclicString(17));
                            break;
                        case 12:
                            if ((nextRandom24() & 7) == 7) {
                                int[] order = sortIndicesByScore();
                                int[] idxs = new int[] {19, 20, 21, 22};
                                for (int i = 0; i < 4; i++) {
                                    if (order[i] == 0)
                                        startDialog(1, getCyclicString(idxs[i]));
                                }
                            }
                            break;
                        case 13:
                            startDialog(1, getString(458752));
                            break;
                        default:
                            break;
                    }
                    return screenId;
                }
                case 22: {
                    if (isDialogActive())
                        return screenId;
                    if (bonusPoints2 >= getRequiredPoints()) {
                        startDialog(1, getString(458754));
                        return 9;
                    }
                    return 8;
                }
                case 24: {
                    if (flagK) {
                        flagK = false;
                        return screenId;
                    }
                    return screenId;
                }
                case 25: {
                    if (flagK) {
                        flagK = false;
                        return screenId;
                    }
                    return screenId;
                }
                case 26:
                    return screenId;
                case 27: {
                    finished = true;
                    exitRequested = true;
                    flagS = true;
                    return screenId;
                }
                case 28: {
                    switch (action2Param) {
                        case 5:
                            requestStopAll();
                            processSlots();
                            break;
                        case 6:
                            requestPlay(2, 1);
                            break;
                        default:
                            break;
                    }
                    return screenId;
                }
                case 29:
                    releaseTitleImages();
                    releaseImages();
                    unloadDustFrames();
                    return screenId;
                case 30: {
                    releaseRaceImages();
                    releaseImages();
                    releasePanelImages();
                    unloadFaceImages();
                    unloadSheepImages();
                    releaseNarrator();
                    imageI = null;
                    unloadDustFrames();
                    return screenId;
                }
                case 31: {
                    releaseTitleImages();
                    releaseImages();
                    releasePanelImages();
                    unloadDustFrames();
                    if (!flagJ) {
                        loadGameImages(false);
                    }
                    if (bubbleImages[1] == null) {
                        loadBubbleImages();
                    }
                    if (leftArrow == null) {
                        leftArrow = loadImageById((short) -21816, (short) 26395);
                    }
                    if (cancelIcon == null) {
                        cancelIcon = loadImageById((short) -1919, (short) 13650);
                    }
                    countAC = 39;
                    // (128 - 39) >> 1 = 44 and 44 * 300 / 1000 = 13, so countAC ends as 26.
                    int n = (128 - countAC >> 1) * 300 / 1000;
                    countAC -= n;
                    getElapsedTime();
                    // The training screen's first frame draws its whole background.
                    cursorMoved = true;
                    return screenId;
                }
                case 32: {
                    unloadSheepImages();
                    unloadDustFrames();
                    flagK = true;
                    return screenId;
                }
                case 33: {
                    setStage(action2Param);
                    return screenId;
                }
                default:
                    break;
            }
        }
        return screenId;
    }

    static {
        dustFrames = new Image[3];
        timeStamps = new long[16];
        effectX = new int[16];
        effectY = new int[16];
        effectKind = new int[16];
        sparkleX = new int[4];
        sparkleY = new int[4];
        snowColor = new int[40];
        snowPhase = new int[40];
        snowX = new int[40];
        snowY = new int[40];
        snowSize = new int[40];
        enemyChance = new int[4];
        enemyAim = new int[4];
        enemyTimer = new int[4];
        sceneScroll = new int[4];
        bubbleImages = new Image[3];
        // Speed, acceleration, braking and energy: the value at level 0 and the step per level.
        statBases = new int[] { 1310720, 557056, 38000, 64421888 };
        statSteps = new int[] { 163840, 229376, 7000, 32243712 };
        // Six sheep to choose from; the rivals' types follow them.
        sheepCount = 6;
        opponentBase = 6;
        // A start within 300 ms of GO is quick and gets 50 per cent of the top speed at once.
        chargeLimit = 300;
        cameraTarget = 50;
        // Ground 0 grass, 1 rain, 2 snow.
        conditionFactors = new int[] { 65536 };
        // 65536 is 1.0, so rain is about 0.9 and snow about 0.8.
        surfaceFactors = new int[] { 65536, 58982, 52429 };
        // The dialog box slides up from below the screen.
        dialogMargin = 4;
        dialogHeight = 44;
        dialogShownY = 128 - 44;
        dialogHiddenY = 128;
        // Sine and cosine for every degree, times 1000, used by drawSpinner.
        sinTable = new int[360];
        cosTable = new int[360];
        for (int i = 0; i < 360; i++) {
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 1000);
            cosTable[i] = (int) (Math.cos(Math.toRadians(i)) * 1000);
        }
        // Per group (0 dazed, 1 waiting, 2 out, 3 running, 4 sprinting, 5 braking, 6 crashed,
        // 7 winner, 8 finished) and pose: the body frame and the head frame.
        bodyIndex = new int[][] { { 11, 12, 11, 12 }, { 0, 0, 0, 0 }, { 13, 13, 13, 13 },
                { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 9, 10 }, { 14, 15, 14, 15 },
                { 1, 2, 3, 4 }, { 16, 16, 16, 16 } };
        groups2 = new int[][] { { 14, 15, 16, 14 }, { 0, 0, 0, 0 }, { 17, 17, 17, 17 },
                { 1, 2, 3, 4 }, { 5, 6, 7, 8 }, { 9, 10, 9, 10 }, { 11, 12, 13, 11 },
                { 18, 19, 18, 19 }, { 20, 20, 20, 20 } };
        headOffsetX = new int[2][21];
        headOffsetY = new int[2][21];
        bodyOffsetX = new int[17];
        bodyOffsetY = new int[17];
        // Title animation: the flyer crosses the sky, a cloud drifts, the sheep jumps from its
        // resting line.
        cloudXs = new int[] { -40, -8, 24, 56, 88, 120, 152 };
        cloudYs = new int[] { 24, 16, 10, 8, 10, 16, 24 };
        driftXs = new int[] { 84, 86, 88, 90 };
        driftYs = new int[] { 12, 12, 13, 13 };
        sheepXs = new int[] { 40, 40, 40, 40, 40, 40 };
        sheepYs = new int[] { 56, 56, 36, 28, 36, 56 };
        // Half a sine wave in 64 steps, from 0 up to 1000 and back, used for the swipe in
        // drawTrainingScreen.
        waveTable = new int[64];
        for (int i = 0; i < 64; i++) {
            waveTable[i] = (int) (Math.sin(Math.PI * i / 64) * 1000);
        }
        sceneSpeed = new int[] { 4, 2, 1, 1 };
        dustOffsetX = new int[] { 0, -2, -4 };
        dustOffsetY = new int[] { 0, -2, -4 };
        colors = new int[] { 0xff4040, 0x40ff40, 0x4040ff, 0xffff40, 0xff40ff, 0x40ffff };
        cursorMoved = true;
    }

    // Loads sound slot n's player again, as it is after a release.
    public static final void resetChannel(int n) {
        final boolean inGame = GameCanvas.inGame;
        // inGame is cleared so loadPlayer skips drawSpinner during the reload, then
        // restored.
        GameCanvas.inGame = false;
        // The size argument 0 matters only for type 0, which reads into a buffer of that size.
        loadPlayer(n, labels3[n], slotPriority[n], 0);
        GameCanvas.inGame = inGame;
    }

    // The word GO!, drawn block by block by drawTransition.
    public static final int[][] grid = {
        { 0, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1 },
        { 1, 0, 0, 0, 0, 1, 0, 0, 1, 0, 1 },
        { 1, 0, 1, 1, 0, 1, 0, 0, 1, 0, 1 },
        { 1, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0 },
        { 0, 1, 1, 1, 0, 0, 1, 1, 0, 0, 1 },
    };

    // When the last race ended; the results show for three seconds before the tally.
    public static long raceEndTime;
    // Whether the last race's places are turned into points.
    public static boolean pointsAssigned;

    public static final void drawRaceEndScreen() {
        if (!pointsAssigned) {
            // assignDeltaRanks marks each place -1 as it ranks it; the results still read them.
            int[] places = new int[enemyCount];
            System.arraycopy(finishPlaces, 0, places, 0, enemyCount);
            assignDeltaRanks();
            System.arraycopy(places, 0, finishPlaces, 0, enemyCount);
            pointsAssigned = true;
        }
        if (now() - raceEndTime < 3000L) {
            showResultScreen();
        } else {
            stepUpgradeAnimation();
        }
    }

    // Title with "press any key": true once a key goes down after the logo has come to rest.
    public static final boolean updateSplash() {
        boolean atRest = drawTitleScreen(true);
        updateAll();
        return atRest && (flags & ~keysPrevious) != 0;
    }

    // Records the midlet and the canvas, gives the statics their drawing surface and starts the
    // game thread.
    public final void start(PMMIDlet m) throws IOException {
        midlet = m;
        instance = this;
        screenImage = Image.createImage(128, 128);
        graphics = screenImage.getGraphics();
        new Thread(this).start();
    }

    /**
     * Runs on the game thread for the life of the game and quits the midlet when the outer screen
     * loop ends.
     */
    public final void run() {
        startUp();
        // The title intro starts from its beginning, with the logo above the screen.
        animStart = -1L;
        bounceOffset = -100;
        runScreen(1);
        midlet.quit();
    }

    /**
     * Copies the off-screen frame to the screen at the top-left.
     */
    public final void paint(Graphics g) {
        if (screenImage != null) {
            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Shows the drawing surface now.
    public final void refresh() {
        repaint();
        serviceRepaints();
    }

    // keysDown holds the keys down now, keysLatched those pressed since the key state was last
    // taken in, so a press shorter than one frame is still seen for one frame.
    public final void keyPressed(int keyCode) {
        takeKey(keyBits(keyCode), true);
    }

    public final void keyReleased(int keyCode) {
        takeKey(keyBits(keyCode), false);
    }

    // Key events come from another thread than the one that takes them in.
    public static final synchronized void takeKey(int bits, boolean down) {
        if (down) {
            keysDown |= bits;
            keysLatched |= bits;
        } else {
            keysDown &= ~bits;
        }
    }

    // Row i of keyCodeTable is bit 1 << i; the left and right soft keys also set 0x800 and 0x1000.
    public static final int keyBits(int keyCode) {
        // For example, -6 gives 0x800 and bit 1 from row 0, and 54 gives 0x10 from row 4.
        int bits = keyCode == -6 ? 0x800 : keyCode == -7 ? 0x1000 : 0;
        for (int i = 0; i < keyCodeTable.length; i++) {
            for (int j = 0; j < keyCodeTable[i].length; j++) {
                if (keyCodeTable[i][j] == keyCode) {
                    bits |= 1 << i;
                }
            }
        }
        return bits;
    }

    /**
     * A key pressed and released between two takes still appears in flags for one frame, through
     * keysLatched.
     */
    public static final synchronized void updateKeys() {
        flags = keysDown | keysLatched;
        keysLatched = 0;
    }

    // Closes a frame's key reading: the current state becomes the previous one.
    public static final void endFrame() {
        keysPrevious = flags;
        updateKeys();
    }

    /**
     * Forgets all keys, so a key held through a screen change does not count as a fresh press.
     */
    public static final synchronized void clearKeys() {
        flags = keysPrevious = keysDown = keysLatched = 0;
    }

    /**
     * True only on the frame a key goes down.
     */
    public static final boolean isPressed(int k) {
        return (flags & k) != 0 && (keysPrevious & k) == 0;
    }

    /**
     * True only on the frame a key comes up.
     */
    public static final boolean isReleased(int k) {
        return (flags & k) == 0 && (keysPrevious & k) != 0;
    }

    public static final boolean isHeld(int k) {
        return (flags & k) != 0;
    }
}
