import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static GameCanvas instance;
    public static int keysPrevious = 0;
    public static int frame = 0;
    private static byte[] fileBuffer;
    private static long startTime;
    private static boolean[] cellHidden;
    private static Sound[] sounds;
    public static DataInputStream input = null;
    public static int entryLength;
    public static byte[] textData;
    public static int cachedStringIndex = -1;
    public static short cursor;
    private static boolean[] bankLooping;
    public static Image[] images;
    public static byte[][] resourceBytes;
    public static Graphics graphics;
    private static long lastFrameTime;
    public static boolean active = true;
    public static int[] angles;
    public static int[][] cellStates;
    public static int[][] cellFlags;
    public static Image bannerImage;
    public static boolean showBanner;
    public static long phaseStartTime;
    public static boolean keyLocked = false;
    public static int currentIndex;
    public static int[] checkpoints;
    public static int laneWidth = 20000;
    public static boolean playerStarted;
    public static Image cursorImage;
    public static boolean dirty;
    public static long deadline;
    public static int combo;
    public static long elapsedBase;
    public static boolean demo;
    public static int currentRow = 9;
    public static int playerIndex = 0;
    public static int roundNumber = 0;
    public static int levelCount = 10;
    public static int playerCharacter;
    public static boolean dialogOpen;
    public static int bottomY;
    public static int buttonX;
    public static int bounceOffset;
    public static int bounceVelocity;
    public static int scrollX;
    public static int scrollY;
    public static int cameraX;
    public static int cameraY;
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
    public static boolean[] enemyFired;
    public static boolean[] enemyDead;
    public static int[] enemyState;
    public static int[] enemyX;
    public static int[] enemyPrevX;
    public static int[] enemyVelocity;
    public static int[] enemySpeed;
    public static int[] enemyAccel;
    public static int[] deltaRanks;
    public static int[] enemyHp;
    public static int[] enemyMaxHp;
    public static int[] enemyHits;
    public static int[] enemyScore;
    public static int racerCount;
    public static boolean[] enemyCharging;
    public static int selectedItem;
    public static int crashSoundState;
    public static int[] enemyBoss;
    public static boolean raceFinished;
    public static int[] enemyTimer;
    public static int nextFinishPosition;
    public static boolean playerCrashed;
    public static int opponentBase;
    public static int chargeLimit;
    public static int cameraTarget;
    public static String[] faceNames;
    public static byte[] characterFlags;
    public static boolean dataLoaded;
    public static int[] accelRates;
    public static int[] maxSpeeds;
    public static int[] energyLevels;
    public static int[] dragRates;
    public static int[] maxDrag;
    public static int[] minDrag;
    public static int[] weightFactors;
    public static int[] conditionFactors;
    public static int trackLength;
    public static int screenTrackWidth;
    public static int barrierX;
    public static int difficultyStep;
    public static int damageFactor;
    public static int conditionIndex;
    public static int surfaceIndex;
    public static int[] surfaceFactors;
    public static Image[] dustFrames;
    public static long[] timeStamps;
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
    public static int displayedHp;
    public static int hpAnimTimer;

    public static final void drawSparkles() {
        setColor(0xc8c8c8);
        for (int i = 0; i < 4; i++) {
            // A sparkle respawns once it falls below 128, or while it still sits at 0,0 from
            // startup. In demo mode, sparkles neither respawn nor move.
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

    public static final void updateSnow() {
        for (int i = 0, size; i < 40; i++) {
            // A color of 0 marks a flake that has not been placed yet.
            if (snowColor[i] == 0 || snowY[i] > 128) {
                snowColor[i] = colors[nextRandom24() % colors.length];
                snowPhase[i] = nextRandom24() % 40;
                snowX[i] = nextRandom32() % 128;
                snowY[i] = -nextRandom32() % 128;
                snowSize[i] = 8 + nextRandom24() % 7;
            }
            // Speeds are scaled from a 176 basis to 128. A roll of 1 gives 0 and the flake holds
            // still for that step, while 5 gives 3.
            snowY[i] += ((1 + nextRandom24() % 5) * 128) / 176;
            snowX[i] += (nextRandom24() % 3) - 1;
            snowPhase[i] += 4 + (nextRandom24() % 5);
            if (snowPhase[i] >= 40) {
                snowPhase[i] = 0;
                snowColor[i] = colors[nextRandom24() % colors.length];
            }
            // The height rises from phase 0 to 20 and falls back to 0 by phase 40. At phase 20
            // that is 5, drawn as 3 after scaling.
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
     * against enemyChance when dirty, or once the time passes deadline+2000. A running racer fires
     * near checkpoints, or when its predicted stopping point reaches the target.
     */
    public static final boolean shouldFire(int index) {
        switch (enemyState[index]) {
        case 0:
            enemyAim[index] = -1;
            if (!dirty && currentIndex != 1) {
                // Outside the dirty state, an idle racer fires with about a 1 in 1024 chance per
                // call.
                if ((nextRandom32() & 1023) == 1023) {
                    return true;
                }
            }
            if (dirty) {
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
                // A racer between one and eight lanes before a checkpoint gets fifteen times the
                // usual firing chance.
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
                decel = fixedMultiply(decel, surfaceFactors[surfaceIndex]);
                decel = fixedMultiply(decel, 190000);
                speed -= fixedMultiply(decel, 3500);
            }
            int target = 0;
            if (currentIndex == 0 || currentIndex == 2) {
                int range = 0 - barrierX;
                // At full HP, 5*hp/energy is 5, so the damage term vanishes. With weight 3 and
                // barrierX -45000, the target is -(18)*45000/45 = -18000. Each fifth of energy
                // lost moves the target by difficultyStep. energyLevels[type] must not be 0.
                target = 0 - (15 + enemyWeight[index] - ((5 - ((5 * enemyHp[index]) / energyLevels[type])) * difficultyStep)) * range / 45;
                if (target > 0) {
                    target = 0;
                }
            } else if (currentIndex == 1) {
                // The aim is reset to -1 in state 0, so it is chosen once per run and then kept.
                if (enemyAim[index] == -1) {
                    enemyAim[index] = barrierX
                                      + toFixed(2)
                                      + enemyChance[index]
                                      * ((nextRandom24() % 40) - 15);
                }
                target = enemyAim[index];
            }
            // Aims for 90 to 109 percent of the predicted stopping distance past the target. A
            // smaller X is further along, so a racer past that point, or past 0, fires.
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
     * Level 10 and above is clamped to 10 with a single racer. angles must have at least 11
     * entries. enemyChance and enemyTimer are not reallocated here, so they must already hold
     * count entries.
     */
    public static final void loadLevel(int level) {
        int count = 4;
        if (level >= 10) {
            count = 1;
            level = 10;
        }
        playerIndex = angles[level];
        roundNumber = 0;
        currentRow = level;
        racerCount = count;
        enemyWeight = new int[count];
        enemyType = new int[count];
        enemySlot = new int[count];
        enemyCharging = new boolean[count];
        enemyFired = new boolean[count];
        enemyDead = new boolean[count];
        enemyState = new int[count];
        enemyX = new int[count];
        enemyPrevX = new int[count];
        enemyVelocity = new int[count];
        enemySpeed = new int[count];
        enemyAccel = new int[count];
        deltaRanks = new int[count];
        enemyHp = new int[count];
        enemyMaxHp = new int[count];
        enemyHits = new int[count];
        enemyScore = new int[count];
        enemyBoss = new int[count];
        for (int i = 0; i < count; i++) {
            // With levelCount 10, level 2 and a random value of 0, the chance is 500 + 0 + 8*500 =
            // 4500. The level just below levelCount gets a third of that.
            enemyChance[i] = 500 + (nextRandom24() * 4)
                             + ((levelCount - level) * 500);
            if (levelCount - level == 1) {
                enemyChance[i] = enemyChance[i]
                                 / 3;
            }
            enemyHits[i] = 0;
            enemySlot[i] = i;
            if (i == 0) {
                enemyType[0] = playerCharacter;
                enemyBoss[0] = characterFlags[playerCharacter] == 0
                               ? 0  : 1;
            } else {
                // Slot 0 is always the player's character. At level 0, opponents 1 to 3 use types
                // opponentBase to opponentBase+2. Each level moves the range by 3.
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

    public static final void startWave() {
        roundNumber++;
        crashSoundState = -1;
        // positions[r] is racer r's place in the score order. Place 0 starts at
        // trackLength+200000, and each later place starts 200000 further back.
        int[] order = sortIndicesByScore();
        int[] positions = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            positions[order[i]] = i;
        }
        for (int i = 0; i < racerCount; i++) {
            enemyDead[i] = false;
            enemyCharging[i] = false;
            enemyFired[i] = false;
            enemyState[i] = 0;
            enemyX[i] = trackLength + 200000
                        + (positions[i] * 200000);
            enemySpeed[i] = 0;
            deltaRanks[i] = 0;
            // enemyMaxHp is reset to the current HP, not to full energy, so damage carries over
            // between waves.
            enemyMaxHp[i] = enemyHp[i];
        }
        nextFinishPosition = 1;
        raceFinished = false;
    }

    /**
     * Advances every racer by one step and returns false while any racer is still waiting,
     * running, braking, crashed or in state 5. Once every racer is stopped and the player has not
     * crashed, it returns true only if the player's fire flag is set and no dialog is active.
     */
    public static final boolean updateEnemies(int delta) {
        boolean result = true;
        int stopped = 0;
        for (int i = 0; i < racerCount; i++) {
            enemyPrevX[i] = enemyX[i];
            // enemyState values: 0 waiting at the start, 1 running, 2 braking, 3 stopped, 4 crash
            // timeout, 5 moving under enemyVelocity and enemyAccel. deltaRanks: 0 is unset, -1 is
            // out, a positive value is a finish order or a placeholder.
            switch (enemyState[i]) {
            case 0:
                // The HP check comes first, so a racer with no HP goes straight to stopped and
                // never starts.
                if (enemyHp[i] <= 0) {
                    enemyState[i] = 3;
                    result = false;
                    break;
                }
                if (enemyFired[i] && combo >= 5) {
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
                enemyX[i] -= fixedMultiply(enemySpeed[i], delta);
                int type = enemyType[i];
                int accel = fixedMultiply(accelRates[type], weightFactors[type]);
                accel = fixedMultiply(accel, conditionFactors[conditionIndex]);
                accel = fixedMultiply(accel, surfaceFactors[surfaceIndex]);
                enemySpeed[i] += fixedMultiply(accel, delta);
                if (enemySpeed[i] > maxSpeeds[type]) {
                    enemySpeed[i] = maxSpeeds[type];
                }
                if (currentIndex == 2) {
                    for (int j = 0; j < checkpoints.length;
                         j++) {
                        // Counts a crossing when the step moved the racer from above
                        // checkpoint-laneWidth to below checkpoint+laneWidth. Speed is then capped
                        // at 213000. The sound and vibration happen only when the racer hit the
                        // checkpoint above 400000.
                        if (enemyX[i] < checkpoints[j]
                                + laneWidth
                                && enemyPrevX[i] > checkpoints[j]
                                - laneWidth) {
                            if (enemySpeed[i] > 400000) {
                                // While crashSoundState is not -1, the player's other sounds are
                                // held back so they do not cut into the crash sound.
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
                        // On track type 2, a racer fired more than five lanes past the first
                        // checkpoint starts braking. A racer fired before that point moves into
                        // state 5 with 90% of its speed, unless it is on a checkpoint this step.
                        // This needs checkpoints to have at least one entry.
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
                decel = fixedMultiply(decel, surfaceFactors[surfaceIndex]);
                decel = fixedMultiply(decel, 190000);
                enemySpeed[i] -= fixedMultiply(decel, delta);
                // Outside track type 1, an unranked racer never drops below 213000. It keeps
                // crawling until it crosses 0 and gets a finish order, and only then can it slow
                // to a stop.
                if (currentIndex != 1) {
                    if (enemySpeed[i] <= 213000 && deltaRanks[i]
                            <= 0) {
                        enemySpeed[i] = 213000;
                    }
                }
                // This threshold must match the loop bound in shouldFire, or the predicted
                // stopping distance stops agreeing with the real one.
                if (enemySpeed[i] <= 21300) {
                    enemySpeed[i] = 0;
                    enemyState[i] = 3;
                }
                if (enemyFired[i]) {
                    if (currentIndex != 1) {
                        if (enemyState[i] == 2) {
                            // Firing again while braking, before the line, puts the racer back
                            // into running.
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
                    // Non-finishers get 100 plus their remaining distance. This keeps them behind
                    // real finish orders, which start at 1.
                    deltaRanks[i] = 100 + enemyX[i];
                }
                break;
            case 4:
                if (enemyTimer[i] > 0) {
                    enemyTimer[i]--;
                }
                stopped++;
                if (i == 0) {
                    // The player stays in the crash state while playerCrashed is set, even after
                    // the timer has run out.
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
            // Finish orders are handed out in the order racers first reach 0 or below.
            if (enemyX[i] <= 0 && deltaRanks[i] == 0) {
                deltaRanks[i] = nextFinishPosition;
                nextFinishPosition++;
            }
            // Hitting the barrier clamps the position to barrierX. A hit above 213000 costs
            // speed*damageFactor HP and a 60-step timeout. A slower hit costs a quarter of that
            // damage and a 30-step timeout. HP under 65536 is zeroed and the racer is out.
            if (enemyX[i] < barrierX) {
                if (i == 0) {
                    requestPlay(3, 1);
                    crashSoundState = 1;
                    vibrate(110);
                    // This runs before the damage below, so displayedHp holds the HP from before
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
                // On track type 1, any barrier hit puts the racer out.
                if (currentIndex == 1) {
                    deltaRanks[i] = -1;
                }
                enemyState[i] = 4;
                enemySpeed[i] = 0;
            }
        }
        if (stopped == racerCount && !playerCrashed && !raceFinished) {
            // This reads the raw finish order before the ranking below rewrites it. A value of 1
            // means the player crossed first.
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
            for (int j = 0; j < racerCount; j++) {
                if (deltaRanks[j] == 0) {
                    deltaRanks[j] = 100 + enemyX[j];
                }
            }
            // turn finish values into consecutive ranks, lowest value first
            boolean[] ranked = new boolean[racerCount];
            for (int rank = 0; rank < racerCount; rank++) {
                int lowest = trackLength;
                int best = -1;
                for (int j = 0; j < racerCount; j++) {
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
        if (crashSoundState > -1) {
            boolean done = false;
            if (crashSoundState == 1) {
                // crashSoundState goes back to -1 only once sound slot 3 has finished.
                if (!isSlotPlaying(3, -1)) {
                    done = true;
                }
            }
            if (done) {
                crashSoundState = -1;
            }
        }
        if (stopped == racerCount && !playerCrashed) {
            if (enemyFired[0] && !isDialogActive()) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public static final void loadGameData() {
        // The conversions below scale the raw table values in place, so running them twice would
        // scale them twice. The flag stops that.
        if (dataLoaded) {
            return;
        }
        faceNames = loadStrings(25, -1);
        characterFlags = readEntry((short) 27637);
        accelRates = readIntArray((short) 27548);
        maxSpeeds = readIntArray((short) -27531);
        energyLevels = readIntArray((short) 566);
        dragRates = readIntArray((short) 5587);
        maxDrag = readIntArray((short) -22134);
        minDrag = readIntArray((short) 626);
        weightFactors = readIntArray((short) -4320);
        for (int i = 0; i < accelRates.length; i++) {
            // For example, a raw value of 0 gives 557056 and 1 gives 786432. The same formulas are
            // used in initLaneTables and must stay in step.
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
            // 492*65536 is 32243712 per step, so the raw value must stay at 64 or less for the
            // result to fit in an int.
            energyLevels[i] = 64421888 + energyLevels[i] * 492 * 65536;
        }
        for (int i = 0; i < weightFactors.length; i++) {
            weightFactors[i] = 60000 + weightFactors[i] * 1000;
        }
        dataLoaded = true;
    }

    /**
     * Overwrites the first 6 entries with scaled values, using the same formulas as loadGameData.
     * weightFactors is left unchanged. The arrays need at least 6 entries.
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

    public static final int laneToScreenX(int x) {
        // Both terms are shifted right by 4 so the product stays within int range. With
        // trackLength 1600000, x 800000 and width 128: 50000*128/100000 = 64. trackLength must be
        // at least 16.
        return ((trackLength - x) >> 4) * screenTrackWidth / (trackLength >> 4);
    }

    public static final void resetEffects() {
        loadDustFrames();
        for (int i = 0; i < 16; i++) {
            timeStamps[i] = -1;
            effectX[i] = 0;
            effectY[i] = 0;
        }
    }

    public static final void loadDustFrames() {
        // Only the first frame is checked. unloadDustFrames clears all three, so the next call
        // reloads them together.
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
     * There are 16 slots, and a timestamp of -1 marks a free one. At most 4 effects of one kind
     * can be live at once. When no slot is free, the effect is dropped.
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
                timeStamps[i] = elapsedBase;
                effectX[i] = x;
                effectY[i] = y;
                effectKind[i] = kind;
                return;
            }
        }
    }

    public static final void drawEffects(int offsetX, int offsetY) {
        for (int i = 0; i < 16; i++) {
            if (timeStamps[i] == -1) continue;
            // Each frame lasts 100 time units, so an effect ends after 300. dustFrames must be
            // loaded before drawing.
            int frameIndex = (int) (elapsedBase - timeStamps[i]) / 100;
            if (frameIndex >= 3) {
                timeStamps[i] = -1;
            } else {
                drawImage(dustFrames[frameIndex],
                          effectX[i] + dustOffsetX[frameIndex] - offsetX,
                          effectY[i] + dustOffsetY[frameIndex] - offsetY, 0);
                // In demo mode effects stay in place. Otherwise they drift 2 up and 2 left per
                // draw and are freed once more than 10 left of the view.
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
        // The face is chosen by playerCharacter, which must be 0 to 5. The face and its offsets
        // load only while cachedImage is null, so a character change needs unloadFaceImages first.
        if (cachedImage == null) {
            cachedImage = loadImageByName("face" + playerCharacter + ".pim",
                                          "face" + playerCharacter + ".ppl");

            int[] offsetsX = {0, 0, 0, 0, -1, 0};
            int[] offsetsY = {0, 0, 0, 1, 2, 1};
            faceOffsetX = offsetsX[playerCharacter];
            faceOffsetY = offsetsY[playerCharacter];
        }
    }

    public static final void unloadFaceImages() {
        faceImage0 = null;
        faceImage1 = null;
        barImage = null;
        faceImage3 = null;
        cachedImage = null;
    }

    public static final void resetPlayerState() {
        hpAnimTimer = 128;
        animating = false;
        displayedHp = enemyHp[0];
    }
}
