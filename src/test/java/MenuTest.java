/*
 * Drives the main menu and the windows it opens through Phone, then checks the Engine window
 * fields (open flag, id, cursor, parameter) and the canvas state that each choice leads to. Every
 * test starts from the sound window, or from the main menu reached with sound off. choose moves
 * the cursor down to a row and selects it, and assertMenuAt checks that window 0 is open with its
 * cursor on a given row. Engine and GameCanvas keep their state in static fields shared by every
 * test, so a test that needs a value such as savedLevel sets it after reaching the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    @Before
    public void start() throws Exception {
        // Phone.start launches the MIDlet only on its first call but empties the record store
        // every time, so each test starts without stored records.
        Phone.start();
    }

    private static void choose(int row) {
        // Presses down at most nine times, so a row the window can't reach fails the assertion
        // instead of looping forever; the main menu has rows 0 to 8, as menuCursorWraps shows.
        for (int i = 0; i < 9 && Engine.windowCursor != row; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(row, Engine.windowCursor);
        Phone.tap(Phone.SELECT);
    }

    private static void assertMenuAt(int cursor) {
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
        assertEquals(cursor, Engine.windowCursor);
    }

    @Test
    public void soundOnPlaysTheMenuTune() {
        // Select on sound window 13 answers yes: sound stays on and sound 1 is playing once the
        // menu opens at row 0.
        Phone.toSoundWindow();
        Phone.tap(Phone.SELECT);
        assertMenuAt(0);
        assertTrue(Engine.soundOn);
        assertTrue(Engine.isSoundActive(1));
    }

    @Test
    public void soundOffFromTheRightSoftKeyPlaysNothing() {
        Phone.toSoundWindow();
        // The right soft key answers no. With sound off, playSound(6) starts nothing.
        Phone.tap(Phone.RIGHT_SOFT);
        assertMenuAt(0);
        assertFalse(Engine.soundOn);
        Engine.playSound(6);
        assertFalse(Engine.isSoundActive(6));
    }

    @Test
    public void menuCursorWraps() {
        Phone.toMainMenu();
        // Up from row 0 wraps to the last row, 8, and down from 8 wraps back to 0.
        Phone.tap(Phone.UP);
        assertMenuAt(8);
        Phone.tap(Phone.DOWN);
        assertMenuAt(0);
        Phone.tap(Phone.DOWN);
        assertMenuAt(1);
    }

    @Test
    public void newGameStartsTheFirstLevel() {
        // savedLevel is set both before and after reaching the menu, so whatever the startup does
        // to it, New game must still start level 0 and not the saved level.
        GameCanvas.savedLevel = 2;
        Phone.toMainMenu();
        GameCanvas.savedLevel = 2;
        choose(0);
        assertFalse(Engine.windowOpen);
        // State 97 shows the intro message. New game and Continue both start game mode 1.
        assertEquals(97, Phone.canvas.state);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(0, GameCanvas.level);
        assertEquals("Answer enough questions right before the time runs out to pass each level.", GameCanvas.messageText);
    }

    @Test
    public void continueStartsTheSavedLevel() {
        Phone.toMainMenu();
        GameCanvas.savedLevel = 2;
        choose(1);
        assertEquals(97, Phone.canvas.state);
        assertEquals(1, GameCanvas.gameMode);
        assertEquals(2, GameCanvas.level);
        // Continue starts at the saved level 2, with five questions.
        assertEquals(5, GameCanvas.questionCount);
    }

    @Test
    public void quizStartsQuizMode() {
        Phone.toMainMenu();
        choose(2);
        assertEquals(97, Phone.canvas.state);
        assertEquals(3, GameCanvas.gameMode);
        assertEquals(5, GameCanvas.questionCount);
    }

    @Test
    public void partyAndEliminationAskForPlayersThenStart() {
        Phone.toMainMenu();
        // Rows 3 and 4 open players window 14, with the mode to start (4 or 5) as its parameter.
        // Row 1 there gives three players and row 0 gives two.
        choose(3);
        assertEquals(14, Engine.windowId);
        assertEquals(4, Engine.windowParam);
        choose(1);
        assertEquals(97, Phone.canvas.state);
        assertEquals(4, GameCanvas.gameMode);
        assertEquals(3, GameCanvas.playerCount);
        Phone.toMainMenu();
        choose(4);
        assertEquals(5, Engine.windowParam);
        choose(0);
        assertEquals(5, GameCanvas.gameMode);
        assertEquals(2, GameCanvas.playerCount);
    }

    @Test
    public void playersWindowGoesBackToTheMenuWithItsCursor() {
        Phone.toMainMenu();
        choose(4);
        // Backing out of window 14 reopens the menu with its cursor still on row 4.
        Phone.tap(Phone.RIGHT_SOFT);
        assertMenuAt(4);
    }

    @Test
    public void galleryOpensAndGoesBackToTheMenu() {
        Phone.toMainMenu();
        choose(5);
        // The gallery is canvas state 113, not a window, yet backing out of it still restores the
        // menu cursor.
        assertFalse(Engine.windowOpen);
        assertEquals(113, Phone.canvas.state);
        Phone.tap(Phone.RIGHT_SOFT);
        assertMenuAt(5);
    }

    @Test
    public void highScoresOpenTheTableAndGoBackToTheMenu() {
        Phone.toMainMenu();
        choose(6);
        assertEquals(132, Phone.canvas.state);
        assertEquals(1, GameCanvas.scoreScreen);
        assertEquals(0, GameCanvas.tableMode);
        // The table is rendered once before backing out, so its drawing runs with scoreScreen 1.
        Phone.screen();
        Phone.tap(Phone.RIGHT_SOFT);
        assertMenuAt(6);
    }

    @Test
    public void moreGamesOpensItsWindow() {
        Phone.toMainMenu();
        choose(7);
        assertTrue(Engine.windowOpen);
        assertEquals(16, Engine.windowId);
        Phone.tap(Phone.RIGHT_SOFT);
        assertMenuAt(7);
    }

    @Test
    public void gameMenuContinueResumesTheSameQuestionAndClock() {
        Phone.toMainMenu();
        Phone.toQuestion();
        assertEquals(81, Phone.canvas.state);
        short item = GameCanvas.itemIndex;
        // The right soft key during a question opens game menu 12. While that window is open, step
        // skips updateState, so two frames leave the clock unchanged.
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(12, Engine.windowId);
        short time = GameCanvas.timeLeft;
        Phone.step();
        Phone.step();
        assertEquals(time, GameCanvas.timeLeft);
        Phone.tap(Phone.SELECT);
        assertFalse(Engine.windowOpen);
        assertEquals(81, Phone.canvas.state);
        assertEquals(item, GameCanvas.itemIndex);
        // Continuing closes the window on the same question, and the frames of the select tap let
        // the clock run again for exactly one tick.
        assertEquals(time - 1, GameCanvas.timeLeft);
    }

    @Test
    public void gameMenuLeavesForTheMainMenu() {
        Phone.toMainMenu();
        Phone.toQuestion();
        Phone.tap(Phone.RIGHT_SOFT);
        // Row 1 of the game menu leaves the game and reopens the main menu at row 0.
        choose(1);
        assertMenuAt(0);
    }

    @Test
    public void pausedInPlayersWindowTheGameMenuReturnsToIt() {
        Phone.toMainMenu();
        choose(4);
        Phone.tap(Phone.DOWN);
        // Key '0' pauses even while a window is open. The right soft key then unpauses and opens
        // game menu 12 over the players window, and its first row returns to window 14 with the
        // same parameter and with cursor 1 from the down press made before pausing.
        Phone.tap('0');
        assertTrue(Phone.canvas.paused);
        Phone.tap(Phone.RIGHT_SOFT);
        assertFalse(Phone.canvas.paused);
        assertEquals(12, Engine.windowId);
        Phone.tap(Phone.SELECT);
        assertEquals(14, Engine.windowId);
        assertEquals(5, Engine.windowParam);
        assertEquals(1, Engine.windowCursor);
        Phone.tap(Phone.RIGHT_SOFT);
        assertMenuAt(4);
    }
}
