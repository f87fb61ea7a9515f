import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
	public static MainCanvas instance;
	
    public static int flags = 0;
    public static int tempB = 0;
    public static int tempC = 0;
    public static int tempD = 0;
    
    public static final short[][] keyCodeTable = {{53, -6, -5}, {48}, {-7}, {52, -3}, {54, -4}, {50, -1}, {56, -2}, {49}, {51},
            {55}, {57}};
    
    private static byte[] dataBuffer;
    private static byte[] fileBuffer;

    public static boolean enabled;
    public static boolean enabled2 = true;

    private static boolean[] channelUsed;
    private static boolean[] channelLooping;
    private static boolean[] cellHidden;

    private static String[] labels3;
    public static int lastMusic = -1;
    public static byte[] data;
    public static int[] entrySizes;
    public static int entryCount;

    private static int[] crcTable = new int[256];

    public static int cachedStringIndex = -1;
    private static int[][][] styleTable;
    private static int[][][] boxTable;
    private static int[][] actionTable;
    private static byte[][] categoryTable;
    private static byte[][] contentTable;
    private static boolean[] transitionFlags;
    public static int[] itemIndices;
    public static int[] itemCounts;
    public static Image[] fontImages;
    public static int[] rowOffsets;
    public static int[] fontHeights;
    public static int[] fontExtra;
    public static short[][] cellX2;
    public static byte[][] cellY;
    public static short[][] cellX;
    private static long timerA;
    private static long timerB;
    private static long startTime2;
    private static long timerD;

    private static Display display;

    public static boolean active = true;

    public static int[][] frameTable;
    public static int[][] cellY2;

    public static Image overlayImage;
    public static Image background;
    public static int cellWidth = 32;

    public static boolean flagF;
    public static boolean flagG;
    public static boolean exitRequested;
    public static boolean flagB = false;
    public static boolean[] enabledFlags = {true, true, true};

    public static boolean[] achieved = {false, false, false, false, false, false, false, false, false, false};
    public static boolean flagJ = false;

    public static int boardSize = 64;
    public static int mapHeight = 64;

    public static boolean flagK = false;

	public static int currentIndex;
	
	public static int barHeight = 17;
	
	public static boolean flagL;
	
	public static String[] statusTexts;
	
	public static boolean paused2;
	
	public static int combo;
	public static int countW;
	
	public static int currentRow = 9;
    public static int playerIndex = 0;
    
	public static int scoreB = 0;
	public static int countB = 0;
	public static int bonusPoints = 0;
	public static int[][] bonusTable;
	public static int[] levelPoints;
	public static int offsetD = -10;
	public static boolean flagP;
	public static Image imageI = null;
	public static int[] markerX = {33, 9, 55, -15};
	public static int[] markerY = {12, 18, 23, 36};
	public static int countE = 0;

	public static boolean flagQ = false;
	public static boolean exitRequested2 = false;
    public static boolean flagS = false;
    public static boolean confirmExit = false;

    public static Image imageJ;
    public static Image buttonUp;
    public static Image buttonDown;
    public static Image[] groundTiles;
    public static int[] buffer30 = new int[30];
    public static int countG;
    public static int countH = 0;
    private static boolean introDone = true;
    private static int pageLength;
    public static int groundKind;
    public static int[][] groundMap;
    
    public static int countJ;
    public static int countK;
    public static int countL;

    public static int countM;
    public static Image imageM;
    public static Image imageN;
    public static Image[] bubbleImages;
    public static int countN;
    public static int countO;
    public static int countP;

    public static int countQ;

    public static int countR;
	public static int countS;

    public static boolean dialogOpen;

	public static int coinCount;
	public static int activeKind;
    
	public static int countW2;
	public static int countX;
	public static int countY;
	
	public static int countZ;
	public static int countAa;
	public static int ambientCount;
	public static int countAc;
	
	public static boolean cursorMoved;
	public static int bottomY;
	public static int buttonX;
	public static int countAi;
	
	public static int[] deltaRanks;
	public static int[] enemyHp;
	public static int[] enemyHits;
	public static int[] enemyScore;
	public static int countAj;
	public static int bonusPoints2;
	public static int countAn;
	
	public static int chargeLimit;
	public static int cameraTarget;
    public static byte[] bytes3;
    public static int countAq;
    
    public static long[] timeStamps;
    
	public static Image cachedImage;
	public static int countAC;
	
	public static boolean flagG3;

    public static final void drawStatusPanel() {
        loadSheepImages();

        // Place 3 uses ground set 1, and every other place uses ground set 0.
        if (countB == 3) {
            drawGroundTiles(0, 0, 1);
        } else {
            drawGroundTiles(0, 0, 0);
        }

        // flagP latches so that requestPlay for the place runs once. handleAction case 14 clears
        // it for the next result.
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

        int unitX = 0;
        int unitY = 0;

        drawImage(imageI, 32, 46, 0);
        if (bonusPoints > 0)
            drawText(-1000, 87, new StringBuffer().append(getString(65577)).append(" $ ").append(bonusPoints).toString(), 0);
        else
            drawText(-1000, 87, getString(65578), 0);

        int spriteId = 1;
        int spriteFrame = (int) (getElapsedTime() / 500L % 1L);

        // Place 0 cycles 4 frames per 200 units of elapsed time. Place 3 cycles 3 frames per 100
        // units.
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
        int spriteFlags = (bytes3[countJ] == 0 ? 0 : 1);

        // Marker offsets are relative to imageI, which is drawn at (32, 46). For place 0 the
        // sprite lands at 32 + 33 - 17 = 48 and 46 + 12 - 35 = 23.
        unitX = 32 + markerX[countB] - 17;
        unitY = 46 + markerY[countB] - 35;

        drawSheep(spriteId, spriteFrame, spriteFlags, unitX, unitY);

        if (countB == 0)
        {
            updateSnow();
        }

        drawOverlay();
        
        updateAll();
    }
    
    public static final void drawScoreboard() {
    	int v = 0;
    	// With the default sizes the target is 64 - (16 + 17) = 31. Starting from -10, the first
    	// step is 41 / 10 = 4.
    	int p = (mapHeight - ((cellWidth >> 1) + barHeight));
    	// The panel moves a tenth of the gap per frame. Under 10 pixels the quotient truncates to
    	// 0, so the branches below step by one to settle exactly on p.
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
    			new StringBuffer().append(getString(65583)).append(" ").append(scoreB).append(" ")
    			.append(getString(65582)).append(" ").append(playerIndex).toString(), 0);
    	drawText(-1000, yy2+10, statusTexts[currentIndex], 0);
    }

    public static final void drawMapScene() {
        int n;
        boolean scrollingLeft = true;
        boolean scrollingRight = true;

        countAc = 0;

    	// The target scroll puts row currentRow at the left edge. With countAC 17 the cards are 99
    	// pixels apart, and row 9 needs a scroll of 0.
    	int p = (9 - currentRow) * (82 + countAC);
    	// The scroll eases by a third of the gap each frame. Once the gap is under 3 the integer
    	// step is 0, so it moves one pixel at a time and lands exactly on p, which the menu and
    	// arrows below wait for.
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
            // y does not depend on i. With barHeight 17, n is 91 and y is 0, and bottomY uses the
            // value from the last card.
            y = (n - 90) >> 1;
            drawLeagueCard(i, x, y);
        }

        bottomY = y + 36;

        // The prompt and arrows appear only after the scroll has settled exactly on the target.
        if (countE == p) {
			// flagG3 is set when countJ moves. It is cleared here with a single getElapsedTime
			// call once the view has stopped.
			if (flagG3) {
				getElapsedTime();
				flagG3 = false;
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

    public static final int computeRank() {
    	int rank = 0;
    	// Only strictly higher hit totals count, so a tie with entry 0 ranks in entry 0's favour.
    	for (int i = 1; i < countAj; i++) {
    		if (enemyHits[i] > enemyHits[0]) {
    			rank++;
    		}
    	}
    	
    	// countB holds the finishing place, and drawStatusPanel later uses it to pick the marker
    	// offset, sprite and ground set.
    	countB = rank;
    	
    	// Only the first three places earn points from bonusTable. bonusPoints2 accumulates them
    	// across calls until handleAction case 9 resets it.
    	if (rank < 3) {
    		bonusPoints = bonusTable[currentRow][rank];
    		bonusPoints2 += bonusPoints;
    	}
    	else {
    		bonusPoints = 0;
    	}
    	
    	return rank;
    }
    
    public static final int[] sortIndicesByScore() {
    	int [] order = new int[countAj];
    	boolean[] taken = new boolean[countAj];
    	
    	for (int o = 0; o < countAj; o++) {
    		// Starting at -1 lets a zero count be picked. The strict > keeps the lower index first
    		// on ties, so the order is descending and stable.
    		int hiScore = -1;
        	for (int i = 0; i < countAj; i++) {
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
    	for (int i = 0; i < countAj; i++) {
    		enemyHits[i] += enemyScore[i];
    	}
    }
    
    public static final void resetScoreDeltas() {
    	// This also clears all ten achievement flags, so every score reset starts them over.
    	achieved = new boolean[10];
    	for (int i = 0; i < countAj; i++) {
    		enemyScore[i] = 0;
    	}
    }
    
    public static final void assignDeltaRanks() {
    	resetScoreDeltas();
    	
    	for (int s = 0; s < countAj; s++) {
    		// find minimum
    		int min = countAq;
    		int idx = -1;
    		for (int i = 0; i < countAj; i++) {
    			if (deltaRanks[i] == -1)
    				continue;
    			if (deltaRanks[i] < min) {
    				min = deltaRanks[i];
    				idx = i;
    			}
    		}
    		
    		if (idx != -1) {
    			// The smallest value gets countAj points, the next countAj - 1, and so on, with
    			// ties going to the lower index. For example, with four entries, countAq above 9
    			// and values {5, 2, 9, 2}, entry 1 gets 4, entry 3 gets 3, entry 0 gets 2 and
    			// entry 2 gets 1.
    			enemyScore[idx] = countAj - s;
    			// -1 marks an entry as already ranked, so an incoming value of -1 is skipped as if
    			// ranked.
    			deltaRanks[idx] = -1;
    		}
    	}
    }
    
    /**
     * Draw methods reload these images when they are null, so releasing them only costs a reload
     * on next use.
     */
    public static final void releaseImages() {
        buttonUp = null;
        buttonDown = null;
        imageJ = null;
    }

    public static final void runScreen(int screenId) {

        clearKeys();

        int boxes[] = getFrameBoxes(screenId);

        processActions(screenId, boxes);
        
        screenLoop:
        while (screenId >= 0) {
        	
            setBank(screenId);

            // Whole frames run here until key 1 is held. Only after that does the screen's own
            // drawing below begin.
            while (enabled) {
                updateKeys();
                update();
                syncFrame();
                endFrame();
                if (isHeld(1)) {
                    enabled = false;
                    introDone = true;
                }
            }

            // Screens 2 and 21 restart slot 0 whenever it is not playing.
            if ((screenId == 2 || screenId == 21) && !isSlotPlaying(0, -1)) {
                requestPlay(0, -1);
                processSlots();
            }

            switch (screenId) {
                case 2:
                    // Until flagB is set, frame 0 of screen 2 is skipped by moving to frame 1.
                    // drawMenuList hides the up arrow to match.
                    if (!flagB && getFrameIndex() == 0) {
                        setCurrentFrame(1);
                    }
                    drawMenuList(screenId);
                    updateAll();
                    break;
                case 7:
                    drawStoryScreen();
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
                    drawRaceScreen();
                    break;
                case 15:
                    drawDetailsScreen();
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

            // Actions are taken only while the title is idle, except on screens 0 and 1, which
            // always take them.
            if (isTitleIdle() || screenId == 0 || screenId == 1) {
                int nextId = processActions(screenId, getCurrentFrame());
                
    			if (screenId == 8) {
    				if (isPressed(64)) {
    					nextId = 15;
    				}
    			}
    			
    			// A move to screen 14 falls back to screen 8 while enemyHp[0] is 0.
    			if (nextId == 14) {
    				if (enemyHp[0] == 0) {
    					nextId = 8;
    				}
    			}

                // flagQ and flagS reroute to screens 8 and 7 respectively. If confirmExit is set,
                // the whole loop returns instead.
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
                
                // Staying on the same screen skips the leave and enter actions below.
                if (nextId == screenId)
                    continue;
                
                if (nextId == 3 || nextId == 4) {
                	pickSlot(-1, -1);
                    introDone = true;
                }
                
                // Leave actions run with the old screen id before the switch, and the new screen's
                // enter actions follow.
                processActions(screenId, getFrameAltBoxes(screenId));

                screenId = nextId;

                // Screen 255 ends the loop after the leave actions but before any enter actions.
                if (nextId == 255) {
                	break screenLoop;
                }

                clearKeys();

                boxes = getFrameBoxes(screenId);

                processActions(screenId, boxes);
            }
        }
    }

    public static final void drawTiledBackground(int xPan, int yPan) {
        int startY;
        int startX;

        if (imageJ == null) {
            imageJ = loadImageById((short) -23105, (short) 26732);
        }

        // This is the same sign correction as the ground tiles, for a 46 by 69 tile. xPan -10
        // gives startX 10, which is moved back to -36.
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

    public static final void drawGroundTiles(int xPan, int yPan, int terrainId) {
        int startY;
        int startX;
        int startCol;
        int col;
        int row;
        final int groundTileSize = 14;

        // The random map is rebuilt only when the terrain changes or the tiles are null, so the
        // pattern stays fixed from frame to frame.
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
                    // Four extra slots fold back to tile 0. With four tiles, index 0 comes up 5
                    // times in 8 and each other tile once in 8.
                    groundMap[i][j] = nextRandom24() % (groundTiles.length + 4);
                    if (groundMap[i][j] >= groundTiles.length) {
                        groundMap[i][j] = 0;
                    }
                }
            }
        }

        // Java's % keeps the sign of the pan, so a negative pan gives a positive start that is
        // pulled back one tile. Pan -10 gives 10, then -4, so the first row still covers x = 0.
        startY = -(yPan % groundTileSize);
        startX = -(xPan % groundTileSize);

        if (startY > 0) {
            startY -= groundTileSize;
        }
        if (startX > 0) {
            startX -= groundTileSize;
        }

        // The 1000-tile bias keeps the dividend positive for pans down to -14000, so the division
        // floors instead of truncating toward zero. The check below covers pans further left.
        startCol = (xPan+1000*groundTileSize) / groundTileSize % groundMap[0].length;
        if (startCol < 0) {
            startCol += groundMap[0].length;
        }
        col = startCol;
        // This is the same wrap as the column, with a 100-tile bias. The 10 by 10 map repeats in
        // both directions.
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
    
    public static final void drawMenuList(int screenId) {
        if (buttonUp == null) {
            buttonUp = loadImageById((short) -5151, (short) 9778);
        }
        if (buttonDown == null) {
            buttonDown = loadImageById((short) 10427, (short) -6808);
        }
        if (isTextPage()) {
            setClip(0, 0, 128, 128);
            // On the first frame of a text page, enabled is cleared and the screen waits two
            // seconds.
            if (enabled) {
                enabled = false;
                sleepMillis(2000L);
            }
            if (screenId != 3 && screenId != 4) {
                drawTitleScreen(false);
            } else {
                setRgbColor(44, 76, 112);
                // introDone also serves as a redraw flag. The background and text are drawn only
                // on a frame after a page change, so on screens 3 and 4 the earlier text stays
                // visible.
                if (introDone) {
                    fillRect(0, 0, 128, 128);
                }
            }
            countG++;
            String text = introDone ? getFrameName(0) : "";
            // The length is taken from the first text drawn and is kept as long as it is non-zero.
            if (pageLength == 0) {
                pageLength = text.length();
            }
            // (countG & 8) is on for 8 frames and off for 8, which makes the arrows blink.
            if (countH > 0 && (countG & 8) > 0) {
                fillRect(0, 0, 128, 8);
                drawImage(buttonUp, boardSize - 3, 2, 0);
            } else {
                fillRect(0, 0, 128, 8);
            }
            // buffer30 holds page offsets. Entry countH is where this page starts and entry countH
            // + 1 is where drawWrappedText stopped. With 30 entries there is room for 29 pages.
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
            // Key 32 pages back. Key 64 pages forward, but only while text remains beyond this
            // page. Both request a redraw.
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
        // The up arrow is left out on screen 2, frame 1 while flagB is unset, because frame 0
        // cannot be reached then.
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
            // Items whose red part is 2 append a toggle state: green 0 shows enabled2 and green 1
            // shows active.
            if (extractRed(items[i]) == 2) {
                switch (extractGreen(items[i])) {
                    case 0: {
                        text2 = new StringBuffer().append(text2).append("  ").append(formatToggle(enabled2)).toString();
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

    public static final String formatToggle(boolean state) {
        // When on, the arrow follows the label. When off, it comes before the label.
        if (state) {
            return new StringBuffer().append(getString(65551)).append(">").toString();
        }
        return new StringBuffer().append("<").append(getString(65552)).toString();
    }

    // Runs each packed action in turn; stops early when an action yields screen 255.
    public static final int processActions(int screenId, int[] actions) {
        int idx = 0;
        // A null action list leaves the screen unchanged.
        if (actions == null) {
            return screenId;
        }

        // Screen 7 ignores all actions while a dialog is active.
        if (screenId == 7 && isDialogActive())  {   return screenId; }

        // Each action receives the screen id returned by the previous one, so a navigation changes
        // the context for the rest of the list.
        while (idx < actions.length
                && screenId != 255) {
            screenId = handleAction(screenId, extractRed(actions[idx]), extractGreen(actions[idx]), mirrorByte(actions[idx]));
            ++idx;
        }
        return screenId;
    }

    public final static int handleAction(int screenId, int action, int param, int action2Param) {
        // Action 1 is navigation. The parameter is the next screen id, subject to the overrides
        // below.
        if (action == 1) {
            switch (screenId) {
                case 2:
                    // flagK is set whenever 10 is chosen. Before flagB is set, the request goes to
                    // screen 7 instead.
                    if (param == 10) {
                        flagK = true;
                    }
                    if (param == 10 && !flagB) {
                        return 7;
                    }
                    return param;
                case 8:
                    // Screen 13 is reachable only when bonusPoints2 has reached levelPoints for
                    // the current row. Otherwise screen 11 is shown.
                    if (param == 13 && levelPoints[currentRow] > bonusPoints2) {
                        return 11;
                    }
                    return param;
                case 16:
                    if (isDialogActive()) {
                        return screenId;
                    }
                    return param;
                default:
                    return param;
            }
        }
        // Action 2 applies a direction or delta from action2Param to a setting or cursor.
        if (action == 2) {
            switch (param) {
                case 0: {
                    // A value of 1 stops all slots and turns enabled2 off. A value of -1 turns it
                    // on and starts slot 0. A value of 0 starts slot 0 only while enabled2 is on.
                    if (action2Param == 1) {
                        requestStopAll();
                        processSlots();
                        enabled2 = false;
                    } else if (action2Param == -1) {
                        enabled2 = true;
                        requestPlay(0, -1);
                    } else if (action2Param == 0 && enabled2) {
                        requestPlay(0, -1);
                    }
                    return screenId;
                }
                case 1: {
                    // The state flips and is saved only when the direction disagrees with the
                    // current state, so repeating the same direction does nothing.
                    if ((action2Param == 1 && active) || (action2Param == -1 && !active)) {
                        active = !active;
                        saveState();
                    }
                    return screenId;
                }
                case 2:
                    // countJ moves only while it equals countK. The wrap below always runs, which
                    // keeps countJ within 0 to countAn - 1.
                    if (countJ == countK) {
                        countJ += action2Param;
                        flagG3 = true;
                    }
                    if (countJ >= countAn) {
                        countJ = 0;
                    }
                    if (countJ < 0) {
                        countJ = countAn - 1;
                    }
                    return screenId;
                case 3:
                    // The delta is subtracted, so a positive delta moves toward row 0. The row is
                    // clamped to 0..9.
                    currentRow -= action2Param;
                    if (currentRow > 9)
                        currentRow = 9;
                    else if (currentRow < 0)
                        currentRow = 0;
                    return screenId;
                case 4:
                    if (isDialogActive())
                        return screenId;

                    // A delta of 0 triggers buyItem. The cursor stays within 0..3, and countZ
                    // follows it.
                    if (action2Param == 0) {
                        buyItem();
                    }
                    countY += action2Param;
                    if (countY > 3)
                        countY = 3;
                    else if (countY < 0)
                        countY = 0;
                    cursorMoved = true;
                    countZ = countY;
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
                    // This screen's leave actions run before startGame. An exit request then sends
                    // the loop back to screen 2.
                    processActions(screenId, getFrameAltBoxes(screenId));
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
                    flagF = true;
                    exitRequested = true;
                    flagQ = true;
                    return screenId;
                case 6:
                    flagF = true;
                    exitRequested = true;
                    exitRequested2 = true;
                    return screenId;
                case 7:
                    countJ = 0;
                    countK = 0;
                    releaseRaceImages();
                    releaseTitleImages();
                    releaseImages();
                    resetBoard();
                    unloadDustFrames();
                    prepareRace();
                    return screenId;
                case 8:
                    releaseLeagueImages();
                    unloadDustFrames();
                    return screenId;
                case 9:
                    releaseTitleImages();
                    releaseImages();
                    releaseLeagueImages();
                    resetBoard();
                    cachedImage = null;
                    bonusPoints2 = 0;
                    // Accumulated points are reset and all three flags re-enabled before league 9
                    // is set up.
                    for (int i = 0; i < 3; i++) {
                        enabledFlags[i] = true;
                    }
                    unloadDustFrames();
                    setupLeague(9);
                    return screenId;
                case 10:
                    releaseTitleImages();
                    releaseImages();
                    releaseLeagueImages();
                    unloadDustFrames();
                    // flagB is set and saved before the league setup, which makes frame 0 of
                    // screen 2 reachable from then on.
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
                    // Only when scoreB equals playerIndex are the deltas added, the place ranked
                    // and screen 18 entered. Clearing flagP lets drawStatusPanel call requestPlay
                    // again.
                    if (scoreB == playerIndex) {
                        addScoreDeltas();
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
                    if (imageM == null) {
                        imageM = loadImageById((short) -21816, (short) 26395);
                    }
                    if (imageN == null) {
                        imageN = loadImageById((short) -1919, (short) 13650);
                    }
                    countAC = 17;
                    // Subtraction binds before the shift, so with countAC 17 this is (46 - 17) >>
                    // 1 = 14.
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
                            // This fires on one call in eight. The dialog depends on which of the
                            // first four places entry 0 took, so sortIndicesByScore must return at
                            // least four entries.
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
                    // Enough points opens a dialog and goes to screen 9. Otherwise the player
                    // returns to screen 8.
                    if (bonusPoints2 >= getRequiredPoints()) {
                        startDialog(1, getString(458754));
                        return 9;
                    }
                    return 8;
                }
                case 24: {
                    // Both branches keep the screen, so the only effect is clearing flagK.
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
                    flagF = true;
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
                    resetBoard();
                    unloadFaceImages();
                    releaseSprites();
                    releaseEffects();
                    imageI = null;
                    unloadDustFrames();
                    return screenId;
                }
                case 31: {
                    releaseTitleImages();
                    releaseImages();
                    resetBoard();
                    unloadDustFrames();
                    if (!flagJ) {
                        loadGameImages(false);
                    }
                    if (bubbleImages[1] == null) {
                        loadBubbleImages();
                    }
                    if (imageM == null) {
                        imageM = loadImageById((short) -21816, (short) 26395);
                    }
                    if (imageN == null) {
                        imageN = loadImageById((short) -1919, (short) 13650);
                    }
                    countAC = 39;
                    // Subtraction binds before the shift, so with countAC 39 this is (128 - 39) >>
                    // 1 = 44. Then 44 * 300 / 1000 = 13, which leaves countAC at 26.
                    int n = (128 - countAC >> 1) * 300 / 1000;
                    countAC -= n;
                    getElapsedTime();
                    return screenId;
                }
                case 32: {
                    releaseSprites();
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

}
