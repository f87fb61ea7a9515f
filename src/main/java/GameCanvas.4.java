import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int stateCounter = 0;
    public static int stateOffset = 0;
    public static int stateIndex = 0;
    private static byte[] dataBuffer;
    private static byte[] auxBuffer;
    private static long storedTime;
    private static boolean[] flagTable;
    public static int stateCode;
    public static short resourceId;
    private static int[][][] frameTable;
    public static Image[] fontImages;
    public static int[] charWidths;
    public static int[] charOffsets;
    public static int[] fontHeights;
    public static byte[][] charMaps;
    private static long lastTime;
    public static boolean activeFlag = true;
    public static int[][] trackLengths;
    public static int[][] shoreOffsets;
    public static int[][] weatherTable;
    public static int[][] levelTypes;
    public static int[][] checkpointStyles;
    public static int[][] checkpointCounts;
    public static Image screenImage;
    public static Image overlayImage;
    public static Image frameImage;
    public static int headerHeight = 32;
    public static boolean busy;
    public static boolean labelCountdownActive;
    public static long labelCountdownStart;
    public static boolean flagB = false;
    public static boolean[] enabledFlags = {true, true, true};
    public static boolean[] toggles = new boolean[2];
    public static int centerX = 64;
    public static int centerY = 64;
    public static int checkpointStyle;
    public static int[] checkpoints;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int topMargin = 17;
    public static boolean concentration;
    public static int directionY = 7;
    public static int fenceOffset;
    public static String[] stageTitles;
    public static Image checkpointImage;
    public static Image[] arrowImages = new Image[2];
    public static Image[] hudNumerals = new Image[3];
    public static Image[] markerImages;
    public static Image leftEdgeImage;
    public static Image exitImage;
    public static Image cursorImage;
    public static Image[] bushImages;
    public static Image[] checkImages;
    public static boolean isFinalLap;
    public static long deadline;
    public static int phase;
    public static long phaseStartedAt;
    public static long updateTime;
    public static long previousTick;
    public static long currentTick;
    public static int frameDelta;
    public static boolean runForever;
    public static int currentRow = 9;
    public static int currentColumn = 0;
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
    public static int selectedSheep;
    public static int panelHeight;
    public static int listOffset;
    public static int listCount;
    public static int[] enemyTypes;
    public static boolean[] enemyDead;
    public static int[] enemyStatus;
    public static int[] enemyX;
    public static int[] enemyVelocity;
    public static int[] enemySpeed;
    public static int[] finishPlaces;
    public static int[] enemyHealth;
    public static int[] enemyScore;
    public static int[] pendingScore;
    public static int enemyCount;
    public static boolean[] enemyCharging;
    public static int coins;
    public static int[] sheepVariants;
    public static int scrollX;
    public static int scrollY;
    public static String[] faceNames;
    public static byte[] sheepStyles;
    public static int[] maxSpeeds;
    public static int[] maxHealth;
    public static int trackLength;
    public static int trackPixelLength;
    public static int shoreOffset;
    public static int coastStartX;
    public static int levelWeather;
    public static int weatherForce;
    public static int gameLevelHeight;
    public static int levelType;
    public static long[] timers;
    public static boolean finishReached;
    public static boolean raceOver;
    public static Image[][] sheepFrames;

    // ─── Основной рендеринг ───────────────────────────────────────────────────

    public static final void renderFrame() {
        int attackState = 0;

        int scrollRight = coastStartX - 85;  // лимит скролла
        int cameraRange = scrollRight - -42;
        int spriteX = 0;
        int spriteY = 0;
        int spriteFrame = 0;

        // Обновляем топбар
        int camerai = -14;
        // In dialog, finish and phases 3 and 4 the target depends on panelHeight. With panelHeight
        // 20 it is -(8)/2 + 20 = 16; otherwise it is -14 + 20 = 6.
        if (phase >= 7 && (isDialogActive() || finishReached) || isPhase(3) || isPhase(4)) camerai = -(128 - panelHeight - 100) / 2;
        camerai += 20;

        // Плавно сдвигаем camera.
        int        diff     = camerai - cameraY;
        // The camera moves a tenth of the gap each frame. Integer division makes step 0 for gaps
        // under 10, so the two branches below add a 1 px step and the camera still settles
        // exactly. A gap of 25 moves 2 px.
        int        step     = diff / 10;
        if (step     == 0 && camerai > cameraY) cameraY++;
        else if (step == 0 && camerai < cameraY) cameraY--;
        else                                     cameraY += step;

        switch (phase) {
            case 0: { // скролл стадии
                // At load, currentTick - deadline + 5000 is 0, so the camera starts at scrollRight
                // and sweeps left to -42 over 2000 ms. With coastStartX 300 the range is 257, and
                // at 1000 ms cameraX is -42 + 257 - 128 = 87.
                cameraX = -42 + cameraRange - (int)(cameraRange * (currentTick - deadline + 5000L)) / 2000;
                if (cameraX < -42) cameraX = -42;
                // deadline is load time plus 5000 ms, so this switches to phase 1 2000 ms after
                // load, when the sweep has just reached -42.
                if (currentTick > deadline - 3000L)
                    setPhase(1);
                break;
            }
            case 1: {

                if (-42 < cameraX)
                    cameraX = -42 + laneToScreenX(trackLength);
                int landed = 0;
                for (int i = 0; i < enemyCount; i++) {
                    // Entries beyond the track length move back 10001 units per frame and clamp at
                    // it. The rest count as landed.
                    if (enemyX[i] > trackLength) {
                        enemyX[i] = enemyX[i]     - 10001;
                        if (enemyX[i] < trackLength) enemyX[i] = trackLength;
                    }
                    else landed++;
                }
                // The phase changes only when exactly four entries are at or below the track
                // length.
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

                // Phases 2–5 pin the first four entries to the track length and then fall through
                // to the camera logic of 6 and 7. enemyX must hold at least four entries.
                for (int i = 0; i < 4; i++) enemyX[i] = trackLength;
            }
            case 6:
            case 7: {

                // Ищем участника с наименьшей позицией
                int target = 0;
                // Starting above any normal position makes the lowest enemyX win. If no entry is
                // lower, target stays 0.
                int maxX   = trackLength + 9999;
                for (int i = 0; i < enemyCount; i++) {
                    if (enemyX[i] < maxX) {
                        maxX   = enemyX[i];
                        target = i;
                    }
                }
                int enemyScreenX  = laneToScreenX(target) - 42;
                int basepointX;
                if (!enemyDead[0]) basepointX = laneToScreenX(enemyX[0]) - 42;
                else basepointX = laneToScreenX(enemyX[target]) - 42;
                if (raceOver && !concentration && !enemyDead[0])
                {
                    if (!raceOver) cameraX += (basepointX + (enemyScreenX - basepointX) / 8 - cameraX) / 3;
                }
                else {
                    cameraX += basepointX - cameraX;
                    // Дрожание, когда быстро едем
                    int shaking  = directionY * enemySpeed[target] / maxSpeeds[enemyTypes[target]];
                    cameraX += shaking;
                }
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
        if (checkpointStyle == 2) drawCheckpoints(cameraX, cameraY);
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

            switch (enemyStatus[individualIndex]) {
                case 0: {
                    if (enemyX[individualIndex] != trackLength) {
                        sprites    = 3;
                        // 50 ms per frame over 4 frames repeats every 200 ms. A modulo of 1
                        // elsewhere always gives frame 0.
                        frame   = (int)(updateTime / 50L % 4L);
                    }
                    else {
                        sprites    = 1;
                        frame   = (int)(updateTime / 500L % 1L);
                    }
                    break;
                }
                case 1: {

                    // The faster sprite set is used above two thirds of this entry's max speed.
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
            // Only style 2 offsets the sprite vertically by velocity, scaled to pixels.
            if (checkpointStyle == 2) sinY = enemyVelocity[individualIndex] / 6875;
            int enemyScreenX  = -35 - cameraX + laneToScreenX(enemyX[individualIndex]);
            // За краем экрана рисуем указатель вместо участника
            if (enemyScreenX    < -35) {
                drawImage(leftEdgeImage, 0, 20 + ranked[individualIndex] * 25 - cameraY + 5, 0);
            } else if (enemyScreenX > 128) drawImage(exitImage, 121, 20 + ranked[individualIndex] * 25 - cameraY + 5, 0);
            else {
                if (individualIndex   == 0) {
                    int blinkFrame    = (int)(now() / 250L % 2L);
                    int markerX    = enemyScreenX + 7;
                    int markerY    = sinY - 6 + 8 + ranked[individualIndex] * 25 - cameraY + 26;
                    drawImage(markerImages[blinkFrame], markerX, markerY + 6, 0);
                }
                drawSheep(sprites, frame, sheepVariants[individualIndex], enemyScreenX, sinY - 6 + 8 + ranked[individualIndex] * 25 - cameraY + 6);
            }

            // спавним эффекты
            if (enemyStatus[individualIndex] == 1 && !runForever) spawnEffect(individualIndex, enemyScreenX + cameraX - -17, 33 + ranked[individualIndex] * 25 + 6);
            int finishX = scrollRight - cameraX;
            if (finishX > scrollRight) finishX = scrollRight;
            int labelX = 10 + finishX;
            if (finishPlaces[individualIndex] >= trackLength)
                drawText(labelX, 28 + ranked[individualIndex] * 25 - cameraY, getString(65573), 0);
        }

        // Места на финише
        for (int i = 0; i < enemyCount; i++) {

            int individualIndex = sorted[i];

            // Places 1 to 9 get a badge, centred by half the difference between the 16 px cursor
            // and the glyph size.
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
                        // The bar is at most 28 px inside a 30 px frame. maxHealth 280 with health
                        // 140 gives 140 / 10 = 14 px. maxHealth must be at least 28, or the
                        // divisor is zero.
                        d /= (maxHealth[enemyTypes[i]] / 28);
                        fillRect(x + 1, y + 13 + 2 + 1, d, 2);
                    }
                }
                // Phases 1–3 return here and never reach showRaceEnd.
                return;
            }
            // Phase 4 also sets finishReached, then falls through to the race end screen shared
            // with 7 and 8.
            case 4:
                finishReached = true;
            case 7:
            case 8:
                showRaceEnd();
                break;
            case 5:
                raceOver = true;
                finishReached = false;
                drawText(-1000, centerY, getString(65581), 0);
                return;
            case 6:
                drawTransition((int) getPhaseElapsed());
                return;
            default:
                break;
        }
    }

    public static final void drawTransition(int transitionTime) { // анимация начинается после 700 мс
        // Nothing moves for the first 700 ms. After that the spacing loses 1 px per 40 ms, the
        // square loses 1 px per 60 ms down to a floor of 3, and the block slides right half a
        // pixel per ms.
        int      elapsed = transitionTime - 700;
        int      spacing = 5;
        int      shadow   = 5;
        // The grid is centred for the initial 5 px spacing, so grid needs at least one row.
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

    public static final void resetGame() {
        for (int i = 0; i < 3; i++)
            enabledFlags[i] = true;

        coins       = 0;
        flagB       = false;
        currentRow  = 9;
        currentColumn = 0;
    }

    // ─── Чекпоинты ────────────────────────────────────────────────────────────

    public static final void drawCheckpoints(int cameraX, int cameraY) {
        for (int i = 0; i < checkpoints.length; i++) {
            int checkpointX    = laneToScreenX(checkpoints[i]);
            for (int j = 0; j < 4; j++)
                drawImage(checkpointImage, checkpointX - cameraX - 7, 20 - cameraY + j * 25 + 6, 0);
        }
    }

    public static final void drawCoinBar() {
        setColor(0x9B9B9B);
        // The bar is topMargin px high at the bottom, with a dark line and then a mid-gray line
        // along its top edge.
        fillRect(0, 128 - topMargin, 128, topMargin);
        setColor(0);
        drawLine(0, 128 - topMargin - 1, 128, 128 - topMargin - 1);
        setColor(0x6E6E6E);
        drawLine(0, 128 - topMargin, 128, 128 - topMargin);
        setColor(0xffffff);
        drawText(-1000, 128 - topMargin + 1, "$ " + coins, 0);
    }

    public static final void drawBackdrop(int cameraX, int cameraY) {

        cameraY -= 4;
        // Заборчик
        fenceOffset = 8 - cameraY;
        // After cameraY -= 4 the loop starts at screen-independent y 8 and steps 25, giving rows
        // at 8, 33, 58, 83 and 108 to match the lane rows.
        for (int y = fenceOffset + cameraY; y < 125; y += 25) {
            drawImage(checkImages[levelType >> 1], -cameraX, y - cameraY, 0);
            drawImage(checkImages[levelType >> 1], trackPixelLength - cameraX, y - cameraY, 0);
        }

        // The clip keeps bushes from 20 px before the track start to 30 px past its end.
        setClip(-20 - cameraX, 0, trackPixelLength + 20 + 30, 128);

        // Кустики
        for (int i = 0; i < 5; i++) {
            for (int j = -20 - cameraX; j < trackPixelLength - cameraX + 30; j += 55) {
                drawImage(bushImages[levelType >> 1], j, 20 + i * 25 - cameraY, 0);
            }
        }

        setClip(0, 0, 128, 128);

        int top  = 18 - cameraY;
        // The three numerals sit 47 px apart, counting back from the track end.
        drawImage(hudNumerals[0], trackPixelLength - 5 - 47 - cameraX, top - 15, 0);
        drawImage(hudNumerals[1], trackPixelLength - 5 - 94 - cameraX, top - 15, 0);
        drawImage(hudNumerals[2], trackPixelLength - 5 - 141 - cameraX, top - 15, 0);
    }

    public static final void showStageMenu(int npcId) {
        int[] stringSets = {3, 4, 5};
        String[] strings = loadStrings(stringSets[npcId], -1);
        setClip(0, 0, 128, 128);
        int cameraX     = -42 + laneToScreenX(trackLength);
        int characterY    = 0;
        int characterX    = trackLength;
        int selection = 0;
        loadSheepImages();
        // Every exit from this method, including the early one on key 4, undoes this pause.
        setPaused(true);
        for (int textIndex = 1; textIndex <= strings.length; textIndex++) {

            startDialog(1, strings[textIndex - 1]);
            // From the third string on, the shown character moves to a different spot and the
            // camera follows it. npcId must be 0 to 2 for stringSets.
            if (textIndex >= 3) {

                if (npcId == 2) {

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

                handleInput(2, 1, true);
                if (isReleased(4)) {
                    setPaused(false);
                    return;
                }

                setClip(0, 0, 128, 128);
                drawGroundTiles(cameraX, -20, 0);
                if (checkpointStyle == 2) drawCheckpoints(cameraX, -20);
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
                drawImage(markerImages[blinkFrame], sheepX + 7, 52 - cameraY + 26, 0);
                int variant = 0;
                drawSheep(id, 0, sheepStyles[selectedSheep] == 0 ? 0 : 1, sheepX, 72);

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
                updateAll();
            }
            while (!isReleased(1));
        }
        setPaused(false);
    }

    public static final void restartLevel() {
        loadLevel(10);
        startGame();
    }

    // ─── Обратный отсчёт ──────────────────────────────────────────────────────

    public static final void updateCountdown() {
        int shown = 0;
        long elapsed = currentTick - labelCountdownStart;
        // 3999 makes the first second show 3. Elapsed 0 to 999 shows 3, 1000 shows 2, and at 3000
        // the result is 0 and the countdown ends.
        int  seconds = (int)((3999L - elapsed) / 1000L);
        if (seconds <= 0) {
            // On expiry this also clears runForever, so frameDelta starts advancing time again.
            labelCountdownActive = false;
            runForever     = false;
            labelCountdownStart = 0L;
            return;
        }
        drawMenuFrame(-1000, -10, 1);
        drawText(-1000, 3, "" + seconds, 0);
    }

    public static final void updateTimer() {
        previousTick = currentTick;
        currentTick  = getElapsedTime();
        // Если runForever – delta = 0, время не идёт
        if (runForever)
            frameDelta = 0;
        else {
            // The delta is capped at 50 ms, so a stall or pause cannot make animation jump.
            // updateTime advances only by these capped deltas, and not at all while runForever is
            // set.
            frameDelta = (int)(currentTick - previousTick);
            if (frameDelta > 50) frameDelta = 50; // ограничение при рывке/паузе
        }
        updateTime += (long) frameDelta;
    }

    // ─── Игровая фаза ─────────────────────────────────────────────────────────

    public static final void setPhase(int newPhase) {
        // getPhaseElapsed counts from this tick, so a phase change restarts the timing of
        // transition animations.
        phaseStartedAt = currentTick;
        phase      = newPhase;
    }

    public static final long getPhaseElapsed() { return currentTick - phaseStartedAt; }

    public static final boolean isPhase(int expected) { return phase == expected; }

    // ─── Инициализация стадии ─────────────────────────────────────────────────

    public static final void loadStage() {

        trackLength   = toFixed(trackLengths[currentRow][currentColumn]);
        // Dividing by 6875 turns track units into pixels, the same scale used for sinY and
        // coastStartX.
        trackPixelLength = trackLength / 6875;
        shoreOffset         = -toFixed(shoreOffsets[currentRow][currentColumn]);
        coastStartX  = trackPixelLength - shoreOffset / 6875;  // x берега в пикселях
        levelWeather          = weatherTable[currentRow][currentColumn];
        weatherForce    = toFixed(150 + levelWeather * 150);
        gameLevelHeight          = 0;
        levelType           = levelTypes[currentRow][currentColumn];
        checkpointStyle      = checkpointStyles[currentRow][currentColumn];
        checkpoints  = new int[checkpointCounts[currentRow][currentColumn]];
        for (int i = 0; i < checkpoints.length; i++)
            checkpoints[i] = (i + 2) * (trackLength / (checkpoints.length + 2));

        currentTick = getElapsedTime();
        isFinalLap  = false;
        // Phase 0's camera sweep and the phase 1 switch are timed against this deadline.
        deadline = currentTick + 5000L;
        startWave();
    }

    public static final boolean updateTimeLimit() {
        // Проверяем лимит времени
        if (!isFinalLap && currentTick > deadline)
            isFinalLap = true;

        return updateEnemies(3500);
    }

    public static final void drawMessage(String title, int subType) {
        setClip(0, 0, 128, 128);
        // The image loads once, on first use, and is kept after that.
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
        // With headerHeight 32 this is (128 - 109) / 6 = 3, so the 77 px panel starts at 35.
        int w     = (128 - (77 + headerHeight)) / 6;
        int y     = headerHeight + w;

        setColor(0x282828);
        fillRect(16, y, 96, 77);
        y++;

        // Four rows 18 px high on a 19 px step fill 1 + 57 + 18 = 76 px of the 77 px panel. All
        // arrays passed in need four entries.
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
                    // Once labelCount is set it carries over to later rows, even where tableValues
                    // is negative. Mode 2 never reads bonusValues, so null is accepted there.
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

    public static final void showUnitSelect() {
        int[] order = sortIndicesByScore();
        int[] label     = new int[4];
        String[] scoreboard = new String[4];
        int player  = 0;
        int firstSlot = 0;
        int lastSlot = 0;
        for (int i = 0; i < enemyCount; i++) {
            int individualIndex = order[i];
            // The highlighted row is the position of entry 0 in the sorted order.
            if (individualIndex == 0) player  = i;
            scoreboard[i]  = faceNames[enemyTypes[individualIndex]];
            label[i] = enemyScore[individualIndex];
        }
        drawMessage(getString(65579), 0);
        drawOptionList(2, player, scoreboard, label, null);
        isDialogDone();
        updateAll();
    }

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
            // Places 1 to 4 map to rows 0 to 3. Any other value takes the next free row from the
            // bottom, and places must be distinct or rows get overwritten.
            int individualIndex = finishPlaces[i] - 1;
            if (individualIndex > 3 || individualIndex < 0) individualIndex = freeSlot--;
            if (i == 0) player = individualIndex;
            playerLabelStatic[individualIndex] = faceNames[enemyTypes[i]];
        }
        // Only rows above the ones taken from the bottom get a prize. With four entries and one
        // without a place, rows 0 to 2 get 4, 3 and 2.
        for (int i = 0; i < enemyCount && i <= freeSlot; i++) {
            scoreboard[i] = 4 - i;
        }
        drawMessage(getString(65587), 0);
        drawOptionList(0, player, playerLabelStatic, label, scoreboard);
        updateAll();
    }

    public static final boolean stepUpgradeAnimation() {
        boolean completed   = false;
        int disappearingItemIdx = 0;
        int disappearingItemPlus = 0;
        // раз в секунду переводим по одному очку из начисления в счёт
        if (now() > nextTallyTime) {
            // If the tick is more than 5000 ms late, nothing transfers and the timer is only
            // re-armed. With the initial nextTallyTime of 0, the first call normally just
            // schedules.
            if (now() < nextTallyTime + 5000L) {
                // completed stays true only on a tick that finds nothing pending for any entry.
                completed   = true;
                for (int i = 0; i < enemyCount; i++) {
                    if (pendingScore[i] > 0)  {
                        pendingScore[i]--;
                        enemyScore[i]++;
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
            label[i] = enemyScore[individualIndex];
            scoreboard[i]  = pendingScore[individualIndex];
        }
        drawMessage(null, 0);
        drawOptionList(1, player, playerLabelStatic, label, scoreboard);
        updateAll();
        return completed;
    }
}
