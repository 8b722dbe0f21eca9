/*
 * Drives the game from the main menu with Phone's key taps and checks the canvas and GameCanvas
 * statics after each step. It covers three paths: a level game that fails, passes, unlocks rewards
 * and ends; an ending with high scores off; and the gallery's browsing. playLevel is the shared
 * step that plays one level from its intro to the count-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {
    /**
     * Runs before each test, so every test begins at the main menu.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * From the level's intro: its questions, the given number answered right, and the count-up.
     */
    private static void playLevel(int right) {
        assertEquals(97, Phone.canvas.state);
        assertFalse(GameCanvas.roundOver);
        Phone.tap(Phone.SELECT);
        // The first right questions are answered right and the rest wrong; with right 1 and three
        // questions, that is one right and two wrong.
        for (int q = 0; q < GameCanvas.questionCount; q++) {
            Phone.answer(q < right);
        }
        assertTrue(GameCanvas.roundOver);
        Phone.countUp();
        // After the count-up the shown score equals the number answered right.
        assertEquals(right, GameCanvas.shownScore);
    }

    /**
     * Element 1 of a message box is its Vector of entries; lastElement throws on an empty box.
     */
    private static Object lastEntry(Object[] box) {
        return ((Vector) box[1]).lastElement();
    }

    @Test
    public void levelGameFailsPassesUnlocksRewardsAndEnds() {
        Phone.tap(Phone.SELECT);
        assertEquals(Engine.getText(35), GameCanvas.messageText);
        // One right of three fails: the level stays 0 and the retry shows text 35 again with three
        // questions.
        playLevel(1);
        assertFalse(GameCanvas.levelPassed);
        assertEquals(0, GameCanvas.level);
        assertEquals(Engine.getText(9), GameCanvas.messageText);
        Phone.tap(Phone.SELECT);
        assertEquals(Engine.getText(35), GameCanvas.messageText);
        assertEquals(3, GameCanvas.questionCount);

        // Three right of three passes and moves the level to 1.
        playLevel(3);
        assertTrue(GameCanvas.levelPassed);
        assertEquals(1, GameCanvas.level);
        assertEquals("Novice", ((IconLabel) lastEntry(GameCanvas.messageBox)).text);
        // Zeroing savedLevel before loadProgress proves the passed level was stored and reads back
        // as 1.
        GameCanvas.savedLevel = 0;
        GameCanvas.loadProgress();
        assertEquals(1, GameCanvas.savedLevel);
        Phone.screen();
        Phone.tap(Phone.SELECT);
        assertEquals(6, GameCanvas.gameMode);
        assertEquals(1, GameCanvas.unlockedRewards);
        assertEquals(Engine.getText(25), GameCanvas.messageText);
        Phone.tap(Phone.SELECT);
        assertEquals(1, GameCanvas.gameMode);
        assertTrue(GameCanvas.messageText.startsWith(Engine.getText(13) + " "));
        assertTrue(GameCanvas.messageText.endsWith(" " + Engine.getText(22)));
        assertEquals("Novice", ((IconLabel) lastEntry(GameCanvas.messageBox)).text);
        assertEquals(4, GameCanvas.questionCount);

        playLevel(4);
        Phone.tap(Phone.SELECT);
        assertEquals(2, GameCanvas.unlockedRewards);
        Phone.tap(Phone.SELECT);
        assertEquals(2, GameCanvas.level);
        playLevel(5);
        Phone.tap(Phone.SELECT);
        assertEquals(7, GameCanvas.gameMode);
        assertEquals(Engine.getText(10) + " " + Engine.getText(11), GameCanvas.messageText);
        Phone.tap(Phone.SELECT);
        assertEquals(0, GameCanvas.savedLevel);
        assertEquals(132, Phone.canvas.state);
        assertEquals(0, GameCanvas.scoreScreen);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.SELECT);
        assertEquals(1, GameCanvas.scoreScreen);
        assertEquals(1, GameCanvas.tableNames[GameCanvas.timeTableSize]);
        assertEquals(1, GameCanvas.tableScores[GameCanvas.timeTableSize]);
        Phone.screen();
    }

    @Test
    public void endingWithoutHighScoresGoesToTheMenu() {
        // START_GAME copies savedLevel into level, so the row below the first (START_GAME 2)
        // starts at level 2.
        GameCanvas.savedLevel = 2;
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals(2, GameCanvas.level);
        playLevel(4);
        Phone.tap(Phone.SELECT);
        assertEquals(7, GameCanvas.gameMode);
        // With high scores off, the ending opens window 0 instead of the score screens.
        GameCanvas.highScoresEnabled = false;
        Phone.tap(Phone.SELECT);
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
    }

    @Test
    public void galleryBrowsesWithWrapShowsLockedFramesAndScrollsLargePictures() {
        GameCanvas.unlockedRewards = 2;
        GameCanvas.galleryIndex = 0;
        // Five taps down move the cursor from row 0 to row 5, window 0's CHANGE_STATE 112 row.
        for (int i = 0; i < 5; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
        assertEquals(113, Phone.canvas.state);
        assertFalse(GameCanvas.pictureScrollable);
        assertTrue(Engine.sprites[16] != null);
        // Reward 0 is unlocked, so the pixel at 88,110 is not the locked picture colour
        // palette[37].
        int center = Phone.pixel(Phone.screen(), 88, 110);
        assertTrue(center != GameCanvas.palette[37]);
        Phone.tap(Phone.RIGHT);
        assertEquals(113, Phone.canvas.state);
        assertEquals(17, GameCanvas.galleryPicture);
        assertTrue(GameCanvas.pictureScrollable);
        Phone.tap(Phone.SELECT);
        assertEquals(115, Phone.canvas.state);
        // Thirty taps overshoot, so the target stops at 300 minus zoomHeight, 300 being sprite
        // 17's frame height.
        for (int i = 0; i < 30; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertEquals(300 - GameCanvas.zoomHeight, GameCanvas.scrollTarget);
        Phone.screen();
        Phone.tap(Phone.SELECT);
        assertEquals(113, Phone.canvas.state);
        assertEquals(0, GameCanvas.scrollTarget);
        Phone.tap(Phone.RIGHT);
        // With two rewards unlocked, index 2 is drawn locked in palette[37].
        assertEquals(2, GameCanvas.galleryIndex);
        assertFalse(GameCanvas.pictureScrollable);
        assertEquals(GameCanvas.palette[37], Phone.pixel(Phone.screen(), 88, 110));
        // Browsing wraps: right from index 2 gives 0, and left from 0 gives 2.
        Phone.tap(Phone.RIGHT);
        assertEquals(0, GameCanvas.galleryIndex);
        Phone.tap(Phone.LEFT);
        assertEquals(2, GameCanvas.galleryIndex);
        // The right soft key returns to window 0 with its cursor still on row 5.
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
        assertEquals(5, Engine.windowCursor);
    }
}
