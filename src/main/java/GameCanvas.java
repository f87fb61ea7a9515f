import com.nokia.mid.sound.Sound;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    
    public static GameCanvas instance;
    public static PMMIDlet midlet = null;
    
    public static int flags = 0;
    public static int keysPrevious = 0;
    
    // Key codes for each game action.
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
    
    public static int frame = 0;
    public static int frame2 = 0;
    
    // Rebuilds a complete image from a compact entry, using the template entry -8473.
    public static final byte[] wrapData(byte[] data, short id) {
        // The template entry is read once and kept, while the per-image header is read again on
        // every call.
        if (dataBuffer == null) {
            dataBuffer = readEntry((short)-8473);
        }
        // This fills dataPosition, dataMark, dataCount and fileBuffer, which the copies below
        // depend on. fileBuffer is set to null at the end, so each call needs a fresh readHeader.
        readHeader(id);
        // Only entries whose first byte has both low bits set are rebuilt. For any other entry
        // this returns null.
        if ((data[0] & 3) != 3) {
            return null;
        }
        // The first 18 bytes of the compact entry are header fields; n is the payload length.
        // Example: dataMark 2, odd dataPosition and a 50-byte entry give n = 32 and an output of
        // 33 + 18 + 13 + 48 + 12 = 124 bytes. With an even dataPosition it would be 111.
        int n = data.length - 18;
        byte[] out = new byte[33 + (12 + dataMark * 3) + 13 * (dataPosition & 1) + (12 + n + 4) + 12];
        int i = 0;
        System.arraycopy(dataBuffer, 0, out, 0, 29);
        System.arraycopy(data, 2, out, 18, 2);
        System.arraycopy(data, 4, out, 22, 2);
        System.arraycopy(data, 6, out, 29, 4);
        System.arraycopy(intToBytes(dataMark * 3), 0, out, 33, 4);
        System.arraycopy(dataBuffer, 42, out, 37, 4);
        System.arraycopy(fileBuffer, 0, out, 41, fileBuffer.length);
        // This is the write cursor from here on, because fileBuffer's length varies with dataMark.
        i = 41 + fileBuffer.length;
        System.arraycopy(intToBytes(dataCount), 0, out, i, 4);
        i += 4;
        // The 13-byte template block is inserted only when the low bit of dataPosition is set.
        // This matches the 13 * (dataPosition & 1) term in the size.
        if ((dataPosition & 1) == 1) {
            System.arraycopy(dataBuffer, 29, out, i, 13);
            i += 13;
        }
        // The length written is the payload plus the 4 template bytes that follow it.
        System.arraycopy(intToBytes(n + 4), 0, out, i, 4);
        System.arraycopy(dataBuffer, 46, out, i + 4, 4);
        System.arraycopy(data, 18, out, i + 8, n);
        i += n + 8;
        System.arraycopy(data, 14, out, i, 4);
        System.arraycopy(data, 10, out, i + 4, 4);
        System.arraycopy(dataBuffer, 52, out, i + 8, 12);
        fileBuffer = null;
        System.gc();
        return out;
    }
    
    /**
     * This is big-endian, the reverse of the byte order saveState uses. For example, 300 becomes
     * {0, 0, 1, 44}.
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
     * Header layout at the entry: one flag byte, a count byte stored minus one, a 4-byte int, then
     * count * 3 bytes. A stored count byte of 255 gives 256 entries and 768 bytes.
     */
    public static final void readHeader(short id) {
        seekEntry(id);
        dataPosition = readByte();
        dataMark = readUnsignedByte() + 1;
        dataCount = readInt();
        fileBuffer = new byte[dataMark * 3];
        readFully(fileBuffer, 0, fileBuffer.length);
    }
    
    public static final Image loadImageByName(String name, String name2) {
        return loadImageById(crc16(name), crc16(name2));
    }
        
    public static final Image loadImageById(short id, short id2) {
        return loadImage(id, (int) id2);
    }
    
    /**
     * id2 is used only when the entry has to be rebuilt by wrapData. It selects the header entry
     * read by readHeader.
     */
    public static final Image loadImage(short index, int id2) {
        byte[] data = null;
        if ((data = getEntryBytes(index)) == null) {
            return null;
        }
        if (data[0] != -119 && data[1] != 80) {
            data = wrapData(data, (short) id2);
        }
        // Memory is collected straight after decoding because the source bytes are no longer
        // needed.
        Image image = Image.createImage(data, 0, data.length);
        System.gc();
        sleepMillis(10L);
        return image;
    }
    
    public static final void updateAll() {
        // Sound requests are handled before drawing. throttleFrame runs last so the 40 ms budget
        // covers all the work of the frame.
        processSlots();
        drawActiveSlots();
        endFrame();
        reset();
        throttleFrame();
    }

    public static final void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception ex) {
        }
    }
    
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
        // Example: if the frame took 15 ms, it sleeps 25 ms. lastFrameTime is taken after the
        // sleep, so the next frame is measured from here.
        currentTime = now();
        if ((currentTime - lastFrameTime) < 40L) {
            sleepMillis(40L - (currentTime - lastFrameTime));
        }
        lastFrameTime = now();
    }
    
    public static final void saveData(byte[] data) {
        saveRecord(data, archiveName);
    }
    
    /**
     * The store keeps a single record, with id 1. The first save adds it and later saves overwrite
     * it. Exceptions are swallowed, so a failed save leaves no trace.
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
        }
    }
    
    public static final byte[] loadData() {
        return readRecord(archiveName);
    }
    
    public static final byte[] readRecord(final String archive) {
        byte[] record = null;
        RecordStore recordStore = null;
        try {
            // The store is opened with create set, so a missing store is created empty.
            // getRecord(1) then throws, and the catch returns null.
            recordStore = RecordStore.openRecordStore(archive, true);
            if (recordStore != null) {
                record = recordStore.getRecord(1);
                recordStore.closeRecordStore();
            }
        }
        catch (Exception ex) {
        }
        return record;
    }
    
    public static String archiveName = "PMDATA";
    
    /**
     * Integers are written little-endian, and loadState must read fields in exactly this order. 27
     * fixed bytes hold bonusPoints2, countJ, four stats for slot countJ and three flags. Each list
     * follows as a 16-bit length and one byte per entry. The defaults of 3 and 10 entries give 27
     * + 5 + 12 = 44 bytes.
     */
    public static final void saveState() {
        int sizeEnabledFlags, sizeAchieved;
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

        data[offset++] = (byte) (GameCanvas.bonusPoints2 & 0xFF);
        data[offset++] = (byte) (GameCanvas.bonusPoints2 >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.bonusPoints2 >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.bonusPoints2 >> 24 & 0xFF);
        
        data[offset++] = (byte) (GameCanvas.countJ & 0xFF);
        data[offset++] = (byte) (GameCanvas.countJ >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.countJ >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.countJ >> 24 & 0xFF);
        
        // Only the stats of the current index countJ are saved. countJ must be a valid index into
        // all four arrays.
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.hungerLevels[ GameCanvas.countJ ] >> 24 & 0xFF);
        
        data[offset++] = (byte) (GameCanvas.ints39[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.ints39[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.ints39[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.ints39[ GameCanvas.countJ ] >> 24 & 0xFF);

        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.happinessLevels[ GameCanvas.countJ ] >> 24 & 0xFF);
        
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] & 0xFF);
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] >> 8 & 0xFF);
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] >> 16 & 0xFF);
        data[offset++] = (byte) (GameCanvas.energyLevels[ GameCanvas.countJ ] >> 24 & 0xFF);
        
        data[offset++] = (byte) (GameCanvas.flagB ? 1 : 0);
        data[offset++] = (byte) (GameCanvas.flagC ? 1 : 0);
        data[offset++] = (byte) (GameCanvas.active ? 1 : 0);
       
        if (GameCanvas.enabledFlags == null) {
            sizeEnabledFlags = 0;
        } else {
            sizeEnabledFlags = GameCanvas.enabledFlags.length;
        }
        
        // Only the low 16 bits of the length are stored.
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
    
    public static final boolean loadState() {
        byte[] data;
        if ((data = loadData()) == null) {
            return false;
        }
        int offset = 0;
        try {

            // Each byte is masked after shifting because Java sign-extends bytes. Without the
            // masks a byte of 0xFF would set every higher bit.
            GameCanvas.bonusPoints2 = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
        
            // countJ is restored before it is used as the index for the next four fields.
            GameCanvas.countJ = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
            
            GameCanvas.hungerLevels[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
           
            GameCanvas.ints39[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
            
            GameCanvas.happinessLevels[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
          
            GameCanvas.energyLevels[ GameCanvas.countJ ] = (data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00) + ((data[offset++] << 16) & 0xFF0000) + ((data[offset++] << 24) & 0xFF000000);
           
            GameCanvas.flagB = (data[offset++] == 1) ? true : false;
            GameCanvas.flagC = (data[offset++] == 1) ? true : false;
            GameCanvas.active = (data[offset++] == 1) ? true : false;

            // The cast to short makes a stored length above 32767 negative. The array creation
            // then throws, and the method returns false. Fields already assigned keep their loaded
            // values.
            short sizeEnabledFlags = (short) ((data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00));
            GameCanvas.enabledFlags = new boolean[sizeEnabledFlags];
            if (sizeEnabledFlags > 0)
            {
                for (int i = 0; i < sizeEnabledFlags; ++i) {
                    GameCanvas.enabledFlags[i] = (data[offset + i] == 1) ?  true : false;
                }
                offset += sizeEnabledFlags;
            }

            // offset is not advanced past this list because nothing follows it.
            short sizeAchieved = (short) ((data[offset++] & 0xFF) + ((data[offset++] << 8) & 0xFF00));
            GameCanvas.achieved = new boolean[sizeAchieved];
            if (sizeAchieved > 0)
            {
                for (int i = 0; i < sizeAchieved; ++i) {
                    GameCanvas.achieved[i] = (data[offset + i] == 1) ?  true : false;
                }
            }

        } catch (Exception ex) {
            // A short or malformed record ends here. Fields read before the failure stay changed.
            return false;
        }
        return true;
    }
    
    
    private static int bitBuffer;
    
    private static int bitCount;
    
    private static int levelIndex;
    
    private static int activeSlot;
    
    private static long startTime;
    
    private static int[] loopCounts;
    
    private static boolean[] channelUsed;
    
    private static boolean[] channelLooping;
    
    private static boolean[] cellHidden;
    
    private static int[] slotVolume;
    
    private static int[] slotPriority;
    
    private static String[] labels3;
    
    private static int openPlayerCount;
    
    private static Sound[] sounds;
    
    private static Player[] players;
    
    private static Player[] loopPlayers;

    /**
     * levelIndex holds the slot count, and every per-slot array is sized to it. activeSlot -1
     * means no player is running. Volume 5 later becomes VolumeControl level 50 and Sound gain 75.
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
     * All slots are stopped before any is released.
     */
    public static final void releaseAll () {
        if (GameCanvas.enabled2) {
            for (int i = 0; i < GameCanvas.levelIndex; ++i) {
                stopSlot(i, true);
            }
            for (int i = 0; i < GameCanvas.levelIndex; ++i) {
                releaseSlot(i);
            }
        }
    }
    
    /**
     * Return codes: -2 if the slot already holds media, -3 if the index is past the slot count, -1
     * for a null name, -4 for any type but 0. It returns 0 otherwise, including when reading the
     * .ott resource fails.
     */
    public static final int loadSound(int index, final String str, final int type ,final int length) {
        if (isSlotBusy(index)) {
            return -2;
        }
        if (index < GameCanvas.levelIndex) {
            if (str == null) {
                return -1;
            }
            if (inGame) {
                prepareLoad();
            }
            slotPriority[index] = type;
            if (!str.equals(labels3[index])) {
                labels3[index] = str;
            }
            String dir = "";
            if (type == 0) {
                InputStream inputStream = null;
                try {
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
     * The return codes match loadSound. Type 0 loads a Sound. Types 6, 7 and 8 go into players and
     * types 1 and 2 into loopPlayers. Any other type leaves player null; the resulting exception
     * is caught and -1 returned.
     */
    public static final int loadPlayer(int index, final String s, final int mediaType, final int size) {
        if (isSlotBusy(index)) {
            return -2;
        }
        if (index < levelIndex) {
            if (s == null) {
                return -1;
            }
            if (inGame) {
                prepareLoad();
            }
            slotPriority[index] = mediaType;
            if (!s.equals(labels3[index])) {
                labels3[index] = s;
            }
            String dir = "";
            if (mediaType == 0) {
                InputStream inputStream = null;
                try {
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
            // Only one Player may be open at a time across all slots.
            if (openPlayerCount >= 1) {
                return -4;
            }
            Player player = null;
            try {
                InputStream inputStream = null;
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
                player.realize();
                // This polls every 30 ms until the player reaches REALIZED (200).
                while (player.getState() != 200) {
                    sleepMillis(30L);
                }
                ++openPlayerCount;
                // The flag makes processSlots apply the slot volume before the first start.
                cellHidden[index] = true;
                return 0;
            }
            catch (Exception ex2) {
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
     * The player is closed and the loop waits for CLOSED (0). Both references are then cleared and
     * the open-player count drops, so loadPlayer may open another.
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
     * The slot counts as busy while it holds any loaded Sound or Player, playing or not.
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
     * A pending play request counts as playing. Otherwise, with type -1, the last kind of media
     * present decides the result. Player state 400 is STARTED.
     */
    public static final boolean isSlotPlaying(int slot, int type) {
        if (!enabled2) {
            return false;
        }
        boolean b = false;
        if ((type == slotPriority[slot] || type == -1) && channelUsed[slot]) {
            return true;
        }
        if (type == 0 || type == -1) {
            if (sounds[slot] != null) {
                b = (sounds[slot].getState() == 0);
            }
        }
        if (type == 6 || type == -1) {
            if (players[slot] != null) {
                b = (players[slot].getState() == 400);
            }
        }
        if (type == 1 || type == -1) {
            if (loopPlayers[slot] != null) {
                b = (loopPlayers[slot].getState() == 400);
            }
        }
        return b;
    }
    
    /**
     * When sound is disabled this reports success without doing anything. Requests closer than 100
     * ms apart are refused for all slots, and startTime moves even when a later check refuses the
     * request.
     */
    public static final boolean requestPlay(int slot, int loops) {
        if (!enabled2) {
            return true;
        }
        long time;
        if ((time = now() - startTime) < 100L) {
            return false;
        }
        startTime = now();
        if (isSlotPlaying(slot, -1)) {
            return false;
        }
        int i = 0;
        // Types 6, 7 and 8 are refused while any slot is playing.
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
        // This only marks the request. processSlots starts playback on the next frame.
        channelUsed[slot] = true;
        // The loop count -1 is passed to Player.setLoopCount as is, which repeats without end. For
        // Sound.play it becomes 0.
        loopCounts[slot] = loops;
        return true;
    }
    
    /**
     * This only marks slots. The actual stop happens in processSlots.
     */
    public static final void requestStopAll() {
        if (!enabled2) {
            return;
        }
        for (int i = 0; i < levelIndex; ++i) {
            channelLooping[i] = true;
        }
    }
    
    /**
     * With b set, a player is stopped only if it is STARTED. Otherwise it is stopped
     * unconditionally. Either way it is rewound, so the next start plays from the beginning. A
     * loop player takes precedence over a sampled one.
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
    
    public static final void processSlots() {
        if (!enabled2) {
            return;
        }
        if (channelUsed == null) {
            return;
        }
        for (int i = 0; i < levelIndex; ++i) {
            // Type 0 sounds stay loaded after a stop. Other slots are released and reloaded on
            // their next play.
            if (channelLooping[i]) {
                channelLooping[i] = false;
                stopSlot(i, false);
                if (slotPriority[i] != 0) {
                    releaseSlot(i);
                }
                if (activeSlot == i) {
                    activeSlot = -1;
                }
            }
            if (channelUsed[i]) {
                // A new request displaces the running player. Its slot is stopped, released and
                // cleared.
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
            // This reloads a slot that was released after playing. Type 0 slots are skipped, so
            // the size of 0 passed below is never used to read a Sound.
            if (!isSlotBusy(i)) {
                if (slotPriority[i] == 0) {
                    continue;
                }
                if (!channelUsed[i]) {
                    continue;
                }
                final boolean inGame = GameCanvas.inGame;
                // inGame is cleared so loadPlayer skips prepareLoad during the reload, then
                // restored.
                GameCanvas.inGame = false;
                loadPlayer(i, labels3[i], slotPriority[i], 0);
                GameCanvas.inGame = inGame;
            }
            Player player = null;
            if (loopPlayers[i] != null) {
                player = loopPlayers[i];
            }
            else {
                player = players[i];
            }
            // Volume is applied once per load. A playing active Sound is paused around setGain and
            // then restarted with its own loop count.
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
            // The request is cleared before starting, so one request plays only once.
            channelUsed[i] = false;
            try {
                if (sounds[i] != null) {
                    sounds[i].play((loopCounts[i] == -1) ? 0 : loopCounts[i]);
                }
            }
            catch (Exception ex4) {}
            try {
                if (player != null) {
                    // An already started player is not restarted. activeSlot is set only for
                    // Players, never for Sounds.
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
     * This is a linear search and returns -1 for an unknown id.
     */
    public static final int indexOfEntry(short id) {
        for (int i = 0; i < entryCount; ++i) {
            if (entryIds[i] == id) {
                return i;
            }
        }
        return -1;
    }
    
    public static boolean enabled2 = true;
    
    public static boolean inGame = false;  
    
    private static byte[] dataBuffer;
    
    private static int dataPosition;
    
    private static int dataMark;
    
    private static int dataCount;
    
    private static byte[] fileBuffer;
    
    public static boolean enabled;
    
    public static int entryCount;
    
    public static long lastFrameTime;
    
    public static long currentTime;
    
    public static short[] entryIds;
    
    public static String[] keyNames;
    
    public static byte[] chunkBuffer;
    
    public static int cachedStringIndex = -1;
    
    private static long timerA;
    
    public static boolean active = true;
    
    public static boolean flagB = false;
    
    public static boolean flagC;
    
    public static boolean[] enabledFlags = { true, true, true };
    
    public static boolean[] achieved = { false, false, false, false, false, false, false, false, false, false };
    
    public static int barHeight = 17;
    
    public static int countJ;

    public static int bonusPoints2;
    
    public static int[] ints39;
    
    public static int[] hungerLevels;
    
    public static int[] energyLevels;
    
    public static int[] happinessLevels;
    
}
