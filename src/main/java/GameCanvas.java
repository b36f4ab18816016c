/*
 * Runs a small MIDP canvas game on a 128 x 128 screen: a thread started by startThread repaints at
 * most once per 70 ms, and paint switches on the shared static state value to run the startup,
 * splash, menu, text, score and play screens. The key callbacks record lastKeyCode and
 * lastGameAction and drive a few play-phase changes, while the handle*Input methods called from
 * paint act on the stored key, using inputConsumed so a held key acts once. During play,
 * updateGame advances a fixed-point physics model through phases 0 to 4, and drawGame composes the
 * scene into backBuffer before copying it to the screen. High scores, the sound flag and the
 * player count live in saveData, which initGame loads from a record store and saveGame writes
 * back. Text comes from txt.dat and is drawn with a bitmap font described by f.dat.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Frame size of flyerSprite for each character, passed on by loadLevelSprites; every
     * per-character array here is indexed by selectedCharacter, 0..3.
     */
    public static final int[] FLYER_WIDTHS = {
        24, 28, 18, 17
    };
    public static final int[] FLYER_HEIGHTS = {
        23, 28, 15, 16
    };
    /**
     * In phase 2, updateGame moves the flyer only once frameIndex exceeds this value, and drawGame
     * draws the flyer once frameIndex reaches it.
     */
    public static final int[] ATTACK_FRAMES = {
        2, 2, 2, 2
    };
    /**
     * Frame size of characterSprite per character. With ANCHOR_X it also sets the right-hand stop
     * of the run-up, 108 - width + anchor, which is 97 px for character 0.
     */
    public static final int[] SPRITE_WIDTHS = {
        25, 50, 23, 32
    };
    public static final int[] SPRITE_HEIGHTS = {
        39, 43, 28, 35
    };
    /**
     * Offset of the character's reference point inside its sprite; drawGame subtracts it so that
     * this point, not the sprite corner, sits at playerPosX or hitX.
     */
    public static final int[] ANCHOR_X = {
        14, 30, 13, 22
    };
    public static final int[] ANCHOR_Y = {
        28, 28, 16, 23
    };
    /**
     * Character frames drawn at the launch point in phases 2 and 4, indexed by frameIndex; four
     * entries cover frameIndex 0 up to HIT_FRAMES (3).
     */
    public static final int[][] ANIM_FRAMES = {
        {
            1, 1, 2, 3
        }, {
            1, 1, 2, 3
        }, {
            1, 1, 2, 3
        }, {
            1, 1, 2, 3
        }
    };
    /**
     * Phase 2 advances frameIndex up to this value, moving hitY down 2 px per step.
     */
    public static final int[] HIT_FRAMES = {
        3, 3, 3, 3
    };
    /**
     * Frames drawn in phase 3 or once the character has passed x 76 px, indexed by frameIndex.
     * Each row must reach index DEATH_FRAMES, so the 6-entry rows serve characters 0 and 1 (up to
     * 5) and the 7-entry rows serve 2 and 3 (up to 6).
     */
    public static final int[][] ANIM_SEQUENCES = {
        {
            0, 0, 4, 5, 6, 6
        }, {
            0, 0, 4, 5, 6, 6
        }, {
            0, 0, 4, 5, 6, 7, 7
        }, {
            0, 0, 4, 5, 6, 7, 7
        }
    };
    /**
     * Phase 3 keeps advancing frameIndex until it reaches this value and only then drops the
     * character.
     */
    public static final int[] DEATH_FRAMES = {
        5, 5, 6, 6
    };
    /**
     * Target of frameIndex while the character runs past x 76 px in phase 1, and the value it is
     * set to on reaching the right-hand stop.
     */
    public static final int[] FALL_FRAMES = {
        1, 2, 2, 2
    };
    /**
     * Frame of flippySprite for each stompTimer value 0..7; stompTimer stops at 7, so eight
     * entries are needed.
     */
    public static final int[] BOUNCE_OFFSETS = {
        0, 0, 1, 2, 3, 4, 5, 5
    };
    /**
     * Surface offset for each pixel column, indexed by (playerPosX >> 12) + 24; initGame builds it
     * with 53 entries, so columns -24..28 are valid.
     */
    public static int[] heightTable;
    /**
     * Fixed-point y (12 fraction bits) at which phase 2 stops the flyer and tests for a hit or a
     * bounce; 438272 is 107 px, 397312 is 97 px and 450560 is 110 px.
     */
    public static final int[] groundLimits = {
        438272, 397312, 450560, 450560
    };
    /**
     * Frame size of targetSprite per character. hitboxWidths also widens the hit window in minX
     * and maxX, and hitboxHeights places the target at y 128 - height - 4.
     */
    public static final int[] hitboxWidths = {
        12, 35, 18, 26
    };
    public static final int[] hitboxHeights = {
        12, 28, 14, 45
    };
    /**
     * X of each target in world pixels, left of the start column 0; drawGame adds scrollX to place
     * it.
     */
    public static final int[] baseX = {
        -116, -134, -106, -108
    };
    /**
     * Pixel range, exclusive at both ends, that the flyer's x must lie in for a contact to count
     * as a hit: -128 to -104 for character 0, while characters 1 and 3 use their own lower bound.
     */
    public static final int[] minX = {
        baseX[0] - hitboxWidths[0], baseX[1] - 5, baseX[2] - hitboxWidths[2], baseX[3] + 15
    };
    public static final int[] maxX = {
        baseX[0] + hitboxWidths[0], baseX[1] + hitboxWidths[1], baseX[2] + hitboxWidths[2], baseX[3] + hitboxWidths[3]
    };
    /**
     * Row 0 serves character 1 and row 1 serves character 0. animStep stops at animStepEnds, so the
     * rows need 13 + 1 and 9 + 1 entries.
     */
    public static final int[][] frameTable = {
        {
            0, 0, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 0, 0
        }, {
            0, 0, 0, 1, 1, 1, 2, 2, 2, 3
        }
    };
    public static final int[] animStepEnds = {
        13, 9
    };
    /**
     * Splash screens still to show; paint state -3 counts it down and loads the next image, and
     * handleIntroInput uses it to pick a time limit.
     */
    public static int splashCountdown = 3;
    /**
     * Off-screen image that every draw method composes into before a single drawImage to the
     * screen; its content persists, so static parts need not be redrawn each frame.
     */
    public static Image backBuffer = Image.createImage(128, 128);
    public static Graphics backGraphics = backBuffer.getGraphics();
    public static HTFMassacreMIDP midlet;
    public static Display display;
    /**
     * Written by the key callbacks and read by the handlers that paint calls; keyReleased resets
     * both to 0, and key code -6 is mapped to FIRE.
     */
    public static int lastKeyCode;
    public static int lastGameAction;
    /**
     * Value paint switches on: negative values run startup, splashes and menu entry, 0 is the
     * menu, 1 to 5 lead into, run and leave play, 6 and 7 quit, and 10 to 14 are the score, text
     * and player-count screens.
     */
    public static int state;
    public static int scrollX;
    /**
     * Fixed point with 12 fraction bits, so 4096 is one pixel; in phases 0 and 1 it is the
     * character's reference point, and after launch it is the flyer's corner.
     */
    public static int playerPosX;
    public static int playerPosY;
    /**
     * Pixel position where the character stays after launch, while the flyer continues from
     * playerPosX and playerPosY.
     */
    public static int hitX;
    public static int hitY;
    /**
     * Pixel position of the extra character frame that character 2 shows in phase 3.
     */
    public static int projectileX;
    public static int projectileY;
    /**
     * Fixed-point velocities; each frame the position changes by half the velocity, and velocityY
     * is subtracted, so positive values move up.
     */
    public static int velocityX;
    public static int velocityY;
    /**
     * gravityTerm is k * (gravityAccum * gravityAccum >> 12), added to y at half weight each
     * frame; gravityAccum grows by 327 per frame and is reset at bounces, landings and the floor.
     */
    public static int gravityTerm;
    public static int gravityAccum;
    /**
     * Play sub-state: 0 waits for a key, 1 moves the character along heightTable and then through
     * the air, 2 flies the flyer after a timed press, 3 drops the character after it reaches the
     * right-hand stop, and 4 shows the result until a key starts the next turn.
     */
    public static int phase;
    public static int frameIndex;
    public static int selectedCharacter;
    public static int animStep;
    /**
     * Landing column in pixels, captured by scorePlayerJump so the result panel stays put.
     */
    public static int playerScreenX;
    /**
     * Set to 1 by a key press in phase 1 and counted up to 7 by updateGame; the launch can happen
     * only on the frame it equals 5.
     */
    public static int stompTimer;
    /**
     * Set when the flyer meets the target window in phase 2 (for character 3 only through the
     * in-air catch); it earns 100 points or the bonus timer and changes which sprites drawGame
     * shows.
     */
    public static boolean airborne;
    public static int flashTimer;
    /**
     * Per-character constants for phase 2 and the airborne part of phase 1: friction comes off
     * velocityY at a bounce, bounceDamping off velocityX, dragVelocity off both each flying frame
     * in phase 2, and slowdown off both each airborne frame of phase 1.
     */
    public static final int[] friction = {
        245, 81, 163, 245
    };
    public static final int[] bounceDamping = {
        9830, 9011, 12288, 9830
    };
    public static final int[] dragVelocity = {
        98, 98, 114, 98
    };
    public static final int[] slowdown = {
        49, 40, 49, 40
    };
    public static Image hudImage;
    public static Image slipwayImage;
    public static Image zedImage;
    public static Image screenImage;
    public static Image spikeImage;
    public static ClippedSprite targetSprite;
    public static ClippedSprite ukSprite;
    public static ClippedSprite flippySprite;
    public static ClippedSprite characterSprite;
    public static ClippedSprite flyerSprite;
    public static ClippedSprite effectSprite;
    public static ClippedSprite cedulkaSprite;
    public static Image digitsImage;
    public static Image fontImage;
    /**
     * Distance points of each player's last throw, computed by scorePlayerJump and shown on the
     * result panel.
     */
    public static int[] playerHits = new int[4];
    public static int[] playerScores = new int[4];
    public static int turnCounter;
    /**
     * Two roles: in even modes the points of the last throw, shown in the HUD; in odd modes the
     * attempts left, starting at 5 and reduced by each throw that does not hit.
     */
    public static int[] playerSlots = new int[4];
    /**
     * Bonus earned by a hit in odd modes: reset to 10 after a miss, raised by 5 by resetRound
     * after a hit, and capped at 95.
     */
    public static int[] playerTimers = new int[4];
    public static Random random = new Random();
    /**
     * Set when checkRoundEnd reports the end; the next key in phase 3 or 4 then leaves play
     * instead of starting another turn.
     */
    public static boolean roundOver;
    /**
     * Frame counter incremented by run and wrapped to 0 after 1000; blinking, cursor motion and
     * splash timing read it.
     */
    public static int frameTick;
    /**
     * Counts phase 0 frames up to 1000; drawGame shows the multiplayer player prompt while it is
     * below 100, and keyPressed sets it to 1000 on leaving phase 0.
     */
    public static int introTimer;
    /**
     * Shared size of the wipe squares: drawWipeIn grows it by 2 up to 24 and drawWipeOut shrinks
     * it by 2 down to -1, so each wipe starts from where the last one ended.
     */
    public static int transitionSize = 24;
    /**
     * Set when a finished player beats the table's last entry; while set, updateGame routes keys
     * to handleNameInput and keyPressed will not end the turn.
     */
    public static boolean needsNameEntry;
    /**
     * Frames each splash stays, indexed by splashCountdown - 1; at the 70 ms frame floor, 50
     * frames last at least 3.5 s.
     */
    public static final int[] timeLimits = {
        79, 50, 50
    };
    /**
     * 0 and 1 come from menu rows 1 and 2 and become 2 and 3 when more than one player is chosen;
     * the parity picks the scoring rule and score table, and values above 1 rotate players.
     */
    public static int gameMode;
    public static int currentPlayer;
    public static int playerOffsetY;
    /**
     * Entries 0..4 are the table for even modes and 5..9 for odd modes, each kept in descending
     * order by handleNameInput.
     */
    public static int[] highScores = new int[10];
    public static int nameCursor;
    /**
     * Indices 0..26 into letters for the five name characters; they are not reset after an entry,
     * so the previous name is offered next time.
     */
    public static int[] nameLetters = new int[5];
    // Sound flag, player count, then two high-score tables of five entries
    // (two score bytes and five name letters each).
    public static byte[] saveData = {
        1, 1, 0, 0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        1, 1, 1, 1, 1,
        0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        0, 0, 45, 45, 45, 45, 45,
        1, 1, 1, 1, 1
    };
    public static RecordStore recordStore;
    /**
     * The run loop continues only while this field still refers to its own thread; it is volatile
     * so a null written by stopThread reaches that thread.
     */
    public static volatile Thread thread;
    /**
     * Selected menu row, 0..7; row 0 is reachable only while returnToMenu is set.
     */
    public static int menuCursor;
    /**
     * Set when a handler acts on lastGameAction; keyRepeated clears it so a held key acts again on
     * each repeat.
     */
    public static boolean inputConsumed;
    public static boolean newHighScore;
    /**
     * Set when an unfinished game is left; it enables menu row 0, whose FIRE resumes play from the
     * state left behind.
     */
    public static boolean returnToMenu;
    /**
     * Starts at 1, which keeps the disabled row 0 out of view.
     */
    public static int menuScroll = 1;
    public static int subMenuCursor;
    /**
     * Frames for which the current screen's static part is still redrawn into backBuffer; each
     * draw method decrements it, so any change to static text must set it to 1 or 2.
     */
    public static int messageTimer = 2;
    public static String[] playerNames = new String[4];
    /**
     * Lines of txt.dat loaded by loadText, at most 25; strings[0] is replaced with the version
     * property.
     */
    public static String[] strings;
    /**
     * Lines produced by splitWords for the two scrolling text screens, at most 50.
     */
    public static String[] textLines = new String[50];
    public static int lineCount;
    /**
     * The 27 codes a name letter can take; nameLetters holds indices into it, and handleNameInput
     * copies the chosen codes into saveData.
     */
    public static final byte[] letters = {
        97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115,
        116, 117, 118, 119, 120, 121, 122, 45
    };
    /**
     * Font metrics parsed by loadText from f.dat; glyph i stands for charTable[i] and is cut from
     * fontImage at charOffsetX[i], charOffsetY[i] with width charWidths[i] and height charHeight.
     */
    public static int charCount;
    public static int charHeight;
    public static int charSpacing;
    public static char[] charTable;
    public static int[] charOffsetX;
    public static int[] charWidths;
    public static int[] charOffsetY;
    /**
     * A single Sound object, created on first use and reused by playSound.
     */
    public static Sound sound;
    /**
     * Five byte sequences that playSound hands to Sound with type 1, indexed 0..4.
     */
    public static final byte[][] soundData = {
        {
            2, 74, 58, 64, 4, 0, 7, 24, -126, -76, 0
        }, {
            2, 74, 58, -128, 64, 0, -13, 72, 34, -61, 76, 53, 2, -84, 34, -64, 0
        }, {
            2, 74, 58, 64, 4, 0, 9, 36, -126, 117, 48, -64, 0
        }, {
            2, 74, 58, 64, 4, 0, 41, 32, 85, 5, 90, 86, 5, 88, 77, -124, -110, 85, -123, 90, 86, -91, 88, 65,
            -124, -112, 77, 4, -38, 78, -92, -40, 73, -120, 56, 64, 0
        }, {
            2, 74, 58, 64, 4, 0, 11, 28, 102, 6, 32, 90, 4, -56, 0
        }
    };
    public static int historyIndex;
    /**
     * Up to five pixel columns where the flyer touched down while still moving, used as a ring by
     * historyIndex; 9999 marks an empty slot, which drawGame skips.
     */
    public static int[] blockPositions;
    public static int lastBlockPos;

    public GameCanvas(HTFMassacreMIDP midlet, Display display) {
        this.midlet = midlet;
        this.display = display;
        // midlet must be set first, because loadText reads the MIDlet-Version property through it.
        loadText();
        try {
            fontImage = Image.createImage("/f.png");
        } catch (Exception e) {
        }
        // Starts paint's startup sequence; initGame runs when state reaches -21.
        state = -22;
    }

    /**
     * Clearing the sign bit keeps the remainder in 0..n-1; n must be positive.
     */
    public static final int nextRandom(int n) {
        return (random.nextInt() & 0x7fffffff) % n;
    }

    /**
     * Plays only while the sound flag saveData[0] is 1, and an index of -1 plays nothing. The
     * first call creates the Sound at full gain; later calls stop it and load the new data into
     * the same object.
     */
    public static final void playSound(int index) {
        if (saveData[0] == 1) {
            if (index > -1) {
                if (sound == null) {
                    sound = new Sound(soundData[index], 1);
                    sound.setGain(255);
                    sound.play(1);
                } else {
                    sound.stop();
                    sound.init(soundData[index], 1);
                    sound.play(1);
                }
            }
        }
    }

    /**
     * Starts the game loop unless one is already running; stopThread ends it by clearing the
     * field.
     */
    public final synchronized void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    public static final synchronized void stopThread() {
        thread = null;
    }

    /**
     * Each pass repaints and waits for the paint, then sleeps so the pass takes at least 70 ms, or
     * yields if it already took longer. While another screen is shown, it idles in 500 ms waits.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        while (currentThread == thread) {
            long startTime = System.currentTimeMillis();
            Displayable current = display.getCurrent();
            if (current == this && current.isShown()) {
                // Either this loop or paint may see state -21 first; both run initGame and move on
                // to -20.
                if (state == -21) {
                    initGame();
                    state = -20;
                } else {
                    repaint();
                    frameTick++;
                    if (frameTick > 1000) {
                        frameTick = 0;
                    }
                    // serviceRepaints returns only after the pending paint has run, so the game
                    // logic inside paint finishes before the next pass.
                    serviceRepaints();
                }
            } else {
                // Leaving while playing (state 4) returns to the menu with the resume row enabled and
                // selected, as the right soft key does.
                if (state == 4) {
                    returnToMenu = true;
                    menuCursor = 0;
                    messageTimer = 2;
                    state = -2;
                }
                try {
                    synchronized (this) {
                        wait(500L);
                    }
                } catch (InterruptedException e) {
                }
            }
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed < 70L) {
                try {
                    synchronized (this) {
                        wait(70L - elapsed);
                    }
                } catch (InterruptedException e) {
                }
            } else {
                Thread.yield();
            }
        }
    }

    /**
     * Loads saved data and the shared resources once at startup. The default name bytes are first
     * filled from strings[18], which must have at least five characters. If the store already
     * holds a record, record 1 replaces saveData entirely, so the defaults only reach a fresh
     * store; store errors are swallowed and leave the defaults in place.
     */
    public final void initGame() {
        for (int i = 0; i < 5; i++) {
            saveData[5 + i] = (byte) strings[18].charAt(i);
            saveData[12 + i] = (byte) strings[18].charAt(i);
            saveData[19 + i] = (byte) strings[18].charAt(i);
            saveData[26 + i] = (byte) strings[18].charAt(i);
            saveData[33 + i] = (byte) strings[18].charAt(i);
            saveData[45 + i] = (byte) strings[18].charAt(i);
            saveData[52 + i] = (byte) strings[18].charAt(i);
            saveData[59 + i] = (byte) strings[18].charAt(i);
            saveData[66 + i] = (byte) strings[18].charAt(i);
            saveData[73 + i] = (byte) strings[18].charAt(i);
        }
        try {
            recordStore = RecordStore.openRecordStore("HTFM04", true);
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(saveData, 0, saveData.length);
            } else {
                saveData = recordStore.getRecord(1);
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
        // Each score is kept as two bytes, hundreds and remainder: bytes 12 and 34 give 1234.
        // Entry i of the first table has its score at 3 + 7i and its name at 5 + 7i; the second
        // table uses the same layout shifted by 40.
        highScores[0] = saveData[3] * 100 + saveData[4];
        highScores[1] = saveData[10] * 100 + saveData[11];
        highScores[2] = saveData[17] * 100 + saveData[18];
        highScores[3] = saveData[24] * 100 + saveData[25];
        highScores[4] = saveData[31] * 100 + saveData[32];
        highScores[5] = saveData[43] * 100 + saveData[44];
        highScores[6] = saveData[50] * 100 + saveData[51];
        highScores[7] = saveData[57] * 100 + saveData[58];
        highScores[8] = saveData[64] * 100 + saveData[65];
        highScores[9] = saveData[71] * 100 + saveData[72];
        // The surface: flat at 5 for columns -24..-1, rising through rampHeights for 0..12, flat
        // at 25 for 13..24, then falling for 25..28; column c uses index c + 24.
        int[] rampHeights = {
            6, 7, 8, 10, 12, 14, 16, 18, 20, 22, 23, 24, 24
        };
        heightTable = new int[53];
        for (int i = 0; i < 24; i++) {
            heightTable[i] = 5;
        }
        for (int i = 24; i < 37; i++) {
            heightTable[i] = rampHeights[i - 24];
        }
        for (int i = 37; i < 49; i++) {
            heightTable[i] = 25;
        }
        heightTable[49] = 24;
        heightTable[50] = 24;
        heightTable[51] = 23;
        heightTable[52] = 22;
        blockPositions = new int[5];
        for (int i = 0; i < 5; i++) {
            blockPositions[i] = 9999;
        }
        resetPlayers();
        phase = 0;
        try {
            hudImage = Image.createImage("/p.png");
            slipwayImage = Image.createImage("/slipway.png");
            zedImage = Image.createImage("/zed.png");
            digitsImage = Image.createImage("/c.png");
            spikeImage = Image.createImage("/k.png");
            screenImage = Image.createImage("/nostromo.png");
        } catch (Exception e) {
        }
        // These three sprites serve every character, unlike the four that loadLevelSprites swaps.
        cedulkaSprite = new ClippedSprite("/cedulka.png", 19, 17);
        ukSprite = new ClippedSprite("/uk.png", 31, 25);
        flippySprite = new ClippedSprite("/flippy.png", 32, 32);
    }

    /**
     * Only characters 0 and 3 load effectSprite, and drawGame uses it only for those two, so the
     * switch and the draw code must stay in step.
     */
    public static final void loadLevelSprites(int character) {
        // Drops the references to the previous character's images before the new ones are created.
        targetSprite = null;
        characterSprite = null;
        flyerSprite = null;
        effectSprite = null;
        switch (character) {
            case 0:
                targetSprite = new ClippedSprite("/tnt.png", hitboxWidths[0], hitboxHeights[0]);
                characterSprite = new ClippedSprite("/cuddles.png", SPRITE_WIDTHS[0], SPRITE_HEIGHTS[0]);
                flyerSprite = new ClippedSprite("/mozek.png", FLYER_WIDTHS[0], FLYER_HEIGHTS[0]);
                effectSprite = new ClippedSprite("/bum.png", 60, 60);
                break;
            case 1:
                targetSprite = new ClippedSprite("/dira.png", hitboxWidths[1], hitboxHeights[1]);
                characterSprite = new ClippedSprite("/lumpy.png", SPRITE_WIDTHS[1], SPRITE_HEIGHTS[1]);
                flyerSprite = new ClippedSprite("/hlava.png", FLYER_WIDTHS[1], FLYER_HEIGHTS[1]);
                break;
            case 2:
                targetSprite = new ClippedSprite("/jezek.png", hitboxWidths[2], hitboxHeights[2]);
                characterSprite = new ClippedSprite("/giggles.png", SPRITE_WIDTHS[2], SPRITE_HEIGHTS[2]);
                flyerSprite = new ClippedSprite("/oci.png", FLYER_WIDTHS[2], FLYER_HEIGHTS[2]);
                break;
            case 3:
                targetSprite = new ClippedSprite("/strom.png", hitboxWidths[3], hitboxHeights[3]);
                characterSprite = new ClippedSprite("/petunia.png", SPRITE_WIDTHS[3], SPRITE_HEIGHTS[3]);
                flyerSprite = new ClippedSprite("/srdce.png", FLYER_WIDTHS[3], FLYER_HEIGHTS[3]);
                effectSprite = new ClippedSprite("/srdcestrom.png", 17, 16);
        }
    }

    /**
     * Writes the ten scores back into saveData as hundreds and remainder bytes, then overwrites
     * record 1; scores up to 9999 keep both bytes in 0..99. Store errors are ignored, so a failed
     * write leaves only the in-memory copy.
     */
    public static final void saveGame() {
        saveData[3] = (byte) (highScores[0] / 100);
        saveData[4] = (byte) (highScores[0] - highScores[0] / 100 * 100);
        saveData[10] = (byte) (highScores[1] / 100);
        saveData[11] = (byte) (highScores[1] - highScores[1] / 100 * 100);
        saveData[17] = (byte) (highScores[2] / 100);
        saveData[18] = (byte) (highScores[2] - highScores[2] / 100 * 100);
        saveData[24] = (byte) (highScores[3] / 100);
        saveData[25] = (byte) (highScores[3] - highScores[3] / 100 * 100);
        saveData[31] = (byte) (highScores[4] / 100);
        saveData[32] = (byte) (highScores[4] - highScores[4] / 100 * 100);
        saveData[43] = (byte) (highScores[5] / 100);
        saveData[44] = (byte) (highScores[5] - highScores[5] / 100 * 100);
        saveData[50] = (byte) (highScores[6] / 100);
        saveData[51] = (byte) (highScores[6] - highScores[6] / 100 * 100);
        saveData[57] = (byte) (highScores[7] / 100);
        saveData[58] = (byte) (highScores[7] - highScores[7] / 100 * 100);
        saveData[64] = (byte) (highScores[8] / 100);
        saveData[65] = (byte) (highScores[8] - highScores[8] / 100 * 100);
        saveData[71] = (byte) (highScores[9] / 100);
        saveData[72] = (byte) (highScores[9] - highScores[9] / 100 * 100);
        try {
            recordStore = RecordStore.openRecordStore("HTFM04", true);
            recordStore.setRecord(1, saveData, 0, saveData.length);
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Prepares the next turn. It reads airborne before clearing it: a hit raises the current
     * player's bonus by 5 up to 95, and anything else resets it to 10. In multiplayer modes it
     * moves to the next player, wrapping at the player count, and in mode 3 skips up to four
     * players with no slots left. The character comes from turnCounter, and sprites reload only
     * when it changes or none are loaded.
     */
    public static final void resetRound() {
        if (airborne) {
            playerTimers[currentPlayer] += 5;
        } else {
            playerTimers[currentPlayer] = 10;
        }
        if (playerTimers[currentPlayer] > 95) {
            playerTimers[currentPlayer] = 95;
        }
        if (gameMode > 1) {
            ++currentPlayer;
            if (currentPlayer == saveData[1]) {
                currentPlayer = 0;
            }
            for (int i = 0; i < 4; i++) {
                if (gameMode == 3 && playerSlots[currentPlayer] == 0) {
                    ++currentPlayer;
                    if (currentPlayer == saveData[1]) {
                        currentPlayer = 0;
                    }
                }
            }
        }
        playerOffsetY = 0;
        if (turnCounter == 4) {
            turnCounter = 0;
        }
        int prevCharacter = selectedCharacter;
        selectedCharacter = turnCounter % 4;
        if (flyerSprite == null || selectedCharacter != prevCharacter) {
            loadLevelSprites(selectedCharacter);
        }
        stompTimer = 0;
        airborne = false;
        flashTimer = 0;
        animStep = 0;
        scrollX = 58;
        playerPosX = 0;
        // Addition binds before the shift, so this is (82 + heightTable[24]) << 12, which is 88 px
        // at column 0.
        playerPosY = 82 + heightTable[(playerPosX >> 12) + 24] << 12;
        // 8192 is 2 px of velocity, which phase 1 halves to 1 px of movement per frame.
        velocityX = 8192;
        velocityY = 8192;
        gravityAccum = 0;
        frameIndex = 0;
        introTimer = 0;
        historyIndex = 0;
        for (int i = 0; i < 5; i++) {
            blockPositions[i] = 9999;
        }
        lastBlockPos = 0;
    }

    /**
     * Odd modes give each player five attempts; even modes start at 0 because the slot then shows
     * the last throw's points. Names are cleared so drawPlayerList falls back to numbered labels.
     */
    public static final void resetPlayers() {
        for (int i = 0; i < 4; i++) {
            playerTimers[i] = 10;
            playerScores[i] = 0;
            if (gameMode % 2 == 1) {
                playerSlots[i] = 5;
            } else {
                playerSlots[i] = 0;
            }
            playerNames[i] = null;
        }
        selectedCharacter = 0;
        turnCounter = 0;
        airborne = false;
        roundOver = false;
        needsNameEntry = false;
    }

    /**
     * Turns the landing column into even-numbered distance points, ((30 - x) >> 3) << 1: x = -90
     * gives 120 >> 3 = 15, then 30. Even modes add those points plus 100 for a hit; odd modes add
     * only the bonus timer on a hit, use up an attempt on a miss, and cap the score at 9999. It
     * then advances turnCounter when the turn order wraps past the last player, or on every throw
     * in single-player modes.
     */
    public static final void scorePlayerJump() {
        playerHits[currentPlayer] = -(playerPosX >> 12) + 30;
        playerHits[currentPlayer] >>= 3;
        playerHits[currentPlayer] <<= 1;
        if (gameMode % 2 == 0) {
            playerScores[currentPlayer] += playerHits[currentPlayer];
            if (airborne) {
                playerScores[currentPlayer] += 100;
            }
            playerSlots[currentPlayer] = playerHits[currentPlayer];
            if (airborne) {
                playerSlots[currentPlayer] += 100;
            }
        } else {
            if (airborne) {
                playerScores[currentPlayer] += playerTimers[currentPlayer];
            } else {
                --playerSlots[currentPlayer];
            }
            if (playerScores[currentPlayer] > 9999) {
                playerScores[currentPlayer] = 9999;
            }
        }
        // Starts the result panel near the top; phase 4 slides it down to 108.
        playerOffsetY = 10;
        playerScreenX = playerPosX >> 12;
        // Counts ahead from the current player, skipping in mode 3 up to four players without
        // slots (indexed modulo 4); reaching the player count means every player has had this
        // character.
        int nextPlayer = currentPlayer + 1;
        for (int i = 0; i < 4; i++) {
            if (gameMode == 3 && playerSlots[nextPlayer % 4] == 0) {
                ++nextPlayer;
            }
        }
        if (nextPlayer >= saveData[1] || gameMode < 2) {
            ++turnCounter;
        }
    }

    /**
     * UP and DOWN cycle the player count saveData[1] through 1..4 with wrap-around, FIRE turns
     * mode 0 or 1 into its multiplayer form when more than one player is set, saves, and goes to
     * play, and key -7 leaves through state 5.
     */
    public static final void handlePlayerCountInput() {
        // inputConsumed is cleared only when none of the game actions below is held, so a held key
        // acts once until it is released or repeated; the other handlers follow the same pattern.
        if (lastGameAction != LEFT && lastGameAction != RIGHT && lastGameAction != UP && lastGameAction != DOWN && lastGameAction != FIRE) {
            inputConsumed = false;
        }
        if (!inputConsumed && lastGameAction == UP) {
            --saveData[1];
            if (saveData[1] < 1) {
                saveData[1] = 4;
            }
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == DOWN) {
            ++saveData[1];
            if (saveData[1] > 4) {
                saveData[1] = 1;
            }
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == FIRE) {
            inputConsumed = true;
            // Adding 2 keeps the parity of the mode, so the attempts that resetPlayers already
            // gave still match the scoring rule.
            if (gameMode == 0 && saveData[1] > 1) {
                gameMode = 2;
            } else if (gameMode == 1 && saveData[1] > 1) {
                gameMode = 3;
            }
            saveGame();
            messageTimer = 2;
            state = 2;
        }
        if (lastKeyCode == -7) {
            messageTimer = 2;
            state = 5;
        }
    }

    public static final void handleIntroInput() {
        if (lastGameAction != LEFT && lastGameAction != RIGHT && lastGameAction != UP && lastGameAction != DOWN && lastGameAction != FIRE) {
            inputConsumed = false;
        }
        // && binds before ||: FIRE skips only the last splash (splashCountdown 1), while any
        // splash ends once frameTick passes its limit, counted from the reset in state -7.
        if (!inputConsumed && lastGameAction == FIRE && splashCountdown == 1 || frameTick > timeLimits[splashCountdown - 1]) {
            inputConsumed = true;
            messageTimer = 2;
            state = -4;
        }
    }

    /**
     * UP and DOWN toggle subMenuCursor between the two tables, with messageTimer 1 so the new
     * table is drawn once; FIRE returns to the menu.
     */
    public static final void handleHighScoreInput() {
        if (lastGameAction != LEFT && lastGameAction != RIGHT && lastGameAction != UP && lastGameAction != DOWN && lastGameAction != FIRE) {
            inputConsumed = false;
        }
        if (!inputConsumed && lastGameAction == UP) {
            --subMenuCursor;
            if (subMenuCursor < 0) {
                subMenuCursor = 1;
            }
            messageTimer = 1;
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == DOWN) {
            ++subMenuCursor;
            if (subMenuCursor > 1) {
                subMenuCursor = 0;
            }
            messageTimer = 1;
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == FIRE) {
            inputConsumed = true;
            messageTimer = 2;
            state = 0;
        }
    }

    /**
     * Scrolls the six-line window over textLines one line per press and returns to the menu on
     * FIRE.
     */
    public static final void handleAboutInput() {
        if (lastGameAction != LEFT && lastGameAction != RIGHT && lastGameAction != UP && lastGameAction != DOWN && lastGameAction != FIRE) {
            inputConsumed = false;
        }
        if (!inputConsumed && lastGameAction == UP && subMenuCursor > 0) {
            --subMenuCursor;
            messageTimer = 1;
            inputConsumed = true;
        }
        // The cursor stays in 0..lineCount - 6, which keeps a six-line window inside textLines.
        if (!inputConsumed && lastGameAction == DOWN && subMenuCursor < lineCount - 6) {
            ++subMenuCursor;
            messageTimer = 1;
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == FIRE) {
            inputConsumed = true;
            messageTimer = 2;
            state = 0;
        }
    }

    /**
     * Same scrolling rules as handleAboutInput, over the lines wrapped from strings[22] when the
     * menu opened this screen.
     */
    public static final void handleHelpInput() {
        if (lastGameAction != LEFT && lastGameAction != RIGHT && lastGameAction != UP && lastGameAction != DOWN && lastGameAction != FIRE) {
            inputConsumed = false;
        }
        if (!inputConsumed && lastGameAction == UP && subMenuCursor > 0) {
            --subMenuCursor;
            messageTimer = 1;
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == DOWN && subMenuCursor < lineCount - 6) {
            ++subMenuCursor;
            messageTimer = 1;
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == FIRE) {
            inputConsumed = true;
            messageTimer = 2;
            state = 0;
        }
    }

    /**
     * Moves the cursor over rows 0..7 and acts on FIRE: rows 0 to 2 go through state 1, where row
     * 0 resumes and rows 1 and 2 start mode 0 or 1; row 3 flips the sound flag on LEFT, RIGHT or
     * FIRE; rows 4 and 6 wrap strings[22] or strings[21] into textLines first; row 5 opens the
     * score tables and row 7 quits.
     */
    public static final void handleMenuInput() {
        if (lastGameAction != LEFT && lastGameAction != RIGHT && lastGameAction != UP && lastGameAction != DOWN && lastGameAction != FIRE) {
            inputConsumed = false;
        }
        if (!inputConsumed && lastGameAction == UP) {
            // Without a game to resume, UP from row 1 stays on row 1.
            --menuCursor;
            if (menuCursor == 0 && !returnToMenu) {
                menuCursor = 1;
            }
            if (menuCursor < 0) {
                menuCursor = 0;
            }
            // menuScroll scrolls the eight menu rows so that six are visible: row 0 needs offset
            // 0, and row 7 needs offset 2.
            if (menuScroll > 0 && menuCursor == 0) {
                menuScroll = 0;
                messageTimer = 1;
            }
            if (menuScroll > 1 && menuCursor == 1) {
                menuScroll = 1;
                messageTimer = 1;
            }
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == DOWN) {
            ++menuCursor;
            if (menuCursor > 7) {
                menuCursor = 7;
            }
            if (menuScroll < 2 && menuCursor == 7) {
                menuScroll = 2;
                messageTimer = 1;
            }
            if (menuScroll < 1 && menuCursor == 6) {
                menuScroll = 1;
                messageTimer = 1;
            }
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == FIRE && menuCursor == 0) {
            inputConsumed = true;
            state = 1;
        }
        if (!inputConsumed && lastGameAction == FIRE && menuCursor >= 1 && menuCursor <= 2) {
            inputConsumed = true;
            state = 1;
        }
        if (!inputConsumed && (lastGameAction == LEFT || lastGameAction == RIGHT || lastGameAction == FIRE) && menuCursor == 3) {
            // Toggles between 0 and 1 and saves at once; when sound is now on, sound 3 plays
            // because playSound allows it again.
            saveData[0]++;
            if (saveData[0] == 2) {
                saveData[0] = 0;
            }
            saveGame();
            if (saveData[0] == 1) {
                playSound(3);
            }
            messageTimer = 1;
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == FIRE && menuCursor == 4) {
            inputConsumed = true;
            // Fills textLines and lineCount for state 13 before that screen opens.
            splitWords(strings[22]);
            subMenuCursor = 0;
            messageTimer = 2;
            state = 13;
        }
        if (!inputConsumed && lastGameAction == FIRE && menuCursor == 5) {
            inputConsumed = true;
            subMenuCursor = 0;
            messageTimer = 2;
            state = 11;
        }
        if (!inputConsumed && lastGameAction == FIRE && menuCursor == 6) {
            inputConsumed = true;
            splitWords(strings[21]);
            subMenuCursor = 0;
            messageTimer = 2;
            state = 12;
        }
        if (!inputConsumed && lastGameAction == FIRE && menuCursor == 7) {
            inputConsumed = true;
            messageTimer = 2;
            state = 6;
        }
    }

    /**
     * LEFT and RIGHT move the cursor over 0..4, and UP and DOWN step the letter through 0..26 with
     * wrap-around. FIRE inserts the current score into the table for gameMode % 2, moving lower
     * entries down and dropping the last, then saves and keeps the name for drawPlayerList.
     */
    public static final void handleNameInput() {
        int offset = gameMode % 2;
        if (lastGameAction != LEFT && lastGameAction != RIGHT && lastGameAction != UP && lastGameAction != DOWN && lastGameAction != FIRE) {
            inputConsumed = false;
        }
        if (!inputConsumed && lastGameAction == FIRE) {
            needsNameEntry = false;
            int insertPos = 0;
            // Scans upward from the bottom, so insertPos ends at the highest place the score
            // beats: with 900, 500, 300, 200, 100 and a score of 400, entries 4, 3 and 2 match and
            // insertPos is 2. If none match it stays 0, but name entry only starts when the last
            // entry is beaten.
            for (int i = 4; i > -1; i--) {
                if (playerScores[currentPlayer] > highScores[i + offset * 5]) {
                    insertPos = i;
                }
            }
            // Copies from the bottom up so no entry is overwritten before it has moved; the five
            // name bytes and the byte at 38 + i move together, while the score bytes are rebuilt
            // by saveGame from highScores.
            for (int i = 4; i > insertPos; i--) {
                highScores[i + offset * 5] = highScores[i - 1 + offset * 5];
                saveData[5 + i * 7 + offset * 40] = saveData[5 + (i - 1) * 7 + offset * 40];
                saveData[6 + i * 7 + offset * 40] = saveData[6 + (i - 1) * 7 + offset * 40];
                saveData[7 + i * 7 + offset * 40] = saveData[7 + (i - 1) * 7 + offset * 40];
                saveData[8 + i * 7 + offset * 40] = saveData[8 + (i - 1) * 7 + offset * 40];
                saveData[9 + i * 7 + offset * 40] = saveData[9 + (i - 1) * 7 + offset * 40];
                saveData[38 + i + offset * 40] = saveData[38 + (i - 1) + offset * 40];
            }
            saveData[5 + insertPos * 7 + offset * 40] = letters[nameLetters[0]];
            saveData[6 + insertPos * 7 + offset * 40] = letters[nameLetters[1]];
            saveData[7 + insertPos * 7 + offset * 40] = letters[nameLetters[2]];
            saveData[8 + insertPos * 7 + offset * 40] = letters[nameLetters[3]];
            saveData[9 + insertPos * 7 + offset * 40] = letters[nameLetters[4]];
            // The byte at 38 + i for the new entry becomes 0, whereas the defaults there are 1.
            saveData[38 + insertPos + offset * 40] = 0;
            highScores[insertPos + offset * 5] = playerScores[currentPlayer];
            saveGame();
            nameCursor = 0;
            inputConsumed = true;
            newHighScore = true;
            playerNames[currentPlayer] = new StringBuffer().append((char) letters[nameLetters[0]]).append((char) letters[nameLetters[1]]).append((char) letters[nameLetters[2]]).append((char) letters[nameLetters[3]]).append((char) letters[nameLetters[4]]).toString();
        }
        if (!inputConsumed && lastGameAction == LEFT) {
            if (nameCursor > 0) {
                --nameCursor;
            }
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == RIGHT) {
            if (nameCursor < 4) {
                ++nameCursor;
            }
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == DOWN) {
            ++nameLetters[nameCursor];
            if (nameLetters[nameCursor] >= 27) {
                nameLetters[nameCursor] = 0;
            }
            inputConsumed = true;
        }
        if (!inputConsumed && lastGameAction == UP) {
            --nameLetters[nameCursor];
            if (nameLetters[nameCursor] < 0) {
                nameLetters[nameCursor] = 26;
            }
            inputConsumed = true;
        }
    }

    /**
     * One frame of play: name-entry input if pending, the -7 exit, camera scrolling, the shared
     * counters, then the current phase. Several phase branches return early, which skips the rest
     * of their case.
     */
    public static final void updateGame() {
        if (needsNameEntry) {
            handleNameInput();
        }
        // lastKeyCode stays -7 until release, and keyPressed ignores -7, so this is the only way
        // key -7 leaves play; returnToMenu lets the menu offer row 0 to resume.
        if (lastKeyCode == -7) {
            returnToMenu = true;
            menuCursor = 0;
            messageTimer = 2;
            state = 5;
        }
        int posX;
        if (phase == 5) {
            posX = 58;
        } else {
            posX = playerPosX >> 12;
        }
        // Runs the camera step twice per frame. The player's screen x is posX + scrollX: the
        // further it lies below 60, the bigger the step right, up to 9 px, and when no hit has
        // happened a screen x above 58 pulls back up to 5 px. From screen x 15, the first pass
        // adds 9 (to 24) and the second adds 8, ending at 32.
        for (int i = 0; i < 2; i++) {
            if (posX < 20 - scrollX) {
                scrollX += 9;
            } else if (posX < 25 - scrollX) {
                scrollX += 8;
            } else if (posX < 30 - scrollX) {
                scrollX += 7;
            } else if (posX < 35 - scrollX) {
                scrollX += 6;
            } else if (posX < 40 - scrollX) {
                scrollX += 5;
            } else if (posX < 45 - scrollX) {
                scrollX += 4;
            } else if (posX < 50 - scrollX) {
                scrollX += 3;
            } else if (posX < 55 - scrollX) {
                scrollX += 2;
            } else if (posX < 60 - scrollX) {
                ++scrollX;
            }
            if (!airborne) {
                if (posX > 78 - scrollX) {
                    scrollX -= 5;
                } else if (posX > 73 - scrollX) {
                    scrollX -= 4;
                } else if (posX > 68 - scrollX) {
                    scrollX -= 3;
                } else if (posX > 63 - scrollX) {
                    scrollX -= 2;
                } else if (posX > 58 - scrollX) {
                    --scrollX;
                }
            }
        }
        // Once the character passes x 76 px, sound 4 plays once and its frame sequence starts at
        // 1; frameIndex 0 marks that this has not happened yet.
        if (playerPosX > 311296 && frameIndex == 0) {
            if (selectedCharacter == 1) {
                playSound(4);
            } else {
                playSound(4);
            }
            frameIndex = 1;
        }
        // stompTimer stays 0 until keyPressed starts it, then counts 1..7.
        if (stompTimer > 0 && stompTimer < 7) {
            ++stompTimer;
        }
        // animStep stops at animStepEnds, which is the last valid index of the matching frameTable
        // row.
        if (selectedCharacter == 1 && animStep > 0 && animStep < animStepEnds[0]) {
            ++animStep;
        }
        if (selectedCharacter == 0 && animStep > 0 && animStep < animStepEnds[1]) {
            ++animStep;
        }
        // After a hit, character 2 carries its target right 2 px per frame until x 100 px.
        if (selectedCharacter == 2 && airborne && playerPosX >> 12 < 100) {
            playerPosX += 8192;
        }
        switch (phase) {
            // Phase 0 only counts frames; keyPressed sets introTimer to 1000 and starts phase 1.
            case 0:
                if (introTimer < 1000) {
                    ++introTimer;
                    return;
                }
                break;
            case 1:
                // Still on the surface, below column 21: move at half velocity, follow
                // heightTable, and add 1638 per frame until the velocity reaches 8 px, which is 4
                // px of movement per frame; break then exits the switch.
                if ((playerPosX >> 12) + 24 < 45) {
                    playerPosX += velocityX >> 1;
                    playerPosY = 82 + heightTable[(playerPosX >> 12) + 24] << 12;
                    if (velocityX >> 12 < 8) {
                        velocityX += 1638;
                        return;
                    }
                    break;
                } else if ((playerPosX >> 12) + 24 == 45) {
                    velocityY = velocityX >> 2;
                    playerPosX += velocityX >> 1;
                    playerPosY -= velocityY >> 1;
                    return;
                } else {
                    // Past the edge the character moves ballistically with gravity weight 5.
                    // Reaching the right-hand stop, 108 - width + anchor (97 px for character 0),
                    // or running out of horizontal speed ends the turn as a miss.
                    playerPosX += velocityX >> 1;
                    playerPosY -= velocityY >> 1;
                    gravityTerm = 5 * (gravityAccum * gravityAccum >> 12);
                    playerPosY += gravityTerm >> 1;
                    gravityAccum += 327;
                    if (velocityX <= 0 || playerPosX > 108 - SPRITE_WIDTHS[selectedCharacter] + ANCHOR_X[selectedCharacter] << 12) {
                        playerPosX = 108 - SPRITE_WIDTHS[selectedCharacter] + ANCHOR_X[selectedCharacter] << 12;
                        frameIndex = FALL_FRAMES[selectedCharacter];
                        phase = 3;
                        // Same turn bookkeeping as scorePlayerJump for a miss: the turn order may
                        // advance turnCounter, odd modes lose an attempt, even modes show 0, and
                        // the bonus resets to 10.
                        int nextPlayer = currentPlayer + 1;
                        for (int i = 0; i < 4; i++) {
                            if (gameMode == 3 && playerSlots[nextPlayer % 4] == 0) {
                                ++nextPlayer;
                            }
                        }
                        if (nextPlayer >= saveData[1] || gameMode < 2) {
                            ++turnCounter;
                        }
                        projectileX = 108;
                        projectileY = playerPosY >> 12;
                        if (gameMode % 2 == 1) {
                            --playerSlots[currentPlayer];
                        } else {
                            playerSlots[currentPlayer] = 0;
                        }
                        playerTimers[currentPlayer] = 10;
                        if (checkRoundEnd()) {
                            roundOver = true;
                        }
                        // Name entry is offered only when the score beats the table's last entry
                        // and the player is finished: no attempts left in odd modes, or character
                        // 3, the last of the four turns, in even modes.
                        if (playerScores[currentPlayer] > highScores[4 + gameMode % 2 * 5]) {
                            if (gameMode % 2 == 1 && playerSlots[currentPlayer] == 0) {
                                needsNameEntry = true;
                            }
                            if (gameMode % 2 == 0 && selectedCharacter == 3) {
                                needsNameEntry = true;
                            }
                        }
                    }
                }
                // Only the airborne branch reaches this point; the two surface branches leave
                // through break or return.
                if (frameIndex > 0 && frameIndex < FALL_FRAMES[selectedCharacter]) {
                    ++frameIndex;
                }
                velocityX -= slowdown[selectedCharacter];
                velocityY -= slowdown[selectedCharacter];
                // The floor is 114 px; resetting gravityAccum there keeps the fall from
                // accelerating further.
                if (playerPosY > 466944) {
                    playerPosY = 466944;
                    gravityAccum = 0;
                }
                // The launch, reached only past the edge, so stompTimer must hit 5 (the fourth
                // frame after the press) while the character is between x 55 and 76 px. A later x
                // gives more upward and less horizontal speed: at 70 px, velocityY = (70 - 60 px)
                // / 2 = 20480 and velocityX = 57344 - 20480 = 36864, doubled to 40960 and 73728.
                // At 60 px, velocityX is capped at 49152 before doubling; nextRandom adds under
                // half a pixel.
                if (stompTimer == 5 && playerPosX >= 225280 && playerPosX <= 311296) {
                    playSound(2);
                    int target = playerPosX + nextRandom(2048);
                    gravityAccum = 0;
                    phase = 2;
                    velocityY = target - 245760 >> 1;
                    velocityX = 57344 - velocityY;
                    if (velocityX > 49152) {
                        velocityX = 49152;
                    }
                    velocityY <<= 1;
                    velocityX <<= 1;
                    // hitX and hitY hold the character at the launch point, while playerPosX and
                    // playerPosY move back by the anchor so the flyer starts at the sprite's
                    // corner.
                    hitX = playerPosX >> 12;
                    playerPosX -= ANCHOR_X[selectedCharacter] << 12;
                    hitY = playerPosY >> 12;
                    playerPosY -= ANCHOR_Y[selectedCharacter] << 12;
                    frameIndex = 1;
                    return;
                }
                break;
            case 2:
                // The character sinks 2 px per hit frame, then 4 px per frame until its sprite
                // bottom, hitY - anchor + height, reaches y 128.
                if (frameIndex > 0 && frameIndex < HIT_FRAMES[selectedCharacter]) {
                    ++frameIndex;
                    hitY += 2;
                }
                if (hitY < 128 - SPRITE_HEIGHTS[selectedCharacter] + ANCHOR_Y[selectedCharacter]) {
                    hitY += 4;
                }
                // Flight: x decreases, so the flyer travels left, with gravity weight 10 and
                // per-character drag on both axes.
                if (frameIndex > ATTACK_FRAMES[selectedCharacter]) {
                    playerPosX -= velocityX >> 1;
                    playerPosY -= velocityY >> 1;
                    gravityTerm = 10 * (gravityAccum * gravityAccum >> 12);
                    playerPosY += gravityTerm >> 1;
                    gravityAccum += 327;
                    velocityX -= dragVelocity[selectedCharacter];
                    velocityY -= dragVelocity[selectedCharacter];
                    // Character 3 is caught in the air when y is strictly between 128 - height -
                    // 10 and 128 - height + 4 (73 and 87 px) and x lies inside its hit window; the
                    // flyer then snaps to the ground line, counts as a hit and stops.
                    if (selectedCharacter == 3 && !airborne && playerPosY >> 12 < 128 - hitboxHeights[selectedCharacter] + 4 && playerPosY >> 12 > 128 - hitboxHeights[selectedCharacter] - 10 && playerPosX >> 12 < maxX[selectedCharacter] && playerPosX >> 12 > minX[selectedCharacter]) {
                        playerPosY = groundLimits[selectedCharacter];
                        airborne = true;
                        gravityAccum = 0;
                        velocityY = 0;
                        velocityX = 0;
                    }
                    // Ground contact without a hit yet; the sound plays only while the flyer still
                    // has upward speed.
                    if (playerPosY > groundLimits[selectedCharacter] && !airborne) {
                        if (velocityY > 0) {
                            playSound(0);
                        }
                        // Records a mark when the flyer is still moving and at least 9 px left of
                        // the previous mark; lastBlockPos starts at 0 each turn and the five slots
                        // are reused in a ring.
                        if (velocityX > 0 && lastBlockPos - (playerPosX >> 12) > 8) {
                            blockPositions[historyIndex] = playerPosX >> 12;
                            lastBlockPos = blockPositions[historyIndex];
                            ++historyIndex;
                            if (historyIndex == 5) {
                                historyIndex = 0;
                            }
                        }
                        playerPosY = groundLimits[selectedCharacter];
                        // A hit needs x inside the window and velocityY of at least 4096.
                        // Character 2 stops dead; the others keep a tiny horizontal speed of 256
                        // and start the target's frame sequence.
                        if (selectedCharacter != 3 && playerPosX >> 12 < maxX[selectedCharacter] && playerPosX >> 12 > minX[selectedCharacter] && velocityY >> 12 > 0) {
                            airborne = true;
                            if (selectedCharacter == 2) {
                                gravityAccum = 0;
                                velocityY = 0;
                                velocityX = 0;
                            } else {
                                velocityX = 256;
                                animStep = 1;
                            }
                        } else {
                            // A bounce: character 3 keeps 8/18 of its vertical speed and the
                            // others a quarter, less friction, and velocityX loses bounceDamping.
                            // For character 0 with velocityY 40960 and velocityX 73728, that gives
                            // 10240 - 245 = 9995 and 73728 - 9830 = 63898.
                            gravityAccum = 0;
                            if (selectedCharacter == 3) {
                                velocityY = (velocityY << 3) / 18 - friction[selectedCharacter];
                            } else {
                                velocityY = (velocityY >> 2) - friction[selectedCharacter];
                            }
                            velocityX -= bounceDamping[selectedCharacter];
                        }
                    }
                    if (velocityX < 0) {
                        velocityX = 0;
                    }
                    // The throw ends when the flyer rests on the ground line with no horizontal
                    // speed, or when y passes twice the ground value.
                    if ((velocityX != 0 || playerPosY != groundLimits[selectedCharacter]) && playerPosY <= groundLimits[selectedCharacter] << 1) {
                        break;
                    }
                    if (airborne && selectedCharacter == 0) {
                        playSound(3);
                    } else if (airborne) {
                        playSound(3);
                    } else {
                        playSound(1);
                    }
                    // scorePlayerJump must run before checkRoundEnd, because it advances
                    // turnCounter, which the even-mode end test reads.
                    scorePlayerJump();
                    if (checkRoundEnd()) {
                        roundOver = true;
                    }
                    if (playerScores[currentPlayer] > highScores[4 + gameMode % 2 * 5]) {
                        if (gameMode % 2 == 1 && playerSlots[currentPlayer] == 0) {
                            needsNameEntry = true;
                        }
                        if (gameMode % 2 == 0 && selectedCharacter == 3) {
                            needsNameEntry = true;
                        }
                    }
                    phase = 4;
                    return;
                }
                break;
            case 3:
                // Plays the fall frames up to DEATH_FRAMES, then drops 2 px per frame to the 114
                // px floor, where keyPressed starts accepting the next key.
                if (frameIndex > 0 && frameIndex < DEATH_FRAMES[selectedCharacter]) {
                    ++frameIndex;
                } else if (playerPosY < 466944) {
                    playerPosY += 8192;
                }
                // Character 2 also sends its extra frame right 7 px per frame until x 500.
                if (selectedCharacter == 2 && projectileX < 500) {
                    projectileX += 7;
                    return;
                }
                break;
            case 4:
                // Slides the result panel down in 10 px steps (10, 20 ... 100, then 110 clamped to
                // 108); on arrival flashTimer starts at 30, and drawGame raises the bonus figure
                // one pixel per frame as it counts down.
                if (flashTimer > 0) {
                    --flashTimer;
                }
                if (playerOffsetY < 108) {
                    playerOffsetY += 10;
                }
                if (playerOffsetY > 108) {
                    playerOffsetY = 108;
                    flashTimer = 30;
                }
        }
    }

    /**
     * Skips images whose left edge is at or past x 128; it always draws into backGraphics,
     * whatever g is passed.
     */
    public static final void drawImageIfVisible(Graphics g, Image image, int x, int y) {
        if (x < 128) {
            backGraphics.drawImage(image, x, y, 0);
        }
    }

    /**
     * Redraws the background and the six visible lines only while messageTimer is positive, then
     * draws the scroll arrows every frame. An arrow at its limit is drawn steadily in colour row
     * 1; otherwise it blinks, using row 0 for three of every four frame pairs.
     */
    public static final void drawAboutScreen(Graphics g) {
        if (messageTimer > 0) {
            backGraphics.drawImage(screenImage, 0, 0, 0);
            for (int i = 0; i < 6; i++) {
                // This reads six consecutive textLines entries, so text passed to splitWords must
                // wrap to at least six lines.
                drawText(128 - measureText(textLines[i + subMenuCursor]) >> 1, 46 + i * 13, textLines[i + subMenuCursor], 0, backGraphics);
            }
            if (messageTimer > 0) {
                --messageTimer;
            }
        }
        if (subMenuCursor == lineCount - 6) {
            drawText(82, 30, "V", 1, backGraphics);
        } else if ((frameTick >> 1) % 4 != 0) {
            drawText(82, 30, "V", 0, backGraphics);
        } else {
            drawText(82, 30, "V", 1, backGraphics);
        }

        if (subMenuCursor == 0) {
            drawText(90, 30, "^", 1, backGraphics);
        } else if ((frameTick >> 1) % 4 != 0) {
            drawText(90, 30, "^", 0, backGraphics);
        } else {
            drawText(90, 30, "^", 1, backGraphics);
        }

        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Same layout as drawAboutScreen, over the lines that splitWords produced for this screen.
     */
    public static final void drawHelpScreen(Graphics g) {
        if (messageTimer > 0) {
            backGraphics.drawImage(screenImage, 0, 0, 0);
            for (int i = 0; i < 6; i++) {
                drawText(128 - measureText(textLines[i + subMenuCursor]) >> 1, 46 + i * 13, textLines[i + subMenuCursor], 0, backGraphics);
            }
            if (messageTimer > 0) {
                --messageTimer;
            }
        }
        if (subMenuCursor == lineCount - 6) {
            drawText(82, 30, "V", 1, backGraphics);
        } else if ((frameTick >> 1) % 4 != 0) {
            drawText(82, 30, "V", 0, backGraphics);
        } else {
            drawText(82, 30, "V", 1, backGraphics);
        }

        if (subMenuCursor == 0) {
            drawText(90, 30, "^", 1, backGraphics);
        } else if ((frameTick >> 1) % 4 != 0) {
            drawText(90, 30, "^", 0, backGraphics);
        } else {
            drawText(90, 30, "^", 1, backGraphics);
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Clears to black every frame and hides the count digit after strings[12] on one frame pair in
     * three; the 7 px removed from the centring width leave room for that digit.
     */
    public static final void drawPlayerCountScreen(Graphics g) {
        backGraphics.setColor(0, 0, 0);
        backGraphics.fillRect(0, 0, 128, 128);
        if ((frameTick >> 1) % 3 != 0) {
            drawText(128 - measureText(strings[12]) - 7 >> 1, 50, new StringBuffer(String.valueOf(strings[12])).append(saveData[1]).toString(), 1, backGraphics);
        } else {
            drawText(128 - measureText(strings[12]) - 7 >> 1, 50, strings[12], 1, backGraphics);
        }
        drawText(128 - measureText(strings[19]) >> 1, 70, strings[19], 1, backGraphics);
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Shows whichever screenImage paint last loaded.
     */
    public static final void drawSplashScreen(Graphics g) {
        backGraphics.drawImage(screenImage, 0, 0, 0);
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Shows the table picked by subMenuCursor: highScores 0..4 with names from 5 + 7i, or 5..9
     * with names from 45 + 7i. Scores are padded to three digits, so 7 shows as 007 and 45 as 045.
     */
    public static final void drawHighScores(Graphics g) {
        if (messageTimer > 0) {
            backGraphics.drawImage(screenImage, 0, 0, 0);
            if (subMenuCursor == 0) {
                drawText(10, 46, strings[10], 0, backGraphics);
                for (int i = 0; i < 5; i++) {
                    String padding = "";
                    if (highScores[i] < 100) {
                        padding = new StringBuffer(String.valueOf(padding)).append("0").toString();
                    }
                    if (highScores[i] < 10) {
                        padding = new StringBuffer(String.valueOf(padding)).append("0").toString();
                    }
                    drawText(10, 62 + i * 12, new StringBuffer(String.valueOf(i + 1)).append(".").toString(), 0, backGraphics);
                    drawText(26, 62 + i * 12, new StringBuffer(String.valueOf(padding)).append(highScores[i]).toString(), 0, backGraphics);
                    drawText(58, 62 + i * 12, new StringBuffer(".....  ").append((char) saveData[5 + i * 7]).append((char) saveData[6 + i * 7]).append((char) saveData[7 + i * 7]).append((char) saveData[8 + i * 7]).append((char) saveData[9 + i * 7]).toString(), 0, backGraphics);
                }
            } else {
                drawText(10, 46, strings[11], 0, backGraphics);
                for (int i = 0; i < 5; i++) {
                    String padding = "";
                    if (highScores[5 + i] < 100) {
                        padding = new StringBuffer(String.valueOf(padding)).append("0").toString();
                    }
                    if (highScores[5 + i] < 10) {
                        padding = new StringBuffer(String.valueOf(padding)).append("0").toString();
                    }
                    drawText(10, 62 + i * 12, new StringBuffer(String.valueOf(i + 1)).append(".").toString(), 0, backGraphics);
                    drawText(26, 62 + i * 12, new StringBuffer(String.valueOf(padding)).append(highScores[5 + i]).toString(), 0, backGraphics);
                    drawText(58, 62 + i * 12, new StringBuffer(".....  ").append((char) saveData[45 + i * 7]).append((char) saveData[46 + i * 7]).append((char) saveData[47 + i * 7]).append((char) saveData[48 + i * 7]).append((char) saveData[49 + i * 7]).toString(), 0, backGraphics);
                }
            }
            if (messageTimer > 0) {
                --messageTimer;
            }
        }
        // Both arrows always blink, because UP and DOWN wrap between the two tables.
        if ((frameTick >> 1) % 4 != 0) {
            drawText(82, 30, "V", 0, backGraphics);
        } else {
            drawText(82, 30, "V", 1, backGraphics);
        }
        if ((frameTick >> 1) % 4 != 0) {
            drawText(90, 30, "^", 0, backGraphics);
        } else {
            drawText(90, 30, "^", 1, backGraphics);
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Menu rows are 13 px apart from y 44 and shifted up by menuScroll rows, so rows 0 and 7 are
     * drawn only when scrolled into view. Row 3 shows strings[4] or strings[5] depending on the
     * sound flag.
     */
    public static final void drawMenu(Graphics g) {
        if (messageTimer > 0) {
            backGraphics.drawImage(screenImage, 0, 0, 0);
            drawText(100, 28, strings[0], 0, backGraphics);
            if (menuScroll == 0) {
                drawText(20, 44 - menuScroll * 13, strings[1], 0, backGraphics);
            }
            if (menuScroll <= 1) {
                drawText(20, 57 - menuScroll * 13, strings[2], 0, backGraphics);
            }
            drawText(20, 70 - menuScroll * 13, strings[3], 0, backGraphics);
            if (saveData[0] == 1) {
                drawText(20, 83 - menuScroll * 13, strings[4], 0, backGraphics);
            } else {
                drawText(20, 83 - menuScroll * 13, strings[5], 0, backGraphics);
            }
            drawText(20, 96 - menuScroll * 13, strings[6], 0, backGraphics);
            drawText(20, 109 - menuScroll * 13, strings[7], 0, backGraphics);
            if (menuScroll >= 1) {
                drawText(20, 122 - menuScroll * 13, strings[8], 0, backGraphics);
            }
            if (menuScroll == 2) {
                drawText(20, 135 - menuScroll * 13, strings[9], 0, backGraphics);
            }
            if (messageTimer > 0) {
                --messageTimer;
            }
        }
        // Redraws the left 19 px of the background every frame to erase the old cursor, which
        // moves from x 4 to 7 and back over six frames.
        backGraphics.setClip(0, 0, 19, 128);
        backGraphics.drawImage(screenImage, 0, 0, 0);
        backGraphics.setClip(0, 0, 128, 128);
        if (frameTick % 6 < 3) {
            drawText(4 + frameTick % 6, 44 + menuCursor * 13 - menuScroll * 13, ">", 0, backGraphics);
        } else {
            drawText(10 - frameTick % 6, 44 + menuCursor * 13 - menuScroll * 13, ">", 0, backGraphics);
        }
        if (menuScroll == 2) {
            drawText(82, 30, "V", 1, backGraphics);
        } else if ((frameTick >> 1) % 4 != 0) {
            drawText(82, 30, "V", 0, backGraphics);
        } else {
            drawText(82, 30, "V", 1, backGraphics);
        }
        // The up arrow is steady when the top reachable row is in view: scroll 0, or scroll 1
        // while row 0 is disabled.
        if (menuScroll == 0 || menuScroll == 1 && !returnToMenu) {
            drawText(90, 30, "^", 1, backGraphics);
        } else if ((frameTick >> 1) % 4 != 0) {
            drawText(90, 30, "^", 0, backGraphics);
        } else {
            drawText(90, 30, "^", 1, backGraphics);
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Draws straight onto the given Graphics over a black box, a 27 px block per player with the
     * name, or strings[13] plus the number, and the score.
     */
    public static final void drawPlayerList(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(5, 15, 118, 108);
        for (int i = 0; i < saveData[1]; i++) {
            if (playerNames[i] != null) {
                drawText(20, 18 + i * 27, playerNames[i], 1, g);
            } else {
                drawText(20, 18 + i * 27, new StringBuffer(String.valueOf(strings[13])).append(i + 1).toString(), 1, g);
            }
            drawText(20, 30 + i * 27, new StringBuffer(String.valueOf(strings[14])).append(playerScores[i]).toString(), 1, g);
        }
    }

    /**
     * Shows strings[15] and the five letters, replacing the letter under nameCursor with '_' on
     * one frame pair in three so it blinks; 35 px are reserved for the letters when centring.
     */
    public static final void drawNameEntry(int y, Graphics g) {
        if (nameCursor == 0 && (frameTick >> 1) % 3 == 0) {
            drawText(128 - measureText(strings[15]) - 35 >> 1, y, new StringBuffer(String.valueOf(strings[15])).append('_').append((char) letters[nameLetters[1]]).append((char) letters[nameLetters[2]]).append((char) letters[nameLetters[3]]).append((char) letters[nameLetters[4]]).toString(), 0, g);
        } else if (nameCursor == 1 && (frameTick >> 1) % 3 == 0) {
            drawText(128 - measureText(strings[15]) - 35 >> 1, y, new StringBuffer(String.valueOf(strings[15])).append((char) letters[nameLetters[0]]).append('_').append((char) letters[nameLetters[2]]).append((char) letters[nameLetters[3]]).append((char) letters[nameLetters[4]]).toString(), 0, g);
        } else if (nameCursor == 2 && (frameTick >> 1) % 3 == 0) {
            drawText(128 - measureText(strings[15]) - 35 >> 1, y, new StringBuffer(String.valueOf(strings[15])).append((char) letters[nameLetters[0]]).append((char) letters[nameLetters[1]]).append('_').append((char) letters[nameLetters[3]]).append((char) letters[nameLetters[4]]).toString(), 0, g);
        } else if (nameCursor == 3 && (frameTick >> 1) % 3 == 0) {
            drawText(128 - measureText(strings[15]) - 35 >> 1, y, new StringBuffer(String.valueOf(strings[15])).append((char) letters[nameLetters[0]]).append((char) letters[nameLetters[1]]).append((char) letters[nameLetters[2]]).append('_').append((char) letters[nameLetters[4]]).toString(), 0, g);
        } else if (nameCursor == 4 && (frameTick >> 1) % 3 == 0) {
            drawText(128 - measureText(strings[15]) - 35 >> 1, y, new StringBuffer(String.valueOf(strings[15])).append((char) letters[nameLetters[0]]).append((char) letters[nameLetters[1]]).append((char) letters[nameLetters[2]]).append((char) letters[nameLetters[3]]).append('_').toString(), 0, g);
        } else {
            drawText(128 - measureText(strings[15]) - 35 >> 1, y, new StringBuffer(String.valueOf(strings[15])).append((char) letters[nameLetters[0]]).append((char) letters[nameLetters[1]]).append((char) letters[nameLetters[2]]).append((char) letters[nameLetters[3]]).append((char) letters[nameLetters[4]]).toString(), 0, g);
        }
    }

    /**
     * Composes the play scene into backBuffer back to front: background, marks, the bouncing
     * flippySprite, target, character and flyer, foreground images, result panel, HUD and text
     * overlays, with the world shifted right by scrollX.
     */
    public static final void drawGame(Graphics g) {
        // Two copies of the 128 px background cover the width; with scrollX 58 they sit at 58 and
        // -70.
        backGraphics.drawImage(screenImage, (scrollX + 128) % 128, 16, 0);
        backGraphics.drawImage(screenImage, -128 + (scrollX + 128) % 128, 16, 0);
        for (int i = 0; i < 5; i++) {
            if (blockPositions[i] != 9999) {
                backGraphics.drawImage(spikeImage, blockPositions[i] + scrollX, 122, 0);
            }
        }
        flippySprite.drawFrame(backGraphics, 60 + scrollX, 92, BOUNCE_OFFSETS[stompTimer]);
        // Character 1's target always animates through frameTable row 0 and character 3's stays on
        // frame 0; characters 0 and 2 draw it here only before a hit (character 0 also only while
        // animStep is 0), and drawGame shows their hit another way.
        if (selectedCharacter == 1) {
            targetSprite.drawFrame(backGraphics, baseX[selectedCharacter] + scrollX, 128 - hitboxHeights[selectedCharacter] - 4, frameTable[0][animStep]);
        } else if (selectedCharacter != 0 && selectedCharacter != 2 || selectedCharacter == 0 && !airborne && animStep == 0 || selectedCharacter == 2 && !airborne) {
            targetSprite.drawFrame(backGraphics, baseX[selectedCharacter] + scrollX, 128 - hitboxHeights[selectedCharacter] - 4, 0);
        }
        if (selectedCharacter == 2 && phase == 3) {
            characterSprite.drawFrame(backGraphics, projectileX + scrollX - ANCHOR_X[selectedCharacter], projectileY - ANCHOR_Y[selectedCharacter], 9);
        }
        // In phase 3 or beyond x 76 px the character plays ANIM_SEQUENCES, in phases 0 and 1 it
        // stands on frame 0, and otherwise it stays at hitX, hitY while the flyer is drawn from
        // playerPosX, playerPosY.
        if (phase != 3 && playerPosX <= 311296) {
            if (phase != 0 && phase != 1) {
                int anim = 0;
                // Flyer frame from the net vertical speed velocityY - gravityTerm: 3 within a
                // pixel above the ground line, 1 when rising by less than a pixel, 2 when falling,
                // and 0 when rising by a pixel or more.
                if (playerPosY >= groundLimits[selectedCharacter] - 4096) {
                    anim = 3;
                } else if (velocityY - gravityTerm >> 12 == 0) {
                    anim = 1;
                } else if (velocityY - gravityTerm >> 12 < 0) {
                    anim = 2;
                }
                if (frameIndex >= ATTACK_FRAMES[selectedCharacter]) {
                    if (selectedCharacter == 1 && airborne) {
                        flyerSprite.drawClipped(backGraphics, (playerPosX >> 12) + scrollX, playerPosY >> 12, anim, 120);
                    } else if (selectedCharacter == 3 && airborne) {
                        effectSprite.drawFrame(backGraphics, baseX[selectedCharacter] + scrollX + 15, 128 - hitboxHeights[selectedCharacter] - 1, 0);
                    } else if (selectedCharacter == 2 && airborne) {
                        targetSprite.drawFrame(backGraphics, (playerPosX >> 12) + scrollX, 128 - hitboxHeights[2] - 4, frameTick % 2);
                        flyerSprite.drawFrame(backGraphics, (playerPosX >> 12) + scrollX - 2, 128 - hitboxHeights[2] - 10, 0);
                    } else {
                        flyerSprite.drawFrame(backGraphics, (playerPosX >> 12) + scrollX, playerPosY >> 12, anim);
                    }
                }
                characterSprite.drawFrame(backGraphics, hitX + scrollX - ANCHOR_X[selectedCharacter], hitY - ANCHOR_Y[selectedCharacter], ANIM_FRAMES[selectedCharacter][frameIndex]);
            } else {
                characterSprite.drawFrame(backGraphics, (playerPosX >> 12) + scrollX - ANCHOR_X[selectedCharacter], (playerPosY >> 12) - ANCHOR_Y[selectedCharacter], 0);
            }
        } else {
            characterSprite.drawFrame(backGraphics, (playerPosX >> 12) + scrollX - ANCHOR_X[selectedCharacter], (playerPosY >> 12) - ANCHOR_Y[selectedCharacter], ANIM_SEQUENCES[selectedCharacter][frameIndex]);
        }
        drawImageIfVisible(backGraphics, slipwayImage, -24 + scrollX, 94);
        drawImageIfVisible(backGraphics, zedImage, 108 + scrollX, 80);
        // After the panel arrives, a hit in odd modes shows the bonus timer, a hit in even modes
        // passes -100 and a miss in odd modes passes -1, which drawNumber prints with glyph 11 or
        // 10 ahead of the digits. Even modes also show the distance points on cedulkaSprite, 2 px
        // further left and tighter above 99.
        if (phase == 4) {
            if (flashTimer > 0) {
                if (airborne && gameMode % 2 == 1) {
                    drawNumber(playerScreenX + scrollX + 3, playerOffsetY - 28 + flashTimer, playerTimers[currentPlayer], backGraphics, false, false);
                } else if (airborne) {
                    drawNumber(playerScreenX + scrollX - 2, playerOffsetY - 28 + flashTimer, -100, backGraphics, false, true);
                } else if (gameMode % 2 == 1) {
                    drawNumber(playerScreenX + scrollX + 3, playerOffsetY - 28 + flashTimer, -1, backGraphics, false, false);
                }
            }
            if (gameMode % 2 == 0) {
                cedulkaSprite.drawFrame(backGraphics, playerScreenX + scrollX, playerOffsetY, 0);
                if (playerHits[currentPlayer] > 99) {
                    drawNumber(playerScreenX + scrollX + 1, playerOffsetY + 4, playerHits[currentPlayer], backGraphics, false, true);
                } else {
                    drawNumber(playerScreenX + scrollX + 3, playerOffsetY + 4, playerHits[currentPlayer], backGraphics, false, false);
                }
            }
        }
        backGraphics.drawImage(hudImage, 0, 0, 0);
        // The frame follows turnCounter, so it changes as the four turns pass.
        ukSprite.drawFrame(backGraphics, 97, 0, turnCounter);
        drawNumber(25, 7, playerSlots[currentPlayer], backGraphics, true, false);
        drawNumber(72, 7, playerScores[currentPlayer], backGraphics, true, false);
        // Character 0's effect shows while frameTable row 1 is below 3: frames 0..2 are drawn and
        // the value 3 hides it.
        if (selectedCharacter == 0 && airborne && frameTable[1][animStep] < 3) {
            effectSprite.drawFrame(backGraphics, (playerPosX >> 12) + scrollX - 20, 68, frameTable[1][animStep]);
        }
        // Only one overlay shows: name entry first, then the multiplayer player prompt until phase
        // 0 has lasted 100 frames or a key was pressed, then strings[19] when a key is awaited in
        // phase 0, in phase 4, or after a miss has landed.
        if (needsNameEntry) {
            drawText(128 - measureText(strings[17]) - 21 >> 1, 20, new StringBuffer(String.valueOf(strings[17])).append(playerScores[currentPlayer]).toString(), 0, backGraphics);
            drawNameEntry(33, backGraphics);
        } else if (gameMode > 1 && introTimer < 100) {
            drawText(128 - measureText(strings[13]) - 7 >> 1, 20, new StringBuffer(String.valueOf(strings[13])).append(currentPlayer + 1).toString(), 0, backGraphics);
            drawText(128 - measureText(strings[19]) >> 1, 33, strings[19], 0, backGraphics);
        } else if (phase == 4 && !roundOver || phase == 3 && playerPosY >= 466944 && !roundOver || phase == 0) {
            drawText(128 - measureText(strings[19]) >> 1, 24, strings[19], 0, backGraphics);
        }
        // At the end of a round, multiplayer lists every player's score, while single player shows
        // the final score.
        if (!needsNameEntry && roundOver && gameMode > 1) {
            drawPlayerList(backGraphics);
        } else if (roundOver && !needsNameEntry) {
            drawText(128 - measureText(strings[17]) - 21 >> 1, 24, new StringBuffer(String.valueOf(strings[17])).append(playerScores[currentPlayer]).toString(), 0, backGraphics);
        }
        g.drawImage(backBuffer, 0, 0, 0);
    }

    /**
     * Every branch draws, and most transitions happen on the frame a wipe reports it has finished.
     * Game logic for each screen also runs here, through the handle*Input methods and updateGame.
     */
    public final void paint(Graphics g) {
        switch (state) {
            case -22:
                drawWipeIn(g, true);
                state = -21;
                break;
            case -21:
                drawWipeIn(g, true);
                initGame();
                state = -20;
                break;
            case -20:
                state = -7;
                break;
            // Each splash starts black with frameTick reset to 0, so handleIntroInput's time limit
            // counts from here.
            case -7:
                drawWipeIn(g, true);
                frameTick = 0;
                state = -6;
                break;
            case -6:
                drawSplashScreen(g);
                if (drawWipeOut(g)) {
                    state = -5;
                }
                break;
            case -5:
                handleIntroInput();
                drawSplashScreen(g);
                break;
            case -4:
                drawSplashScreen(g);
                if (drawWipeIn(g, true)) {
                    state = -3;
                }
                break;
            case -3:
                // Countdown 3 and 2 each load the next splash image; at 1 nothing loads and the
                // countdown reaches 0, which leads to the menu.
                screenImage = null;
                try {
                    switch (splashCountdown) {
                        case 2:
                            screenImage = Image.createImage("/splash.png");
                            break;
                        case 3:
                            screenImage = Image.createImage("/mondo.png");
                            break;
                    }
                } catch (Exception e) {
                }
                --splashCountdown;
                if (splashCountdown == 0) {
                    state = -2;
                } else {
                    state = -7;
                }
                break;
            // Entering the menu releases the level sprites and loads menu.png; state 1 reloads
            // them for a resume. After a name entry, the matching score table is shown before the
            // menu.
            case -2:
                drawWipeIn(g, true);
                screenImage = null;
                targetSprite = null;
                characterSprite = null;
                flyerSprite = null;
                effectSprite = null;
                try {
                    screenImage = Image.createImage("/menu.png");
                } catch (Exception e) {
                }
                // Without a game to resume, row 0 is unreachable, so the cursor starts on row 1
                // and the list is scrolled to hide row 0.
                if (!returnToMenu && menuCursor == 0) {
                    menuCursor = 1;
                }
                if (newHighScore) {
                    newHighScore = false;
                    subMenuCursor = gameMode % 2;
                    state = 10;
                } else {
                    state = -1;
                }
                if (returnToMenu) {
                    menuScroll = 0;
                } else {
                    menuScroll = 1;
                }
                playSound(3);
                break;
            case -1:
                drawMenu(g);
                if (drawWipeOut(g)) {
                    state = 0;
                }
                break;
            case 0:
                handleMenuInput();
                drawMenu(g);
                break;
            case 1:
                drawMenu(g);
                // Only once the screen is covered is the play background loaded.
                if (drawWipeIn(g, false)) {
                    screenImage = null;
                    try {
                        screenImage = Image.createImage("/b.png");
                    } catch (Exception e) {
                    }
                    // Row 0 resumes with whatever play state was left; rows 1 and 2 set gameMode 0
                    // or 1 with fresh players and a fresh turn, then ask for the player count in
                    // state 14.
                    if (menuCursor == 0) {
                        loadLevelSprites(selectedCharacter);
                        state = 2;
                    } else {
                        gameMode = menuCursor - 1;
                        phase = 0;
                        resetPlayers();
                        resetRound();
                        turnCounter = 0;
                        currentPlayer = 0;
                        state = 14;
                    }
                    returnToMenu = false;
                }
                break;
            // State 2 passes straight to 3, where the scene is drawn under a wipe-out before play
            // (4) begins.
            case 2:
                state = 3;
                break;
            case 3:
                drawGame(g);
                if (drawWipeOut(g)) {
                    state = 4;
                }
                break;
            case 4:
                updateGame();
                drawGame(g);
                break;
            // Leaving play draws the scene under a wipe-in, then goes to -2 for the menu.
            case 5:
                drawGame(g);
                if (drawWipeIn(g, true)) {
                    state = -2;
                }
                break;
            case 6:
                drawMenu(g);
                if (drawWipeIn(g, false)) {
                    state = 7;
                }
                break;
            case 7:
                midlet.quitApp();
                break;
            case 10:
                drawHighScores(g);
                if (drawWipeOut(g)) {
                    state = 11;
                }
                break;
            case 11:
                handleHighScoreInput();
                drawHighScores(g);
                break;
            case 12:
                handleAboutInput();
                drawAboutScreen(g);
                break;
            case 13:
                handleHelpInput();
                drawHelpScreen(g);
                break;
            case 14:
                handlePlayerCountInput();
                drawPlayerCountScreen(g);
        }

    }

    /**
     * Stores the key for the handlers, mapping -6 to FIRE, and during play makes the phase changes
     * that need a press: starting the launch timer in phase 1, leaving phase 0, and starting the
     * next turn or leaving play after a result. Key -7 is excluded from all of these because
     * updateGame handles it.
     */
    public final void keyPressed(int keyCode) {
        lastKeyCode = keyCode;
        lastGameAction = getGameAction(keyCode);
        if (keyCode == -6) {
            lastGameAction = FIRE;
        }
        if (state == 4) {
            // One press per run-up: stompTimer must still be 0 and playerPosX must be past the
            // start, above 20 in fixed point.
            if (phase == 1 && lastKeyCode != -7 && stompTimer == 0 && playerPosX > 20) {
                stompTimer = 1;
            } else if (!needsNameEntry && phase == 4 && lastKeyCode != -7) {
                if (roundOver) {
                    messageTimer = 2;
                    state = 5;
                } else {
                    resetRound();
                    phase = 0;
                }
            } else if (!needsNameEntry && phase == 3 && lastKeyCode != -7 && playerPosY >= 466944) {
                if (roundOver) {
                    messageTimer = 2;
                    state = 5;
                } else {
                    resetRound();
                    phase = 0;
                }
            } else if (phase == 0 && lastKeyCode != -7) {
                if (selectedCharacter == 1) {
                    playSound(-1);
                } else {
                    playSound(-1);
                }
                introTimer = 1000;
                phase = 1;
            }
        }
    }

    /**
     * Clears inputConsumed so a held key acts again on each repeat event.
     */
    public final void keyRepeated(int keyCode) {
        inputConsumed = false;
        lastKeyCode = keyCode;
        lastGameAction = getGameAction(keyCode);
        if (keyCode == -6) {
            lastGameAction = FIRE;
        }
    }

    /**
     * Clearing lastGameAction lets each handler clear inputConsumed on its next call.
     */
    public final void keyReleased(int keyCode) {
        lastKeyCode = 0;
        lastGameAction = 0;
    }

    /**
     * Even modes end after four turns. Mode 1 ends when the player has no slots left, and mode 3
     * when every active player is out. Mode 3 needs at least two players, which
     * handlePlayerCountInput ensures.
     */
    public static final boolean checkRoundEnd() {
        boolean end = false;
        // turnCounter reaches 4 after each of the four characters has been thrown, because
        // scorePlayerJump and the miss path advance it when the turn order wraps.
        if (turnCounter == 4 && gameMode % 2 == 0) {
            end = true;
        } else if (gameMode == 1 && playerSlots[currentPlayer] == 0) {
            end = true;
        } else if (gameMode == 3 && saveData[1] == 2 && playerSlots[0] == 0 && playerSlots[1] == 0) {
            end = true;
        } else if (gameMode == 3 && saveData[1] == 3 && playerSlots[0] == 0 && playerSlots[1] == 0 && playerSlots[2] == 0) {
            end = true;
        } else if (gameMode == 3 && saveData[1] == 4 && playerSlots[0] == 0 && playerSlots[1] == 0 && playerSlots[2] == 0 && playerSlots[3] == 0) {
            end = true;
        }
        if (end) {
            playSound(2);
        }
        return end;
    }

    /**
     * Fills black squares on a 16 px grid, for cells with i + j <= 8 and their mirror from the
     * opposite corner, each transitionSize - (i + j) / 2 wide, then grows transitionSize by 2 per
     * call. From -1 it takes 13 calls (1, 3 ... 23, then 24) to return true; at its starting value
     * of 24 the first call returns true at once. strings[16] is drawn only when asked and loaded.
     */
    public static final boolean drawWipeIn(Graphics g, boolean withText) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (i + j <= 8) {
                    int offset = (j + i) / 2;
                    g.fillRect(i * 16, j * 16, transitionSize - offset, transitionSize - offset);
                    g.fillRect((8 - i) * 16, (8 - j) * 16, transitionSize - offset, transitionSize - offset);
                }
            }
        }
        if (transitionSize < 24) {
            ++transitionSize;
        }
        if (transitionSize < 24) {
            ++transitionSize;
        }
        if (transitionSize >= 24) {
            if (withText && strings != null) {
                drawText(128 - measureText(strings[16]) >> 1, 60, strings[16], 1, g);
            }
            return true;
        }
        return false;
    }

    /**
     * Draws the same grid with each square anchored to its cell's far corner, shrinking
     * transitionSize by 2 per call; from 24 it takes 13 calls (22, 20 ... 0, then -1) before
     * returning true.
     */
    public static final boolean drawWipeOut(Graphics g) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                if (i + j <= 8) {
                    g.fillRect(i * 16 + 16 - transitionSize + (j + i) / 2, j * 16 + 16 - transitionSize + (j + i) / 2, transitionSize - (j + i) / 2, transitionSize - (j + i) / 2);
                    g.fillRect((8 - i) * 16 + 16 - transitionSize + (j + i) / 2, (8 - j) * 16 + 16 - transitionSize + (j + i) / 2, transitionSize - (j + i) / 2, transitionSize - (j + i) / 2);
                }
            }
        }
        if (transitionSize > -1) {
            --transitionSize;
        }
        if (transitionSize > -1) {
            --transitionSize;
        }
        if (transitionSize <= -1) {
            return true;
        }
        return false;
    }

    /**
     * Digits come from a strip of 6 px glyphs, 5 px tall. Each glyph is shown by clipping a 6 x 5
     * window and shifting the strip left by 6 * digit, which covers 0..9999. For 1234 the glyphs
     * are 1, 12 - 10 = 2, 123 - 20 - 100 = 3 and 4. With leadingZeros, 7 prints as 007.
     */
    public static final void drawNumber(int x, int y, int value, Graphics g, boolean leadingZeros, boolean small) {
        int number = value;
        int tens = 0;
        int thousands = 0;
        int hundreds = 0;
        int advance = 0;
        int units;
        int spacing = 6;
        // Small numbers advance 5 px per glyph but still clip a 6 px window.
        if (small) {
            spacing = 5;
        }
        // A negative value draws glyph 11 when below -10 and glyph 10 otherwise, then prints its
        // magnitude; drawGame passes -100 and -1.
        if (value < -10) {
            g.setClip(x + advance, y, 6, 5);
            g.drawImage(digitsImage, x + advance - 66, y, 0);
            number = -value;
            advance += spacing;
        } else if (value < 0) {
            g.setClip(x + advance, y, 6, 5);
            g.drawImage(digitsImage, x + advance - 60, y, 0);
            number = -value;
            advance += spacing;
        }
        if (number >= 1000) {
            thousands = number / 1000;
            g.setClip(x + advance, y, 6, 5);
            g.drawImage(digitsImage, x + advance - 6 * thousands, y, 0);
            advance += spacing;
        }
        if (number >= 100 || leadingZeros) {
            hundreds = number / 100 - thousands * 10;
            g.setClip(x + advance, y, 6, 5);
            g.drawImage(digitsImage, x + advance - 6 * hundreds, y, 0);
            advance += spacing;
        }
        if (number >= 10 || leadingZeros) {
            tens = number / 10 - hundreds * 10 - thousands * 100;
            g.setClip(x + advance, y, 6, 5);
            g.drawImage(digitsImage, x + advance - 6 * tens, y, 0);
            advance += spacing;
        }
        units = number - number / 10 * 10;
        g.setClip(x + advance, y, 6, 5);
        g.drawImage(digitsImage, x + advance - 6 * units, y, 0);
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Finds each character by linear search in charTable, falling back to the last entry when
     * absent, sums width plus spacing, then removes two spacings: widths 5 and 6 with spacing 1
     * give 13 - 2 = 11. An empty string gives -2 * spacing.
     */
    public static final int measureText(String text) {
        int total = 0;
        for (int i = 0; i < text.length(); i++) {
            int index;
            for (index = 0; text.charAt(i) != charTable[index] && index < charCount - 1; index++) {
            }
            total += charWidths[index] + charSpacing;
        }
        return total - charSpacing - charSpacing;
    }

    /**
     * Clips to each glyph's box and shifts fontImage so the glyph falls inside it; colorRow picks
     * a band 2 * charHeight further down the font image. Glyphs with a negative charOffsetX take
     * up width but draw nothing, and the clip is reset to the full screen at the end.
     */
    public static final void drawText(int x, int y, String text, int colorRow, Graphics g) {
        int offsetX = 0;
        for (int i = 0; i < text.length(); i++) {
            int index;
            for (index = 0; text.charAt(i) != charTable[index] && index < charCount - 1; index++) {
            }
            if (charOffsetX[index] > -1) {
                g.setClip(x + offsetX, y, charWidths[index], charHeight);
                g.drawImage(fontImage, x + offsetX - charOffsetX[index], y - charOffsetY[index] - colorRow * charHeight * 2, 0);
            }
            offsetX += charWidths[index] + charSpacing;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Reads txt.dat one byte per character into strings, at most 25 lines, each ended by a
     * carriage return and one further byte that is skipped, so text after the last carriage return
     * is dropped. f.dat is parsed by a state machine: a header of count, height and spacing, then
     * per glyph its character, one skipped byte, and offsetX, width and offsetY. I/O errors stop
     * reading and keep what was read.
     */
    public final void loadText() {
        strings = new String[25];
        int lineIndex = 0;
        StringBuffer buffer = new StringBuffer();
        InputStream stream = null;
        try {
            int c;
            if ((stream = this.getClass().getResourceAsStream("/txt.dat")) != null) {
                while ((c = stream.read()) != -1 && lineIndex < 25) {
                    if (c == '\r') {
                        stream.read();
                        strings[lineIndex] = buffer.toString();
                        buffer = new StringBuffer();
                        ++lineIndex;
                    } else {
                        buffer.append((char) c);
                    }
                }
                stream.close();
                stream = null;
            }
        } catch (IOException e) {
        }
        strings[0] = midlet.getAppProperty("MIDlet-Version");
        int charIndex = 0;
        StringBuffer buffer2 = new StringBuffer();
        int state = 0;
        try {
            int c;
            if ((stream = this.getClass().getResourceAsStream("/f.dat")) != null) {
                while ((c = stream.read()) != -1) {
                    switch (state) {
                        case 0:
                            if (c == ',') {
                                charCount = Integer.parseInt(buffer2.toString());
                                charTable = new char[charCount];
                                charOffsetX = new int[charCount];
                                charWidths = new int[charCount];
                                charOffsetY = new int[charCount];
                                buffer2 = new StringBuffer();
                                state = 1;
                            } else {
                                buffer2.append((char) c);
                            }
                            break;
                        case 1:
                            if (c == ',') {
                                charHeight = Integer.parseInt(buffer2.toString());
                                buffer2 = new StringBuffer();
                                state = 2;
                            } else {
                                buffer2.append((char) c);
                            }
                            break;
                        case 2:
                            if (c == '\r') {
                                stream.read();
                                charSpacing = Integer.parseInt(buffer2.toString());
                                buffer2 = new StringBuffer();
                                state = 3;
                            } else {
                                buffer2.append((char) c);
                            }
                            break;
                        // States 3 to 6 repeat once per glyph line, and charIndex moves on after
                        // each offsetY.
                        case 3:
                            charTable[charIndex] = (char) c;
                            stream.read();
                            state = 4;
                            break;
                        case 4:
                            if (c == ',') {
                                charOffsetX[charIndex] = Integer.parseInt(buffer2.toString());
                                buffer2 = new StringBuffer();
                                state = 5;
                            } else {
                                buffer2.append((char) c);
                            }
                            break;
                        case 5:
                            if (c == ',') {
                                charWidths[charIndex] = Integer.parseInt(buffer2.toString());
                                buffer2 = new StringBuffer();
                                state = 6;
                            } else {
                                buffer2.append((char) c);
                            }
                            break;
                        case 6:
                            if (c == '\r') {
                                stream.read();
                                charOffsetY[charIndex] = Integer.parseInt(buffer2.toString());
                                buffer2 = new StringBuffer();
                                ++charIndex;
                                state = 3;
                            } else {
                                buffer2.append((char) c);
                            }
                    }
                }
                stream.close();
                stream = null;
            }
        } catch (IOException e) {
        }
    }

    /**
     * Wraps text for the scrolling screens into textLines and sets lineCount. Words are split on
     * single spaces (at most 100), a '#' word forces a line break, and otherwise words join the
     * line while the line plus a space and the word measures under 122 px. A word that does not
     * fit closes the line and is tried again; a word on an empty line is always taken, so an
     * over-wide word cannot loop.
     */
    public static final void splitWords(String input) {
        StringBuffer current = new StringBuffer();
        int len = input.length();
        String[] tokens = new String[100];
        int tokenCount = 0;
        for (int i = 0; i < len; i++) {
            if (input.charAt(i) == ' ') {
                tokens[tokenCount] = current.toString();
                current = new StringBuffer();
                ++tokenCount;
            } else {
                current.append(input.charAt(i));
            }
        }
        tokens[tokenCount] = current.toString();
        ++tokenCount;
        lineCount = 0;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < tokenCount; i++) {
            if (tokens[i].compareTo("#") == 0) {
                textLines[lineCount] = line.toString();
                line = new StringBuffer();
                ++lineCount;
            } else if (measureText(line.toString() + ' ' + tokens[i]) >= 122 && line.length() > 0) {
                textLines[lineCount] = line.toString();
                line = new StringBuffer();
                ++lineCount;
                // Steps back so the same word is retried on the fresh line.
                --i;
            } else {
                if (line.length() > 0) {
                    line.append(' ');
                }
                line.append(tokens[i]);
                // The last word closes the final line; a trailing '#' has already closed it.
                if (i == tokenCount - 1) {
                    textLines[lineCount] = line.toString();
                    ++lineCount;
                }
            }
        }
    }

}
