import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

/**
 * Game state, the pausable timer, the random generator, bitmap text drawing and the main game
 * loop, all held in static members.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas gameCanvas;

    public static int levelLeague = 0;

    public static int levelPoint = 0;

    public static int coin = 0;

    private static byte[] dataBuffer;

    private static byte[] fileBuffer;

    public static boolean enabled;

    public static boolean enabled2 = true;

    private static long startTime;

    public static boolean inGame = false;

    public static int lastButton = -1;
    public static int currentEntry = -1;

    public static byte[][] entryData;
    public static int cachePos = 0;
    public static int entryCount;
    private static int[] crcTable = new int[256];
    public static byte[] chunkBuffer;

    public static int cachedStringIndex = -1;

    public static short cursor;

    private static int[][][] frameSprites;

    private static boolean[] bankLooping;

    // Font images and the metrics that go with them, one entry per font.
    public static Image[] fontImages;
    public static int[] charWidths;
    public static int[] rowOffsets;
    public static int[] fontHeights;
    public static int[] fontExtra;
    /**
     * Per font, the x offset of each glyph inside the font image, used only when the font has
     * per-glyph widths.
     */
    public static short[][] charOffsets;
    /**
     * Per font, the width of each glyph indexed by character code minus 30; a null entry means the
     * font is fixed width and uses charWidths.
     */
    public static byte[][] bytes2;
    /**
     * Per font, maps character code minus 30 to a glyph number; -1 means the character takes up
     * space but draws nothing.
     */
    public static short[][] charIndex2;

    // State of the linear congruential random generator.
    private static long randomSeed;

    private static long timerBase;

    // Elapsed time at the moment of pausing, or -1 while running.
    private static long pausedAt;

    /**
     * Last elapsed value handed out, kept to detect forward jumps of more than a second.
     */
    private static long lastElapsed;

    private static Display display;

    public static boolean active = true;

    public static int[] angles;

    public static int[][] actionTable;

    public static int[][] cellColors;
    public static int[][] cellValues;
    public static int[][] cellY2;
    public static int[][] cellFlags;
    public static int[][] cellStates;

    public static Image background;

    public static Image bannerImage;

    public static Image buttonEnd;

    public static boolean finished;
    public static boolean bonusActive;

    public static long bonusStart;

    public static boolean exitRequested;

    public static boolean[] enabledFlags = {true, true, true};

    public static boolean[] achieved = {false, false, false, false, false, false, false, false, false, false};
    public static boolean[] countdownBeeped = new boolean[2];
    public static boolean gameImagesLoaded = false;

    public static int boardSize = 64;

    public static boolean optionFlag = false;
    public static int currentIndex;

    public static int cameraY = 0;

    public static int barHeight = 17;

    public static boolean stageFlag;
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
    public static boolean dirty;

    public static long deadline;
    public static boolean autoRepeat;
    public static int combo;
    public static long elapsedBase;
    public static long currentTick;
    public static int roundCount;
    public static boolean demo;

    public static int currentRow = 9;

    public static int playerIndex = 0;

    public static int gameMode = 0;
    public static int[][] bonusTable;
    public static int[] levelPoints;
    public static int[] costTable;

    public static int labelOffset = -10;

    public static int stepCount = 0;
    public static int comboCount;
    public static boolean pendingFlag = false;
    public static boolean exitRequested2 = false;
    public static boolean confirmExit = false;

    public static Image[] groundTiles;
    public static int tickCount;
    public static int activeKind;
    public static int bounceOffset;
    public static int bounceVelocity;
    public static boolean[] enemyFired;
    public static int participantCount;

    public static int bonusPoints2;
    public static int rankCount;
    public static int finishedCount;
    public static boolean bonusAwarded;
    public static int chargeLimit;
    public static int cameraTarget;
    public static int queueCount;
    public static long[] timeStamps;
    public static boolean endMessageShown;
    public static boolean animating2;
    public static boolean pauseRequested;

    // Draws text word-wrapped into the given box, starting at `start` and stopping at `endLimit`.
    // Returns the index where drawing stopped, or -2 if the font is not loaded.
    public static final int drawWrappedText(int x, int y, int width, int height, String text, int fontId, int start, int endLimit, boolean centered) {
        if (fontImages[fontId] == null) {
            return -2;
        }
        int length = text.length();
        int index = start;
        // Last y at which a whole line still fits. For y 0, height 40, font height 8 and extra 2
        // this is 31, so lines start at 0, 10, 20 and 30.
        int yLimit = (y + height) - ((fontHeights[fontId] + fontExtra[fontId]) - 1);
        int hasChars = 0;
        int atLineStart = 1;
        int newlines = 0;
        // Stops when the text runs out or the box is full, so a line that measures zero characters
        // cannot loop forever.
        while (index < length && y < yLimit) {
            switch (text.charAt(index)) {
                case '\n':
                    // The first newline after a drawn line adds nothing, because y already moved
                    // past that line. Each further newline adds one blank line. Newlines before
                    // any text are ignored.
                    if (atLineStart == 0 && newlines > 0) {
                        y += fontHeights[fontId] + fontExtra[fontId];
                        if (y > yLimit) {
                            return index;
                        }
                    }
                    newlines++;
                    index++;
                    break;
                // Spaces before a line's first character are skipped, so wrapped lines never start
                // with a space.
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
                // End of the widest run that fits in the width, clamped to the text length.
                int lineEnd = index + measureLine(width, fontId, text, index);
                if (lineEnd > length) {
                    lineEnd = length;
                }
                int lastSpace = -1;
                int breakAt = index;

                // Scans to the end of the run, stopping at a newline and remembering the last
                // space.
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

                // If the run ends in the middle of a word, break at the last space instead. A word
                // with no space before it is cut at the width. A space at index 0 is not used as a
                // break point.
                if (breakAt < length && lastSpace > 0 && text.charAt(breakAt) != ' ') {
                    breakAt = lastSpace;
                }
                // Reaching endLimit ends this line there, and setting length to 0 ends the outer
                // loop as well, so the result becomes endLimit + 1.
                if (breakAt >= endLimit) {
                    breakAt = endLimit;
                    length = 0;
                }
                // Keeps substring valid when endLimit lies before the current index.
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
        // Returns the first character not drawn. If that is a space, or all the text was drawn,
        // returns one past it, so a result above the text length means everything fitted.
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

        // A line wholly above or below the clip draws nothing and leaves the clip untouched.
        if (y + fontHeights[fontId] < clipY || clipY + clipHeight < y) {
            return;
        }
        
        int length = text.length();
        if (x == -1000) {
            // For example, text 40 pixels wide starts at x 44.
            x = (128 - measureText(text, fontId)) / 2;
        }
        int drawY = y;
        int drawHeight = fontHeights[fontId];
        // Trims the glyph height to the top and bottom of the saved clip.
        if (clipY > drawY) {
            drawHeight -= clipY - drawY;
            drawY = clipY;
        }
        if (y + drawHeight > clipY + clipHeight) {
            drawHeight = (clipY + clipHeight) - drawY;
        }
        int i = 0;
        int penX = x;
    
        for (int index = 0; index < length; index++) {
            int charX = penX;
            // Character codes below 30 give a negative glyph and are skipped without moving the
            // pen.
            int glyph = text.charAt(index) - 30;
            // Glyphs starting right of x 128 are not drawn, but the loop still runs to the end of
            // the string.
            if (charX <= 128 && glyph >= 0) {
                short glyphIndex = charIndex2[fontId][glyph];
                if (bytes2[fontId] == null) {
                    penX = charX + charWidths[fontId] + rowOffsets[fontId];
                } else {
                    penX = charX + bytes2[fontId][glyph] + rowOffsets[fontId];
                }
                // The pen has already advanced, so a glyph without an image still leaves its gap.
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
                                // A glyph wholly left of the clip is skipped. Once a glyph starts
                                // past the clip's right edge, the rest of the string is dropped.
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
                        // Only this glyph's cell is visible while the whole font image is drawn
                        // shifted left by the glyph's offset. That is why the clip has to be
                        // restored afterwards.
                        setClip(glyphX, drawY, glyphW, drawHeight);
                        if (bytes2[fontId] != null) {
                            drawImage(fontImages[fontId], charX - charOffsets[fontId][glyphIndex], y, 0);
                        } else {
                            // Fixed-width glyphs sit side by side, so glyph n starts at n times
                            // the width.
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
     * The seed is used as given, so the same seed always yields the same sequence.
     */
    public static final void setRandomSeed(int seed) {
        randomSeed = (long) seed;
    }

    /**
     * 48-bit linear congruential step with the java.util.Random multiplier and addend. Shifting a
     * 48-bit state right by 40 leaves 8 bits, a value from 0 to 255.
     */
    public static final int nextRandom24() {
        GameCanvas.randomSeed = (GameCanvas.randomSeed * 25214903917L + 11L) & 0xFFFFFFFFFFFFL; // 2^48 - 1
        return (int) (GameCanvas.randomSeed >>> 40);
    }

    /**
     * Same step; shifting right by 32 leaves 16 bits, a value from 0 to 65535.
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
        // Sets the base so that now() minus the base equals `base`; a call with 0 restarts from
        // zero.
        timerBase = now() - base;
        pausedAt = -1L;
        lastElapsed = timerBase;
    }

    // Pauses the timer, storing the current elapsed time, or resumes it from the stored value.
    public static final void setPaused(boolean paused) {
        if (paused && pausedAt == -1L) {
            pausedAt = getElapsedTime();
        } else if (pausedAt != -1L) {
            // Moves the base so counting carries on from the stored value. A pause at 4000 ms
            // resumes at 4000 ms however long it lasted.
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
            // If the clock moved more than a second since the last call, that gap is dropped. With
            // lastElapsed at 5000 and a reading of 8000, the base moves on by 3000 and about 5000
            // is returned.
            if (elapsed - 1000L > lastElapsed) {
                timerBase += elapsed - lastElapsed;
                elapsed = now() - timerBase;
            }
            lastElapsed = elapsed;
            return elapsed;
        }
        return pausedAt;
    }

    public static final void setDisplay(Display d) {
        GameCanvas.display = d;
    }

    // Vibrates the handset for the given duration (in milliseconds).
    public static final void vibrate(int duration) {
        if (!active) {
            return;
        }
        // Any exception from vibrating is ignored, so a failed vibration never stops the game.
        try {
            display.vibrate(duration);
        } catch (Exception ex) {
        }
    }

    public static final void loadLeagueData() {
        // Everything is read in file order, so the order of these reads must match the layout of
        // league.bin exactly.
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

        // One unsigned byte per row, from 0 to 255, giving the number of cells in that row and
        // sizing the per-cell tables below.
        angles = new int[10];
        for (int i = 0; i < angles.length; i++) {
            angles[i] = readUnsignedByte();
        }

        actionTable = new int[10][];
        cellColors = new int[10][];
        cellValues = new int[10][];
        cellY2 = new int[10][];
        cellFlags = new int[10][];
        cellStates = new int[10][];
        for (int i = 0; i < actionTable.length; i++) {
            actionTable[i] = new int[angles[i]];
            cellColors[i] = new int[angles[i]];
            cellValues[i] = new int[angles[i]];
            cellY2[i] = new int[angles[i]];
            cellFlags[i] = new int[angles[i]];
            cellStates[i] = new int[angles[i]];
            // Each cell has six interleaved bytes, read in this order.
            for (int j = 0; j < angles[i]; j++) {
                actionTable[i][j] = readUnsignedByte();
                cellColors[i][j] = readUnsignedByte();
                cellValues[i][j] = readUnsignedByte();
                cellY2[i][j] = readUnsignedByte();
                cellFlags[i][j] = readUnsignedByte();
                cellStates[i][j] = readUnsignedByte();
            }
        }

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
            // -1000 means the default x of 17.
            x = 17;
        }
        drawImage(background, x, y, 0);
        // The top, each middle piece and the bottom are placed 10 pixels apart.
        y += 10;
        for (int row = 0; row < rows; ++row) {
            drawImage(bannerImage, x, y, 0);
            y += 10;
        }
        drawImage(buttonEnd, x, y, 0);
    }

    public static final Image[] loadImages(String[] names) {
        Image[] images = new Image[names.length];
        for (int i = 0; i < names.length; ++i) {
            // Each name needs two resources, the name with ".pim" and the name with ".ppl".
            images[i] = loadImageByName(new StringBuffer().append(names[i]).append(".pim").toString(), new StringBuffer().append(names[i]).append(".ppl").toString());
        }
        return images;
    }

    public static final void loadGameImages(boolean loadAll) {
        // Set even when loadAll is false. startGame then skips loading, so the images after the
        // early return stay unloaded until something calls this with true.
        gameImagesLoaded = true;
        loadSheepImages();
        // Each image is loaded only while its field is null, so repeated calls load nothing twice.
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
            // Loads "sign_5", "sign_10" and "sign_15".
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

    public static final void releaseImages2() {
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
        // Cleared so the next startGame loads the game images again.
        gameImagesLoaded = false;
    }

    public static final void startGame() {
        inGame = true;
        elapsedBase = 0L;
        if (labels == null) {
            labels = loadStrings(23, -1);
        }
        // Releases happen before the game images are loaded.
        unloadLeagueImages();
        resetEffects();
        waitForGc();
        if (!gameImagesLoaded) {
            loadGameImages(true);
        }
        clearKeys();
        exitRequested = false;
        loadStage();
        cameraY = -20;
        labelOffset = -10;
        pauseRequested = false;
        stageFlag = false;
        animating2 = false;
        // levelPoints has 10 entries, so rows outside 0 to 9 are not charged.
        if (currentRow >= 0 && currentRow <= 9 && gameMode == 1) {
            bonusPoints2 -= levelPoints[currentRow];
        }
        // The stage menu appears only the first time each index is played.
        if (enabledFlags[currentIndex]) {
            showStageMenu(currentIndex);
            enabledFlags[currentIndex] = false;
        }
        loadFaceImages();
        resetPlayerState();
        countdownBeeped[0] = false;
        countdownBeeped[1] = false;
        resetDialog();
        // In mode 1, each of these rows shows its dialog only on its first play.
        if (gameMode == 1 && !achieved[currentRow]) {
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
        pendingFlag = false;
        exitRequested2 = false;
        autoRepeat = false;
        bonusActive = false;
        finished = false;
        bonusAwarded = false;
        endMessageShown = false;
        currentTick = getElapsedTime();
        setPhase(0);
        demo = false;
        currentTick = getElapsedTime();
        // Blocks here, one tick per pass, until a tick sets finished.
        while (!finished) {
            runGameTick();
        }
        waitForGc();
    }

    public static final void runGameTick() {
        updateTimer();
        long phaseElapsed = getPhaseElapsed();
        // Fire flags are cleared every tick and only hold for the tick that sets them.
        for (int index = 0; index < participantCount; ++index) {
            enemyFired[index] = false;
        }
        int pressed;
        // A result of 2 means the player fires; a result of 1 opens the menu below.
        if ((pressed = findSlot(2, 1, true)) == 2) {
            enemyFired[0] = true;
        }
        // Other participants act only while the round is running and not in demo.
        if (!demo && autoRepeat) {
            for (int index = 1; index < participantCount; ++index) {
                enemyFired[index] = shouldFire(index);
            }
            finished = updateTimeLimit();
        }
        if (pauseRequested) {
            confirmExit = true;
        }
        if (pressed == 1) {
            // confirmExit stays set while screen 21 runs and is cleared when it returns.
            confirmExit = true;
            runScreen(21);
            resume();
            confirmExit = false;
            pauseRequested = false;
            // Leaving the menu in phase 7 with participants still unfinished switches to demo and
            // starts the bonus countdown.
            if (combo == 7 && finishedCount < participantCount) {
                demo = true;
                bonusActive = true;
                bonusStart = currentTick;
            }
        }
        // Returns before drawing, so the final state is not rendered again.
        if (finished) {
            return;
        }
        renderFrame();
        if (!demo) {
            switch (combo) {
                case 0: 
                case 1: {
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
                        // Gives the 3 second countdown that phase 5 runs.
                        deadline = currentTick + 3000L;
                        setPhase(5);
                    }
                    break;
                }
                // Countdown: vibrates after each of the first two seconds.
                case 5: {
                    boolean beeped = false;
                    int spare = 0;
                    // Each of the first two seconds vibrates once, because countdownBeeped keeps a
                    // second from firing on later ticks.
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
                    // Index 1 skips the countdown and starts at once.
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
                    dirty = true;
                    if (phaseElapsed > 1000L) {
                        setPhase(7);
                    }
                    break;
                }
                case 7: 
                case 8: {
                    // The result is not used here.
                    isDialogDone();
                    break;
                }
            }
        }
        if (bonusActive) {
            updateCountdown();
        }
        // Keeps redrawing until key 1 is released, so a held key cannot leak into the next tick.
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
     * loadGameImages fills only the images that are still null.
     */
    public static final void resume() {
        loadGameImages(true);
        loadFaceImages();
        loadDustFrames();
    }
}
