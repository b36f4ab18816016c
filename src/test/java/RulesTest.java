/*
 * Calls GameCanvas's rule methods straight on hand-set static fields, with no menu in between, to
 * pin down the thresholds and arithmetic the jobs depend on: the kick window and launch speeds,
 * the landing band, scoring and the bonus, turn order and round end, high-score insertion, word
 * wrapping, digit drawing and sprite clipping. Positions are fixed point with 12 fraction bits, so
 * pixel p is p << 12. Each helper sets the fields its branch reads before one call, so a result
 * does not hang on what an earlier test left behind.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

// The rules that the jobs rest on, one frame or one call at a time.
public class RulesTest extends GameHarness {

    // One frame of the run with the kick landing (stompTimer reaching 5) at fixed-point x.
    static void kickAt(int x) {
        GameCanvas.phase = 1;
        GameCanvas.selectedCharacter = 0;
        GameCanvas.playerPosX = x;
        GameCanvas.playerPosY = 80 << 12;
        GameCanvas.velocityX = 1;
        GameCanvas.velocityY = 0;
        GameCanvas.stompTimer = 4;
        GameCanvas.frameIndex = 0;
        GameCanvas.updateGame();
    }

    @Test
    public void kickCountsOnlyFrom55To76PixelsAndSetsTheLaunchSpeeds() {
        // The window is inclusive at full precision: 55 << 12 kicks, one unit below stays in the
        // run, and one unit past 76 << 12 does too.
        kickAt(55 << 12);
        assertEquals(2, GameCanvas.phase);
        kickAt((55 << 12) - 1);
        assertEquals(1, GameCanvas.phase);
        kickAt((76 << 12) + 1);
        assertEquals(1, GameCanvas.phase);

        // A second Random(1) predicts the game's single draw: r is the non-negative int taken
        // modulo 2048, so 0 to 2047.
        GameCanvas.random = new Random(1);
        int r = (new Random(1).nextInt() & 0x7fffffff) % 2048;
        kickAt(60 << 12);
        assertEquals(2, GameCanvas.phase);
        // At 60 pixels the upward speed is r with its low bit cleared, and the forward speed a
        // fixed 12 << 13 = 98304.
        assertEquals(r >> 1 << 1, GameCanvas.velocityY);
        assertEquals(12 << 13, GameCanvas.velocityX);
        // hitX keeps the kick pixel, and the flyer is placed back by the character's anchor.
        assertEquals(60, GameCanvas.hitX);
        assertEquals(60 - GameCanvas.ANCHOR_X[0], GameCanvas.playerPosX >> 12);

        GameCanvas.random = new Random(1);
        kickAt(76 << 12);
        // Precedence matters here: + binds before >> and − before <<, so up is (65536 + r) / 2
        // rounded down and the forward speed (57344 − up) × 2. With r = 0 that gives vy 65536 and
        // vx 49152.
        int up = (16 << 12) + r >> 1;
        assertEquals(up << 1, GameCanvas.velocityY);
        assertEquals(57344 - up << 1, GameCanvas.velocityX);
    }

    // One frame of flight for a flyer at pixel x, fixed-point height y, falling at vy.
    static boolean lands(int character, int x, int y, int vy) {
        // airborne is where the game leaves whether a landing counted, so that is what this
        // returns.
        GameCanvas.selectedCharacter = character;
        GameCanvas.phase = 2;
        GameCanvas.frameIndex = 3;
        GameCanvas.hitY = 200;
        GameCanvas.airborne = false;
        GameCanvas.playerPosX = x << 12;
        GameCanvas.playerPosY = y;
        // velocityX 0 keeps x where it was set for this frame.
        GameCanvas.velocityX = 0;
        GameCanvas.velocityY = vy;
        GameCanvas.gravityAccum = 0;
        GameCanvas.updateGame();
        return GameCanvas.airborne;
    }

    @Test
    public void landingCountsInsideTheTargetBandOnly() {
        // Four pixels below character 0's ground, so this frame lands.
        int ground = GameCanvas.groundLimits[0] + (4 << 12);
        // Character 0's band runs from −127 to −105 inclusive: one pixel past either end does not
        // count.
        assertTrue(lands(0, -105, ground, 8192));
        assertTrue(lands(0, -127, ground, 8192));
        assertFalse(lands(0, -104, ground, 8192));
        assertFalse(lands(0, -128, ground, 8192));
        // A landing must come down at one whole pixel a frame, after drag.
        assertTrue(lands(0, -110, ground, 4096 + 98));
        // At 4096 + 98 the landing counts and flight goes on in phase 2; at 4096 + 97 it stops in
        // phase 4 uncounted, so drag takes exactly 98 from this speed.
        assertEquals(2, GameCanvas.phase);
        assertFalse(lands(0, -110, ground, 4096 + 97));
        assertEquals(4, GameCanvas.phase);
        // Character 3 counts in the air, as the flyer passes its band, and is pinned down.
        assertTrue(lands(3, -90, 80 << 12, 0));
        // Counting also drops the flyer onto character 3's ground.
        assertEquals(GameCanvas.groundLimits[3], GameCanvas.playerPosY);
        assertEquals(4, GameCanvas.phase);
        // At −93, or seven pixels higher at 73 << 12, the flyer misses the band.
        assertFalse(lands(3, -93, 80 << 12, 0));
        assertFalse(lands(3, -90, 73 << 12, 0));
    }

    static void score(int mode, int x, boolean onTarget) {
        GameCanvas.gameMode = mode;
        GameCanvas.playerPosX = x << 12;
        // airborne stands for the landing having counted, as lands returns it.
        GameCanvas.airborne = onTarget;
        GameCanvas.scorePlayerJump();
    }

    @Test
    public void distanceAndLivesScoring() {
        GameCanvas.currentPlayer = 0;
        GameCanvas.saveData[1] = 1;
        GameCanvas.playerScores[0] = 0;
        // In the distance game the throw's points go to the total and also sit in playerSlots: 120
        // for this landing on target, 20 for a miss at −51.
        score(0, -50, true);
        assertEquals(120, GameCanvas.playerScores[0]);
        assertEquals(120, GameCanvas.playerSlots[0]);
        score(0, -51, false);
        assertEquals(140, GameCanvas.playerScores[0]);
        assertEquals(20, GameCanvas.playerSlots[0]);

        // In the lives game playerSlots holds the lives and playerTimers the bonus: a landing adds
        // 35 and keeps the lives, a miss adds nothing and takes one.
        GameCanvas.playerSlots[0] = 5;
        GameCanvas.playerTimers[0] = 35;
        score(1, -50, true);
        assertEquals(175, GameCanvas.playerScores[0]);
        assertEquals(5, GameCanvas.playerSlots[0]);
        score(1, -50, false);
        assertEquals(175, GameCanvas.playerScores[0]);
        assertEquals(4, GameCanvas.playerSlots[0]);
        // Totals stop at 9999: 9990 + 35 is cut there.
        GameCanvas.playerScores[0] = 9990;
        score(1, -50, true);
        assertEquals(9999, GameCanvas.playerScores[0]);

        // The bonus grows by 5 a landing in a row, up to 95, and falls back to 10 on a miss.
        GameCanvas.airborne = true;
        GameCanvas.resetRound();
        assertEquals(40, GameCanvas.playerTimers[0]);
        // 93 + 5 would be 98, held at 95.
        GameCanvas.playerTimers[0] = 93;
        GameCanvas.airborne = true;
        GameCanvas.resetRound();
        assertEquals(95, GameCanvas.playerTimers[0]);
        GameCanvas.resetRound();
        assertEquals(10, GameCanvas.playerTimers[0]);
    }

    @Test
    public void turnsPassOverSpentPlayersAndRoundsEnd() {
        // Three players use slots 0 to 2; slot 3's lives lie outside the game.
        GameCanvas.gameMode = 3;
        GameCanvas.saveData[1] = 3;
        GameCanvas.playerSlots = new int[] {2, 0, 1, 5};
        GameCanvas.currentPlayer = 0;
        // From player 0 the turn skips player 1, who has no lives, to player 2, then wraps back to
        // 0.
        GameCanvas.resetRound();
        assertEquals(2, GameCanvas.currentPlayer);
        GameCanvas.resetRound();
        assertEquals(0, GameCanvas.currentPlayer);
        // The turn counter moves on when the next player still in is past the last one.
        GameCanvas.playerSlots = new int[] {2, 1, 0, 5};
        GameCanvas.turnCounter = 0;
        // From player 0 the next one still in is 1, no wrap; from player 1 it is 0, past player 2
        // who is out, so the counter goes to 1.
        score(3, 0, true);
        assertEquals(0, GameCanvas.turnCounter);
        GameCanvas.currentPlayer = 1;
        score(3, 0, true);
        assertEquals(1, GameCanvas.turnCounter);
        // Two players still have lives, so play goes on; with all three spent the round ends even
        // though slot 3 holds 5.
        assertFalse(GameCanvas.checkRoundEnd());
        GameCanvas.playerSlots = new int[] {0, 0, 0, 5};
        assertTrue(GameCanvas.checkRoundEnd());

        // Two-player mode 2 ends on turns, not lives: the throw of player 0 leaves the counter at
        // 3, and the wrap from player 1 moves it on and ends the round.
        GameCanvas.saveData[1] = 2;
        GameCanvas.currentPlayer = 0;
        GameCanvas.turnCounter = 3;
        score(2, 0, false);
        assertEquals(3, GameCanvas.turnCounter);
        assertFalse(GameCanvas.checkRoundEnd());
        GameCanvas.currentPlayer = 1;
        score(2, 0, false);
        assertTrue(GameCanvas.checkRoundEnd());

        // The one-player lives game ends only when its last life is gone.
        GameCanvas.gameMode = 1;
        GameCanvas.currentPlayer = 0;
        GameCanvas.playerSlots[0] = 1;
        assertFalse(GameCanvas.checkRoundEnd());
        GameCanvas.playerSlots[0] = 0;
        assertTrue(GameCanvas.checkRoundEnd());
    }

    @Test
    public void newHighScoreGoesBelowEqualScoresAndShiftsTheNames() throws Exception {
        // Seeds the second table, entries 5 to 9, with 500 down to 100, each name five copies of
        // one letter and each byte from 78 set to 1.
        GameCanvas.gameMode = 1;
        GameCanvas.currentPlayer = 0;
        for (int i = 0; i < 5; i++) {
            GameCanvas.highScores[5 + i] = 500 - 100 * i;
            for (int j = 0; j < 5; j++) {
                GameCanvas.saveData[45 + 7 * i + j] = (byte) ('a' + i);
            }
            GameCanvas.saveData[78 + i] = 1;
        }
        GameCanvas.playerScores[0] = 300;
        // Letter index 26 shows as '-', and FIRE with the key not yet consumed commits the name.
        GameCanvas.nameLetters = new int[] {25, 24, 23, 22, 26};
        GameCanvas.lastGameAction = Canvas.FIRE;
        GameCanvas.inputConsumed = false;
        GameCanvas.handleNameInput();
        // A score equal to one in the table goes below it: 300 lands at entry 8, 200 moves to 9
        // and 100 drops off.
        assertEquals(300, GameCanvas.highScores[7]);
        assertEquals(300, GameCanvas.highScores[8]);
        assertEquals(200, GameCanvas.highScores[9]);
        // Names move with their scores: the new one takes position 3, "ddddd" moves down and
        // "eeeee" is gone; only the new entry's byte at 78 + 3 is 0.
        String[] names = {"aaaaa", "bbbbb", "ccccc", "zyxw-", "ddddd"};
        byte[] stored = stored();
        for (int i = 0; i < 5; i++) {
            assertEquals(names[i], new String(stored, 45 + 7 * i, 5));
            assertEquals(i == 3 ? 0 : 1, stored[78 + i]);
        }
        // Entries of this table take seven bytes from 43, hundreds, rest and five letters, so
        // entry 3 starts at 43 + 21 = 64 and holds 300 / 100 = 3.
        assertEquals(3, stored[43 + 7 * 3]);
        assertEquals("zyxw-", GameCanvas.playerNames[0]);
    }

    @Test
    public void splitWordsBreaksOnHashAndWrapsGreedilyUnder122Pixels() {
        // '#' ends a line, and the empty piece after the last one makes no line.
        GameCanvas.splitWords("one two # three #");
        assertEquals(2, GameCanvas.lineCount);
        assertEquals("one two", GameCanvas.textLines[0]);
        assertEquals("three", GameCanvas.textLines[1]);

        StringBuffer text = new StringBuffer("wwwwwwwwwwwwwwwwwwwwwwww");
        for (int i = 0; i < 30; i++) {
            text.append(i % 3 == 0 ? " kick" : " slipway");
        }
        GameCanvas.splitWords(text.toString());
        assertEquals("wwwwwwwwwwwwwwwwwwwwwwww", GameCanvas.textLines[0]);
        StringBuffer joined = new StringBuffer(GameCanvas.textLines[0]);
        for (int i = 1; i < GameCanvas.lineCount; i++) {
            String line = GameCanvas.textLines[i];
            assertTrue(line, GameCanvas.measureText(line) < 122);
            if (i + 1 < GameCanvas.lineCount) {
                String next = GameCanvas.textLines[i + 1];
                String first = next.indexOf(' ') < 0 ? next : next.substring(0, next.indexOf(' '));
                // Adding the next line's first word would reach 122, so no line could have taken
                // more.
                assertTrue(line, GameCanvas.measureText(line + ' ' + first) >= 122);
            }
            joined.append(' ').append(line);
        }
        // Joining the lines with single spaces gives back the text, so no word is lost, cut or
        // moved.
        assertEquals(text.toString(), joined.toString());
    }

    // Draws with a strip whose twelve 6-pixel glyphs are the colours 1 to 12, and reads back
    // the glyph at each step.
    static int[] glyphs(int value, boolean leadingZeros, boolean small) {
        // Pixel x of the strip gets colour x % 72 / 6 + 1, so glyph g is drawn in colour g + 1 and
        // the read-back colour minus 1 names the glyph.
        int[] strip = new int[72 * 5];
        for (int i = 0; i < strip.length; i++) {
            strip[i] = 0xff000000 | i % 72 / 6 + 1;
        }
        Image saved = GameCanvas.digitsImage;
        Image target = Image.createImage(128, 128);
        GameCanvas.digitsImage = Image.createRGBImage(strip, 72, 5, false);
        GameCanvas.drawNumber(10, 10, value, target.getGraphics(), leadingZeros, small);
        GameCanvas.digitsImage = saved;
        int[] row = new int[128];
        target.getRGB(row, 0, 128, 0, 10, 128, 1);
        // A new mutable image is white, so the scan runs to the first pixel after x 10 that no
        // glyph drew.
        int end = 10;
        while ((row[end] & 0xffffff) <= 12) {
            end++;
        }
        int step = small ? 5 : 6;
        // Glyphs are 6 wide and placed step apart, so n glyphs end at 10 + step × (n − 1) + 6; for
        // step 6 and n = 4 the end is 34, and (34 − 16) / 6 + 1 = 4.
        int[] result = new int[(end - 16) / step + 1];
        for (int i = 0; i < result.length; i++) {
            result[i] = (row[10 + i * step] & 0xffffff) - 1;
        }
        return result;
    }

    @Test
    public void drawNumberPicksEachDigitAndTheSignGlyphs() {
        // Leading zeros pad 7 to three digits; a negative number starts with glyph 10, or with 11
        // in the small size.
        assertEquals("[1, 2, 3, 4]", java.util.Arrays.toString(glyphs(1234, false, false)));
        assertEquals("[9, 0, 9]", java.util.Arrays.toString(glyphs(909, false, false)));
        assertEquals("[0, 0, 7]", java.util.Arrays.toString(glyphs(7, true, false)));
        assertEquals("[7]", java.util.Arrays.toString(glyphs(7, false, false)));
        assertEquals("[11, 1, 0, 0]", java.util.Arrays.toString(glyphs(-100, false, true)));
        assertEquals("[10, 1]", java.util.Arrays.toString(glyphs(-1, false, false)));
    }

    @Test
    public void spriteDrawsOneFrameAndCutsItAtTheBottom() {
        // A sprite with 4 by 3 frames; its image is swapped for a strip of three frames coloured
        // 1, 2 and 3.
        ClippedSprite sprite = new ClippedSprite("/none.png", 4, 3);
        int[] strip = new int[12 * 3];
        for (int i = 0; i < strip.length; i++) {
            strip[i] = 0xff000000 | i % 12 / 4 + 1;
        }
        sprite.image = Image.createRGBImage(strip, 12, 3, false);
        Image target = Image.createImage(128, 128);
        Graphics g = target.getGraphics();
        // Frame 2 fills x 40 to 43 on rows 10 to 12 and nothing on either side.
        sprite.drawFrame(g, 40, 10, 2);
        // Frame 1 at y 10 cut at 12 keeps rows 10 and 11 and drops row 12.
        sprite.drawClipped(g, 60, 10, 1, 12);
        // Four pixels wide at x −4, this frame lies wholly off the left edge.
        sprite.drawFrame(g, -4, 20, 0);
        int[] rgb = new int[128 * 16];
        target.getRGB(rgb, 0, 128, 0, 0, 128, 16);
        assertEquals(3, rgb[10 * 128 + 40] & 0xffffff);
        assertEquals(3, rgb[12 * 128 + 43] & 0xffffff);
        assertEquals(0xffffff, rgb[10 * 128 + 44] & 0xffffff);
        assertEquals(0xffffff, rgb[10 * 128 + 39] & 0xffffff);
        assertEquals(2, rgb[11 * 128 + 60] & 0xffffff);
        assertEquals(0xffffff, rgb[12 * 128 + 60] & 0xffffff);
        assertEquals(0xffffff, rgb[13 * 128 + 0] & 0xffffff);
    }
}
