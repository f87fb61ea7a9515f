import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas
	implements Runnable
{
	public static GameCanvas instance;
	public static int modeValue = 0;
	public static int phaseValue = 0;
	public static int stepValue = 0;
	private static byte[] dataBytes;
	private static boolean[] stateFlags;
	private static Player[] players;
	public static byte[] resourceBytes;
	public static short currentId;
	private static int[][][] tableSets;
	private static int[][] tables;
	public static int[] fontMetrics;
	public static int[] fontSpacing;
	public static int[] fontHeights;
	public static short[][] shortTables;
	public static byte[][] byteTables;
	private static long savedTime;
	public static boolean enabledFlag = true;
	public static Image mainImage;
	public static boolean readyFlag;
	public static boolean[] optionFlags = {true, true, true};
	public static boolean[] levelFlags = {false, false, false, false, false, false, false, false, false, false};
	public static int boardSize = 64;
	public static int slideDistance = 64;
	public static int barHeight = 17;
	public static Image panelImage;
	public static Image[] arrowImages = new Image[2];
	public static Image[] checkImages;
	public static boolean menuFlag;
	public static int currentRow = 9;
	public static int stageIndex = 0;
	public static int[] costTable;
	public static Image hud = null;
	public static int menuCount;
	public static Image buttonUp;
	public static Image buttonDown;
	public static Image[] groundTiles;
	public static boolean panelDrawn;
	public static int currentSheep;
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
	public static int dialogHeight;
	public static int dialogHiddenY;
	public static int dialogShownY;
	public static int narratorFrame;
	public static boolean dialogOpen;
	public static Image[] narratorImages;
	public static Image moreIcon;
	public static String dialogText;
	public static int charIndex;
	public static int coinCount;
	public static int activeKind;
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
	public static int bounceOffset;
	public static int bounceVelocity;
	public static int slideOffset;
	public static long animStart;
	public static long frameTime;
	public static long pauseStart;
	public static int bonusPoints2;
	public static String[] faceNames;
	public static byte[] sheepVariants;
	public static int[] fitnessLevels;
	public static int[] hungerLevels;
	public static int[] energyLevels;
	public static int[] happinessLevels;
	public static int[] bonusLevels;
	public static int[] extraLevels;
	public static boolean restartTimer;
	public static Image[][] spriteSheets;
	public static int[] waveTable;
	    
	/**
	 * Stages 0..4 give menuCount 1..5. Any other value changes nothing.
	 */
	public static final void setStage(int stage)
	{
		if(stage == 0)
		{
			loadText((short)133);
			menuCount = 1;
		}
		
		if(stage == 1)
		{
			loadText((short)-24943);
			menuCount = 2;
		}
		
		if(stage == 2)
		{
			loadText((short)-9097);
			menuCount = 3;
		}
		
		if(stage == 3)
		{
			loadText((short)3400);
			menuCount = 4;
		}

		if(stage == 4)
		{
			loadText((short)20266);
			menuCount = 5;
		}
	
	}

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
		// With boardSize 64 this is 14. drawStatPanel later overrides it with 17.
		buttonX = ((boardSize - 35) >> 1);
		panelDrawn = false;
	}

	/**
	 * bubbleImages must already hold an array of at least 3.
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

	public static final void releasePanelImages()
	{
		leftArrow = null;
		cancelIcon = null;
		faceImages = null;
		buttonUp = null;
		buttonDown = null;
		groundTiles = null;
		// A fresh empty array, not null, so loadBubbleImages can still index it.
		bubbleImages = new Image[3];
	}

	public static final void updateIntroScene() 
	{
		if (isReleased(8) || isReleased(16)) {
			faceDirty = true;
			getElapsedTime();
		}

		if (shownSheep != currentSheep) {
			shownSheep = currentSheep;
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
		// The full panel is drawn only on the first frame or after the face changes.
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
			drawFace(shownSheep, faceOffset + boardSize, 57);
			setClip(0, 0, 128, 128);
			drawArrows(true, true);

			i = 0;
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
		// An active dialog forces the panel to be redrawn in full on the next frame.
		if (isDialogActive()) {
			panelDrawn = false;
			pickSlot(2, -1);
		}
		updateAll();
	}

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
	 * This returns the first stat index from i upward whose level is exactly 1, or -1 if there is
	 * none.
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
	 * The level is clamped to 0..5. Filled dots come first, then one animated dot for the next
	 * level, then empty dots, 10 px apart. The returned level excludes the animated dot.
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
			// Three frames cycle every 200 ms, centred in a 12x11 cell.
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
	 * Integer division truncates, then the result is clamped to 0..5, so values below the base
	 * give level 0. The step k must not be zero. Example: getLevel(52000, 38000, 7000) = 14000 /
	 * 7000 = 2.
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
		// Clearing talkStart restarts the narrator animation on the next shown text.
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

	public static final void startDialog(int kind, String dialog) 
	{
		// A new dialog is ignored while another is pending. Kind 10, a close request, is taken
		// only while a dialog is active.
		if (pendingKind == 0 && (kind != 10 || activeKind != 0)) 
		{
			pendingKind = kind;
			charIndex = 1;
			coinCount = 0;
			dialogText = dialog;
			loadNarratorImages();
		}
	}

	public static final int updateDialog() 
	{
		if (narratorImages == null) {
			loadNarratorImages();
		}
		if (activeKind == 0 && pendingKind == 0) {
			return 0;
		}
		// These flags force the screen behind the box to be redrawn in full next frame.
		cursorMoved = true;
		panelDrawn = false;
		// When a request arrives while a box is shown, the box is reset to hidden at once. A
		// pending 10 ends the dialog there.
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
			// The box rises 15% per frame, clamped to 100, so it takes 7 frames. Only then does
			// the text appear, all of it at once.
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
				// The sound plays only for a kind-1 dialog once dialogOpen is already set. buyItem
				// clears the flag first, so its message stays silent and it plays its own sound.
				if (activeKind == 1 && dialogOpen) {
					requestPlay(9, 1);
				} else {
					dialogOpen = true;
				}
			}
		}
		dialogY = dialogHiddenY + ((dialogShownY - dialogHiddenY) * slideProgress) / 100;
		setClip(0, dialogY, 128, dialogHeight);
		setColor(0xffffff);
		fillRect(0, dialogY, 128, dialogHeight);
		setColor(0x000000);
		drawLine(0, dialogY, 128, dialogY);
		setColor(0x969696);
		drawLine(0, dialogY - 1, 128, dialogY - 1);
		// The layout widths below always use frame 0, before the animated frame is chosen.
		narratorFrame = 0;
		int j = 0;
		if (textVisible) {
			if (talkStart == 0L) {
				talkStart = now();
			}
			// The returned index is where drawing stopped. coinCount is the start of the current
			// page.
			j = drawWrappedText(dialogMargin + 12, dialogY + dialogMargin, 128 - dialogMargin * 3 - 10 - narratorImages[narratorFrame].getWidth(), dialogHeight - dialogMargin * 2, dialogText, 1, coinCount, charIndex, false);
			charIndex = j;
			// Masking with 512 blinks the "more" icon, 512 ms on and 512 ms off.
			if (charIndex < dialogText.length() && (now() & 512L) > 0L) {
				setClip(0, dialogY, 128, dialogHeight);
				drawImage(moreIcon, 128 - narratorImages[narratorFrame].getWidth() - dialogMargin, dialogY + dialogHeight - 5 - 1, 0);
			}
			// If text remains, the next page starts where this one stopped. talkStart is cleared
			// so the narrator talks again.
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
			// The narrator alternates frames every 150 ms for the first 2 s of each page.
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

	public static final boolean isDialogDone() 
	{
		int i = updateDialog();
		// Pressing key 1 over a shown box requests a close. If the box is still sliding in, its
		// kind is promoted to active so updateDialog runs the close branch next frame.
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

	public static final void updateGame() {
		int j = 0;
		int _y = j + 28;
		if (cursorMoved) {
			drawMessage(getString(131072), -5);
			cursorMoved = false;
		} else {
			drawHeader(true);
		}
		// ambientCount holds last frame's row, so the doubling happens once, on the change from
		// row 1 to row 8, not on every frame.
		if (ambientCount == 1 && currentRow == 8) {
			bonusPoints2 *= 2;
		}
		ambientCount = currentRow;
		setColor(0xffffff);
		int i = currentSheep;
		int k = shownStat;
		int l = swipeOffset;
		int _j;
		if (l < 0) {
			// The index is length * |offset| / 4000, so swipeOffset must stay within -3999..3999.
			// Negative offsets mirror the wave. Example: length 64 and offset 1000 give index 16.
			_j = -waveTable[(waveTable.length * -l) / 4000];
		} else {
			_j = waveTable[(waveTable.length * l) / 4000];
		}
		// The wave value is scaled to 102/1000 before it shifts the panel sideways.
		int mod = (_j * 102) / 1000;
		_j = j + boardSize - 44;
		drawStatPanel(k, i, _j + mod, 22);
		if (l == 0 && k == selectedStat) {
			if (restartTimer) {
				getElapsedTime();
				restartTimer = false;
			}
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
		// Hints are stepped through one per closed dialog, from list 12 after a purchase and list
		// 6 otherwise. -1 stops the hints.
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
		// While the box is even partly up, holding key 1 asks it to close. Key 4096 drops it at
		// once and cancels the remaining hints.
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
		drawImage(hud, j, i, 0);
	}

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
		// A black frame 1 px wider on each side of the 60x36 scene.
		fillRect(k + 14 - 1, l1 - 1, 62, 38);
		drawStatScene(k + 14, l1, i);
		bottomY = l1 + 9 - 1;
		int i2 = l1 + 41;
		drawLevelDots((k - 1) + 19, i2, getStat(i, j), statBases[i], statSteps[i], true);
		int j2 = i2 + 16;
		j2 -= 2;
		int level = getStatLevel(i, j);
		setClip(0, 0, 128, 128);
		// costTable is indexed by level, so no price is shown at level 5.
		if (level < 5) {
			String s = (new StringBuffer()).append("$ ").append(costTable[level]).toString();
			drawText(k + (89 - measureText(s, 0) >> 1), j2, s, 0);
		}
		return i1;
	}

	public static final void drawStatScene(int j, int k, int i) {
		int l = 60;
		int i1 = 36;
		setClip(j, k, l, i1);
		drawGroundTiles(-j + sceneScroll[i], 0, 0);
		sceneScroll[i] += sceneSpeed[i];
		int j1 = 0;
		int k1 = 0;
		int i2 = sheepVariants[currentSheep] == 0 ? 0 : 1;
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
				// Over a 3000 ms loop the sheep stands for 1000 ms, then walks right 1 px per 10
				// ms.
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
				// The sheep walks in for 1500 ms, arriving at the arrow, then plays frames 6..8.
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
			// This mirrors the left button's position across the 128 px width.
			int j = 128 - buttonX - 5;
			drawImage(cancelIcon, j, bottomY, 0);
		}
	}

	/**
	 * This returns the cost for the lowest level among the four stats, or 0x6fffffff when all four
	 * are at level 5.
	 */
	public static final int findLowestStat() {
		int i = currentSheep;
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

	public static final void buyItem() {
		int i = 0;
		int j = currentSheep;
		if (selectedStat == 0) {
			i = getLevel(hungerLevels[j], 1310720, 163840);
		} else if (selectedStat == 1) {
			i = getLevel(fitnessLevels[j], 557056, 229376);
		} else if (selectedStat == 2) {
			i = getLevel(happinessLevels[j], 38000, 7000);
		} else if (selectedStat == 3) {
			i = getLevel(energyLevels[j], 64421888, 32243712);
		}
		// Level 5 is the maximum, so only levels 0..4 can be bought, and only if points cover
		// costTable[level].
		if (i <= 4 && costTable[i] <= bonusPoints2) 
		{
			dialogOpen = false;
			startDialog(1, getCyclicString(13));
			endFrame();
			bonusPoints2 -= costTable[i];
			boughtItem = true;
			requestPlay(4, 1);
			// Each branch adds exactly one step, raising the stat one level. Happiness also raises
			// bonusLevels and extraLevels.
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
	 * The anchors are spread evenly over the duration. Positions before 0 return the first anchor,
	 * and positions at or past the duration return the last. Example: 5 anchors, duration 1200,
	 * pos 300 gives l = 1 and k1 = 240, so the result is a1 + (a2 - a1) * 60 / 240.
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
		// The scene slides up linearly over 2000 ms. With slideDistance 64, it has 48 px left
		// after 500 ms, and it is clamped at 0.
		slideOffset = slideDistance - (slideDistance * (int) (frameTime - animStart)) / 2000;
		if (slideOffset < 0) {
			slideOffset = 0;
		}
		setColor(99, 169, 252);
		fillRect(0, 0, 128, 128);
		// Positions run over a 3000 ms cycle, but the path lasts only 1200 or 2000 ms. For the
		// rest of each cycle the object holds still on its last anchor.
		int l = interpolate(cloudXs, (int) (frameTime % (3000L)), 1200);
		int i1 = interpolate(cloudYs, (int) (frameTime % (3000L)), 1200);
		int k1 = interpolate(sheepXs, (int) (frameTime % (3000L)), 2000);
		int l1 = interpolate(sheepYs, (int) (frameTime % (3000L)), 2000);
		int i2 = (int) ((frameTime / 60L) % 5L);
		// While the sheep is above its resting y, jump frames 5..9 are chosen by time since the
		// jump began. Otherwise frames 0..4 cycle every 60 ms. pauseStart is cleared on landing so
		// the next jump starts at frame 5.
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
		// The draw order decides whether the flyer passes in front of or behind the ground and
		// sheep.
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
			// Velocity grows by 100 >> 6 = 1 per frame. On reaching the rest line it reverses and
			// keeps 80%, truncated: 10 becomes -8. Small speeds truncate to 0, which is what lets
			// the bounce end.
			int gravty = 100;
			bounceVelocity += gravty >> 6;
			int bouncForce = 80;
			bounceOffset += bounceVelocity;
			if (bounceOffset > 0) {
				bounceOffset = 0;
				bounceVelocity = -bouncForce * bounceVelocity / 100;
			}
			drawImage(logoImage, 11, bounceOffset * 54 / 100, 0);
			// The press-key image is shown and true is returned only once the logo is fully at
			// rest.
			if (bounceOffset == 0 && bounceVelocity == 0) {
				drawImage(pressKeyImage, 8, 100, 0);
				return true;
			}
		}
		if (isPressed(1)) {
			slideOffset = 0;
			bounceOffset = 0;
			bounceVelocity = 0;
			// Moving animStart back 2000 ms makes the next slide computation reach 0 at once, so a
			// key press skips the intro.
			animStart -= 2000L;
		}
		return false;
	}

	public static final void drawTitleBackground() {
		if (logoImage == null) {
			loadMenuImages();
		}
		setColor(99, 169, 252);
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

}
