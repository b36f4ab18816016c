/*
 * Drives the running MIDlet through the harness's paint-and-tick frames and key presses to check
 * each job a player sees: splashes, menu scrolling, the sound switch, the text and score screens,
 * exit, the player count, throws and scoring in both game modes, turns between players, name
 * entry, resuming a left game and keeping data across a restart. Results are read three ways:
 * static GameCanvas fields, pixels of the harness's screen compared with what the font would draw,
 * and bytes of record 1 in the record store. The harness reseeds the game's Random with 7 before
 * each test, so the fixed kick positions and scores below repeat from run to run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

// One test a job of ../shared/jobs.md, each through the running MIDlet.
public class JobsTest extends GameHarness {
    // Kick positions, in pixels, that land each character's flyer on its target, and one that
    // misses it.
    static final int[] ON_TARGET = {58, 58, 58, 46};
    /**
     * A kick at pixel 40 still sends the flyer off, but not onto its target: in the distance game
     * it adds 36 where the first character's on-target kick adds 134, and in the lives game it
     * costs a life.
     */
    static final int MISS = 40;

    /**
     * Paints eight frames and gives up on the first one where pixel (x, 30) is not DIM, so a mark
     * that is drawn on only some frames is still caught.
     */
    static boolean alwaysDim(int x) {
        for (int i = 0; i < 8; i++) {
            frame();
            if (pixel(x, 30) != DIM) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fills all ten table entries: 9999 keeps the scores these tests reach out of the tables, so a
     * game can end without stopping for a name, while 0 lets any score in.
     */
    static void setHighScores(int score) {
        for (int i = 0; i < 10; i++) {
            GameCanvas.highScores[i] = score;
        }
    }

    @Test
    public void startShowsThreeSplashScreensThenTheMenu() throws Exception {
        assertSame(canvas, GameCanvas.display.getCurrent());
        assertEquals("1.0.0", GameCanvas.strings[0]);
        // The harness has already passed the start; putting the start fields back lets the test
        // watch state go -22, -21, -20 one frame at a time.
        replayStart();
        frame();
        assertEquals(-21, GameCanvas.state);
        frame();
        assertEquals(-20, GameCanvas.state);
        // Centre colour of each of the three splashes, in order.
        int[] splashes = {0x003c5a, 0x5a003c, 0x005a1e};
        for (int i = 0; i < 3; i++) {
            frames(() -> GameCanvas.state == -5, 100);
            action(Canvas.FIRE);
            assertEquals(splashes[i], pixel(64, 64));
            // FIRE leaves the first two splashes showing in state -5; only the third gives way to
            // the key and moves on to -4.
            assertEquals(i < 2 ? -5 : -4, GameCanvas.state);
            frames(() -> GameCanvas.state == -4, 100);
            // The first two end on their own, by which time the frame count has passed 51.
            assertTrue(i == 2 || GameCanvas.frameTick > 51);
        }
        frames(() -> GameCanvas.state == 0, 100);
        frame();
        assertEquals(0x1e1e46, pixel(64, 20));
        assertEquals(ink("1.0.0"), ink(100, 28));
    }

    @Test
    public void menuCursorScrollsRowsOneToSeven() throws Exception {
        menu();
        // menu() clears returnToMenu, so there is no row 0 to resume and UP stops at row 1.
        action(Canvas.UP);
        assertEquals(1, GameCanvas.menuCursor);
        assertTrue(alwaysDim(90));
        for (int i = 0; i < 7; i++) {
            action(Canvas.DOWN);
        }
        // Seven DOWNs stop at row 7, the last. Rows are drawn 13 pixels apart from y 44 for the
        // row at menuScroll, so row 7 with scroll 2 sits at 44 + 13 × 5 = 109.
        assertEquals(7, GameCanvas.menuCursor);
        assertEquals(2, GameCanvas.menuScroll);
        assertEquals(ink(GameCanvas.strings[9]), ink(19, 109));
        assertTrue(alwaysDim(82));
        assertFalse(alwaysDim(90));
        row(1);
        // Going back up scrolls only as far as row 1, since no row 0 is offered.
        assertEquals(1, GameCanvas.menuScroll);
        assertFalse(alwaysDim(82));
    }

    @Test
    public void soundRowFlipsAndSavesTheSwitch() throws Exception {
        // saveData[0] is the sound switch, 1 for on; it starts on here whatever an earlier test
        // left.
        GameCanvas.saveData[0] = 1;
        menu();
        row(3);
        // RIGHT on row 3 turns sound off and writes the record at once, and the row's label
        // becomes strings[5] at y 70, that is 44 + 13 × 2 with scroll 1.
        action(Canvas.RIGHT);
        assertEquals(0, GameCanvas.saveData[0]);
        assertEquals(0, stored()[0]);
        assertEquals(ink(GameCanvas.strings[5]), ink(19, 70));
        // Clearing the player first shows that turning sound back on with LEFT builds a new one.
        GameCanvas.sound = null;
        action(Canvas.LEFT);
        assertEquals(1, stored()[0]);
        assertNotNull(GameCanvas.sound);
        assertEquals(ink(GameCanvas.strings[4]), ink(19, 70));
        GameCanvas.sound = null;
        // FIRE flips the switch as well; turning it off builds no player.
        action(Canvas.FIRE);
        assertEquals(0, stored()[0]);
        assertNull(GameCanvas.sound);
    }

    // Opens a text screen from its menu row, scrolls it to the end and back, and leaves it.
    static void scrollText(int row, int state, String text) {
        menu();
        row(row);
        action(Canvas.FIRE);
        assertEquals(state, GameCanvas.state);
        frame();
        // Splits the same text the screen shows, so textLines and lineCount here match its lines;
        // six of them are shown, 13 pixels apart from y 46.
        GameCanvas.splitWords(text);
        int lines = GameCanvas.lineCount;
        // Fewer than six lines would leave nothing to scroll.
        assertTrue(lines >= 6);
        assertEquals(ink(GameCanvas.textLines[0]), ink(0, 46));
        for (int i = 0; i < lines; i++) {
            action(Canvas.DOWN);
        }
        // DOWN stops with the cursor on the first shown line, lines − 6, so the last line sits at
        // 46 + 5 × 13 = 111; with 10 lines the cursor would stop at 4.
        assertEquals(lines - 6, GameCanvas.subMenuCursor);
        assertEquals(ink(GameCanvas.textLines[lines - 1]), ink(0, 46 + 5 * 13));
        assertTrue(alwaysDim(82));
        // One UP from the end brings line lines − 7 to the top.
        action(Canvas.UP);
        assertEquals(ink(GameCanvas.textLines[lines - 7]), ink(0, 46));
        // FIRE leaves the text for the menu.
        action(Canvas.FIRE);
        assertEquals(0, GameCanvas.state);
    }

    @Test
    public void helpScrollsTheHelpText() throws Exception {
        // Row 4 opens the help screen, state 13, over strings[22].
        scrollText(4, 13, GameCanvas.strings[22]);
    }

    @Test
    public void highScoresFlipBetweenBothTables() throws Exception {
        menu();
        row(5);
        action(Canvas.FIRE);
        // Row 5 opens the tables in state 11, the first titled strings[10] and the second
        // strings[11] at y 46.
        assertEquals(11, GameCanvas.state);
        assertEquals(ink(GameCanvas.strings[10]), ink(0, 46));
        action(Canvas.DOWN);
        assertEquals(ink(GameCanvas.strings[11]), ink(0, 46));
        // The two tables wrap: DOWN from the second goes back to the first, and UP from the first
        // to the second.
        action(Canvas.DOWN);
        assertEquals(0, GameCanvas.subMenuCursor);
        action(Canvas.UP);
        assertEquals(1, GameCanvas.subMenuCursor);
        action(Canvas.FIRE);
        assertEquals(0, GameCanvas.state);
    }

    @Test
    public void aboutScrollsTheAboutText() throws Exception {
        // Row 6 opens the about screen, state 12, over strings[21].
        scrollText(6, 12, GameCanvas.strings[21]);
    }

    @Test
    public void exitSavesAndDestroysTheMidlet() throws Exception {
        menu();
        // A score set in the table just before exit must reach the record.
        GameCanvas.highScores[0] = 4321;
        row(7);
        action(Canvas.FIRE);
        assertEquals(6, GameCanvas.state);
        // Exit passes from state 6 to 7 before the record is written.
        frames(() -> GameCanvas.state == 7, 100);
        frame();
        // A score is saved as hundreds and the rest: 4321 becomes 43 in byte 3 and 21 in byte 4.
        assertEquals(43, stored()[3]);
        assertEquals(21, stored()[4]);
        // The emulator no longer runs this MIDlet, so the next test's setup starts it again.
        assertNotSame(GameCanvas.midlet, org.microemu.MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void playerCountCyclesAndTurnsModesIntoSeveralPlayers() throws Exception {
        // One player from row 1 gives mode 0.
        play(1, 1);
        assertEquals(0, GameCanvas.gameMode);
        menu();
        action(Canvas.FIRE);
        frames(() -> GameCanvas.state == 14, 100);
        // The count wraps: UP from 1 gives 4, and DOWN from 4 gives 1.
        action(Canvas.UP);
        assertEquals(4, GameCanvas.saveData[1]);
        action(Canvas.DOWN);
        assertEquals(1, GameCanvas.saveData[1]);
        // Key code -7 leaves the count screen for the menu without starting a game.
        press(-7);
        frames(() -> GameCanvas.state == 0, 100);
        // With more than one player the mode here takes the player count, 3 from row 2 and 2 from
        // row 1, and the count is saved in byte 1.
        play(2, 3);
        assertEquals(3, GameCanvas.gameMode);
        assertEquals(3, stored()[1]);
        play(1, 2);
        assertEquals(2, GameCanvas.gameMode);
    }

    @Test
    public void throwKicksTheFlyerOrCrashesIntoTheWall() throws Exception {
        play(1, 1);
        // Phase 0 waits for a key; FIRE starts the run, phase 1.
        action(Canvas.FIRE);
        assertEquals(1, GameCanvas.phase);
        frames(() -> GameCanvas.playerPosX >> 12 >= ON_TARGET[0], 300);
        // A kick at pixel 58 sends the flyer off in phase 2; the throw ends in phase 4 once
        // playerOffsetY reaches 108.
        action(Canvas.FIRE);
        frames(() -> GameCanvas.phase != 1, 100);
        assertEquals(2, GameCanvas.phase);
        frames(() -> GameCanvas.phase == 4 && GameCanvas.playerOffsetY == 108, 2000);
        assertEquals(134, GameCanvas.playerScores[0]);
        assertEquals(0xe6c878, pixel(GameCanvas.playerScreenX + GameCanvas.scrollX, 108));
        // FIRE after a throw moves on to the next character, 1.
        action(Canvas.FIRE);
        assertEquals(0, GameCanvas.phase);
        assertEquals(1, GameCanvas.selectedCharacter);
        // With no kick the runner ends on the floor in phase 3 and the score stays.
        throwAt(-1);
        assertEquals(3, GameCanvas.phase);
        assertEquals(134, GameCanvas.playerScores[0]);
        action(Canvas.FIRE);
        assertEquals(0, GameCanvas.phase);
    }

    @Test
    public void distanceGameGivesEachOfFourCharactersOneTurn() throws Exception {
        setHighScores(9999);
        play(1, 1);
        // On target, no kick, a miss, and character 3 on target; each score is the running total
        // after that turn.
        int[] kicks = {ON_TARGET[0], -1, MISS, ON_TARGET[3]};
        int[] scores = {134, 134, 170, 300};
        for (int turn = 0; turn < 4; turn++) {
            assertEquals(turn, GameCanvas.selectedCharacter);
            // Each turn the target sprite takes the current character's hitbox width.
            assertEquals(GameCanvas.hitboxWidths[turn], GameCanvas.targetSprite.width);
            assertFalse(GameCanvas.roundOver);
            throwAt(kicks[turn]);
            assertEquals(scores[turn], GameCanvas.playerScores[0]);
            action(Canvas.FIRE);
        }
        // The fourth FIRE ends the round and moves to the end screen, state 5.
        assertTrue(GameCanvas.roundOver);
        assertEquals(5, GameCanvas.state);
    }

    @Test
    public void livesGameEndsWhenFiveLivesAreSpent() throws Exception {
        setHighScores(9999);
        play(2, 1);
        // In the lives game a landing scores a bonus that starts at 10 and grows by 5: 10, then 25
        // in all.
        throwAt(ON_TARGET[0]);
        assertEquals(10, GameCanvas.playerScores[0]);
        action(Canvas.FIRE);
        throwAt(ON_TARGET[1]);
        assertEquals(25, GameCanvas.playerScores[0]);
        // Landings keep all five lives.
        assertEquals(5, GameCanvas.playerSlots[0]);
        for (int life = 4; life >= 0; life--) {
            action(Canvas.FIRE);
            // A miss and then four throws with no kick each cost one life; the last leaves none
            // and ends the round with the score unchanged.
            throwAt(life == 4 ? MISS : -1);
            assertEquals(life, GameCanvas.playerSlots[0]);
        }
        assertEquals(25, GameCanvas.playerScores[0]);
        assertTrue(GameCanvas.roundOver);
    }

    @Test
    public void playersTakeTurnsAndTheEndListsThemAll() throws Exception {
        setHighScores(9999);
        // Two players alternate each throw and the character moves on once both have thrown, so
        // turn t is player t % 2 with character t / 2.
        play(1, 2);
        for (int turn = 0; turn < 8; turn++) {
            assertEquals(turn % 2, GameCanvas.currentPlayer);
            assertEquals(turn / 2, GameCanvas.selectedCharacter);
            frame();
            // The prompt at y 20 names the player by strings[13] and a number counted from 1.
            String prompt = GameCanvas.strings[13] + (turn % 2 + 1);
            assertEquals(ink(prompt), ink(0, 20));
            // Only player 1 kicks; player 2 never does and keeps 0.
            throwAt(turn % 2 == 0 ? ON_TARGET[turn / 2] : -1);
            if (turn < 7) {
                action(Canvas.FIRE);
            }
        }
        assertTrue(GameCanvas.roundOver);
        frame();
        // The end screen lists the players 27 pixels apart in the dim colour: name lines from y
        // 18, score lines from y 30.
        assertEquals(ink(GameCanvas.strings[13] + "2"), count(DIM, 0, 18 + 27));
        assertEquals(ink(GameCanvas.strings[14] + GameCanvas.playerScores[0]), count(DIM, 0, 30));
        assertEquals(ink(GameCanvas.strings[14] + "0"), count(DIM, 0, 30 + 27));
    }

    @Test
    public void newHighScoreAsksForANameAndShowsTheTable() throws Exception {
        // With each entry at 0 any score earns a place.
        setHighScores(0);
        // The first game is left at the name prompt; a new game does not ask for its name.
        for (int game = 0; game < 2; game++) {
            play(2, 1);
            assertFalse(GameCanvas.needsNameEntry);
            // A single on-target landing scores 10, enough for the table.
            throwAt(ON_TARGET[0]);
            for (int life = 0; life < 5; life++) {
                action(Canvas.FIRE);
                throwAt(-1);
            }
            assertTrue(GameCanvas.needsNameEntry);
            if (game == 0) {
                // Key code -7 leaves the first game at the name prompt.
                press(-7);
            }
        }
        // Starts from five letters at 0. Tracing the keys: RIGHT moves to letter 1, two DOWNs make
        // it 2 ('c'), RIGHT moves to letter 2, UP wraps 0 round to 26 ('-'), three LEFTs stop at
        // letter 0, and UP wraps that to 26 too, giving "-c-aa".
        GameCanvas.nameLetters = new int[5];
        action(Canvas.RIGHT);
        action(Canvas.DOWN);
        action(Canvas.DOWN);
        action(Canvas.RIGHT);
        action(Canvas.UP);
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        action(Canvas.LEFT);
        action(Canvas.UP);
        action(Canvas.FIRE);
        assertFalse(GameCanvas.needsNameEntry);
        // The score takes the top place of the second table, entry 5, and its letters are saved
        // from byte 45.
        assertEquals(10, GameCanvas.highScores[5]);
        assertArrayEquals("-c-aa".getBytes(), java.util.Arrays.copyOfRange(stored(), 45, 50));
        // FIRE then shows the tables with the cursor on the second one.
        action(Canvas.FIRE);
        frames(() -> GameCanvas.state == 11, 100);
        assertEquals(1, GameCanvas.subMenuCursor);
    }

    // Hides the canvas, as a call does, until the game thread has sent play to the menu. The
    // canvas stays hidden, so that no paint of the host's comes between the test's own.
    static void hide() throws Exception {
        GameCanvas.display.setCurrent(new Form("call"));
        canvas.startThread();
        Thread thread = GameCanvas.thread;
        // Waits up to five seconds for the thread to leave play, then stops it before the test
        // thread runs any frame.
        for (int i = 0; i < 100 && GameCanvas.state == 4; i++) {
            Thread.sleep(50);
        }
        GameCanvas.stopThread();
        thread.join(5000);
        assertEquals(-2, GameCanvas.state);
        frames(() -> GameCanvas.state == 0, 100);
    }

    @Test
    public void leavingPlayOffersRowZeroWhichResumesTheGame() throws Exception {
        setHighScores(9999);
        play(1, 1);
        throwAt(ON_TARGET[0]);
        action(Canvas.FIRE);
        // Leaving play with key code -7 opens the menu on row 0, labelled strings[1] at y 44.
        press(-7);
        frames(() -> GameCanvas.state == 0, 100);
        assertEquals(0, GameCanvas.menuCursor);
        frame();
        assertEquals(ink(GameCanvas.strings[1]), ink(19, 44));
        // Row 0 resumes the game with the score and the next character kept.
        action(Canvas.FIRE);
        frames(() -> GameCanvas.state == 4, 100);
        assertEquals(134, GameCanvas.playerScores[0]);
        assertEquals(1, GameCanvas.selectedCharacter);

        hide();
        frame();
        // After the hide the menu is painted afresh and still offers row 0.
        assertEquals(0x1e1e46, pixel(64, 20));
        assertEquals(ink(GameCanvas.strings[1]), ink(19, 44));
        action(Canvas.FIRE);
        frames(() -> GameCanvas.state == 4, 100);
        assertEquals(134, GameCanvas.playerScores[0]);
        // A game begun from row 1 comes back with the cursor on row 0 too.
        play(1, 1);
        hide();
        assertEquals(0, GameCanvas.menuCursor);
    }

    @Test
    public void settingsAndTablesAreKeptAcrossStarts() throws Exception {
        // Values unlike the defaults, one in each saved group: sound, player count, a name letter,
        // and scores in both tables. 12799 is the largest that hundreds and rest can hold, 127 in
        // a byte and 99.
        GameCanvas.saveData[0] = 0;
        GameCanvas.saveData[1] = 3;
        GameCanvas.saveData[45] = 'q';
        GameCanvas.highScores[0] = 12799;
        GameCanvas.highScores[5] = 1234;
        GameCanvas.highScores[9] = 100;
        // destroyApp from play sends state to -2 with returnToMenu set, and saves.
        GameCanvas.state = 4;
        GameCanvas.midlet.destroyApp(true);
        assertEquals(-2, GameCanvas.state);
        assertTrue(GameCanvas.returnToMenu);
        // Emptying the arrays and replaying the start leaves the reload, done by state -20, as the
        // only source of these values.
        GameCanvas.saveData = new byte[83];
        GameCanvas.highScores = new int[10];
        replayStart();
        frames(() -> GameCanvas.state == -20, 10);
        assertEquals(0, GameCanvas.saveData[0]);
        assertEquals(3, GameCanvas.saveData[1]);
        assertEquals('q', GameCanvas.saveData[45]);
        assertEquals(12799, GameCanvas.highScores[0]);
        assertEquals(1234, GameCanvas.highScores[5]);
        assertEquals(100, GameCanvas.highScores[9]);
        // Leaves the menu running for the next test.
        frames(() -> GameCanvas.state == 0, 1000);
    }
}
