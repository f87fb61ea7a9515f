import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * Canvas that holds the game's screen, sound and sprite state in static fields, so every method
 * works on one shared set of values.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int keysPressed = 0;
    public static int keysPrevious = 0;
    public static int frame = 0;

    /**
     * Each row lists the key codes that count as one input; 48 to 57 are the Canvas codes for the
     * number keys 0 to 9, and the negative codes are device keys.
     */
    public static final short[][] keyCodeTable = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2},
            {49}, {51}, {55}, {57}};

    public static boolean enabled;
    public static boolean enabled2 = true;

    private static int[] loopCounts;

    private static boolean[] channelUsed;

    private static boolean[] channelLooping;

    private static boolean[] cellHidden;

    private static int[] slotVolume;

    private static int[] slotPriority;

    private static Player[] loopPlayers;
    public static boolean inGame = false;
    public static byte[] textData;
    public static int entryCount;
    private static int[] crcTable = new int[256];
    private static int[][][] frameSprites;
    private static int[] bankIndex;
    public static short[][] charOffsets;
    private static long timerA;
    private static long startTime2;
    public static int[] angles;

    public static Image background;
    public static int cellWidth = 32;
    public static boolean[] enabledFlags = {true, true, true};
    public static int boardSize = 64;
    public static int barHeight = 17;
    public static int margin = 7;
    public static int countA = 10;
    public static int[] levelPoints;
    public static int comboCount;
    public static boolean dialogOpen;
    public static int bottomY;
    public static int[] enemyType;
    public static int[] enemyHp;
    public static int raceCounter;
    public static boolean bonusAwarded;
    public static int raceTimer;
    public static int chargeLimit;
    public static int cameraTarget;
    public static String[] faceNames;
    public static int[] energyLevels;
    public static int menuCounter;
    public static Image faceImage0;
    public static Image faceImage1;
    public static Image barImage;
    public static Image faceImage3;
    public static Image cachedImage;
    public static int panelOffsetX;
    public static int panelOffsetY;
    public static boolean animating;
    public static int energy;
    public static int panelY;
    public static boolean endMessageShown;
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
        // Step is a tenth of the distance left to y = 92, truncated; when that rounds to zero the
        // panel moves one pixel, so it lands exactly on 92. From 80 it moves by 1; from 50 it
        // moves by 4.
        if ((step = (92 - panelY) / 10) == 0 && 92 > panelY) {
            panelY++;
        } else if (step == 0 && 92 < panelY) {
            panelY--;
        } else {
            panelY += step;
        }
        int y = panelY;
        // Energy drains only once the panel has settled at 92.
        if (energy > enemyHp[0] && y == 92) {
            int drain;
            // Each frame removes a tenth of the gap to enemyHp[0]. When that tenth is under 65536
            // the energy snaps straight to the target. From 1,000,000 with a target of 0 it drops
            // to 900,000.
            if ((drain = (energy - enemyHp[0]) / 10) < 65536) {
                energy = enemyHp[0];
            } else {
                energy -= drain;
            }
            if (energy < 2097152 || energy < 0) {
                energy = 0;
            }
            // The bonus flag is cleared once the drain has reached its target.
            if (energy == enemyHp[0]) {
                bonusAwarded = false;
            }
        }
        // endMessageShown keeps the end message to a single showing.
        if (energy == 0 && !bonusAwarded && !endMessageShown) {
            dialogOpen = false;
            showMessage(1, getTextEntry(9));
            endMessageShown = true;
        }
        int unusedC = 0;
        int top = y + 5;
        // Fill is the bar length in pixels, 0 to 33. Each pixel is worth energyLevels[type] / 33.
        // With a level of 330,000 and energy of 165,000 that is 10,000 per pixel, so the fill is
        // 16.
        int fill = energy / (energyLevels[enemyType[0]] / 33);
        drawImage(faceImage0, 0, y, 0);
        drawImage(faceImage3, 61, top + 13, 0);
        // The clip limits drawing to the 33 by 6 bar. The full bar image is shifted left by 33 -
        // fill, so only fill pixels of it show.
        setClip(61, top + 13 + 2, 33, 6);
        drawImage(barImage, 61, top + 13 + 2, 0);
        drawImage(faceImage1, 61 - (33 - fill), top + 13 + 2, 0);
        // The clip goes back to the full 128 by 128 screen before the name is drawn.
        setClip(0, 0, 128, 128);
        drawImage(cachedImage, panelOffsetX + 61 - 24 + 2, panelOffsetY + top, 0);
        setColor(16777215);
        drawText(64, top, faceNames[enemyType[0]], 0);
    }

    /**
     * Images load only when not already held. The banner depends on comboCount; any value outside
     * 1 to 5 leaves it null.
     */
    public static final void loadLeagueImages() {
        if (leagueFrame == null) {
            leagueFrame = loadImageById((short) 23444, (short) -27065);
        }
        if (leagueBanner == null) {
            if (comboCount == 1) {
                leagueBanner = loadImageById((short) 26863, (short) -23236);
            }
            if (comboCount == 2) {
                leagueBanner = loadImageById((short) -2309, (short) 15144);
            }
            if (comboCount == 3) {
                leagueBanner = loadImageById((short) -19427, (short) 31182);
            }
            if (comboCount == 4) {
                leagueBanner = loadImageById((short) 25890, (short) -22287);
            }
            if (comboCount == 5) {
                leagueBanner = loadImageById((short) 10048, (short) -5485);
            }
        }
        if (leagueImages == null) {
            leagueImages = new Image[10];
            for (int index = 0; index < 10; index++) {
                // The files are numbered from 1: index 0 loads league1.pim with league1.ppl.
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

    public static final void drawLeagueCard(int league, int x, int y) {
        // Cards are 82 pixels wide, so one lying wholly off the 128-pixel screen is not drawn.
        if (x >= -82 && x <= 128) {
            loadLeagueImages();
            int width = leagueBanner.getWidth();
            drawImage(leagueFrame, x, y, 0);
            // The banner is centred in the 82-pixel card, and the league image below is
            // right-aligned to the banner's right edge.
            drawImage(leagueBanner, x + (82 - width) / 2, y + 12, 0);
            drawImage(leagueImages[league], x + (82 - width) / 2 + width - leagueImages[league].getWidth(),
                    y + 12 + 16, 0);
            if (league >= 0) {
                new StringBuffer().append(getString(65567)).append(" ").append(league + 1).toString();
                String statLine = new StringBuffer().append(getString(65584)).append(": ").append(angles[league])
                        .toString();
                drawText(x + (82 - stringWidth(statLine, 0)) / 2, y + 90 - 39, statLine, 0);
                String moneyLine = new StringBuffer().append(getString(65585)).append(": $ ")
                        .append(levelPoints[league]).toString();
                drawText(x + (82 - stringWidth(moneyLine, 0)) / 2, y + 90 - 26, moneyLine, 0);
            }
            return;
        }
    }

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
            // This runs after every frame has been tried, so a fallback may point to a later
            // index, such as 5 to 6. Offsets are copied too, so a borrowed frame sits where its
            // source does. bodyOffsetX and bodyOffsetY need at least 17 entries.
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
                    // Frame numbers are padded to two digits: index 0 gives sheephead0-01 and
                    // index 9 gives sheephead0-10.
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

    public static final void drawSheep(int group, int pose, int head, int x, int y) {
        int body = bodyIndex[group][pose];
        int headFrame = groups2[group][pose];
        drawImage(sheepBodies[body], x + bodyOffsetX[body], y + bodyOffsetY[body], 0);
        // The head is drawn after the body so it overlaps it. It is anchored at (19, 2) from the
        // sheep, plus a per-frame offset.
        drawImage(gameSprites[head][headFrame], x + 19 + headOffsetX[head][headFrame],
                y + 2 + headOffsetY[head][headFrame], 0);
        if (group == 6) {
            // Group 6 adds stars, cycling through the three images by pose.
            drawImage(sheepStars[pose % sheepStars.length], x + 19, y + 2, 0);
        }
    }

    public static final void startUp() {
        setStartTime(0L);
        setColor(16777215);
        fillRect(0, 0, 128, 128);
        flushScreen();
        loadResources();
        loadGameData();
        loadLeagueData();
        // When no saved state loads, the game starts from its defaults.
        if (!loadState()) {
            resetGame();
        }
        Image splash = loadImageById((short) 5181, (short) -9746);
        drawImage(splash, 16, 31, 0);
        flushScreen();
        sleepMillis(2500L);
        enabled2 = false;
        changeState((short) 4123);
        inGame = true;
        resetChannel(0);
        resetChannel(1);
        resetChannel(2);
    }

    public static final void loadResources() {
        // Seeding from the clock gives a different random sequence on each run.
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
        initSounds();
        setSlotImage(2, loadImageById((short) -6926, (short) 10529));
        setSlotImage(1, loadImageById((short) 12759, (short) -1020));
        setSlotImage(0, loadImageById((short) -28153, (short) 24532));
    }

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
                // Starting x at y & 1 shifts every other row by one pixel. The black dots form a
                // checkerboard over half the pixels, which dims the screen.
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

    public static final void drawSpinner() {
        int t = spinnerAngle;
        enabled = false;
        setColor(16777215);
        setClip(0, 0, 128, 128);
        fillRect(0, 0, 128, 128);
        setColor(2851265);
        for (int i = 0; i < 8; i++) {
            // t is kept within 0 to 359 before indexing, so both tables need 360 entries.
            if (t >= 360) {
                t -= 360;
            }
            // The tables hold values scaled by 1000. A cosine of 1000 puts the dot at x = 89. With
            // a sine of 1000, w is 64, which gives a dot 24 by 4 at y = 84. A sine of -1000 gives
            // 40 by 8 at y = 108, so the near dots look larger.
            int cx = 25 + boardSize * cosTable[t] / 1000;
            int w = 128 * sinTable[t] / 2000;
            int cy = 96 - w / 5;
            int rw = 16 - w / 15;
            int rh = 3 - w / 34;
            fillArc(cx - rw, cy - rh, rw * 2, rh * 2, 0, 360);
            t += 45;
        }
        // The ring turns 7 degrees per call, with its eight dots 45 degrees apart.
        spinnerAngle += 7;
        if (spinnerAngle >= 360) {
            spinnerAngle -= 360;
        }
        flushScreen();
    }

}
