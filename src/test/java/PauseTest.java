/*
 * Covers pausing with key 0, and the codes typed on the pause screen that set GameCanvas's test
 * switches. Each test starts at the main menu with sound on, reached by answering yes in the sound
 * window. type sends one key per hex digit of a code and steps one frame after each key, so a code
 * reaches the canvas as a run of separate presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PauseTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.toSoundWindow();
        Phone.tap(Phone.SELECT);
    }

    /**
     * Types a code on the pause screen, a digit for every four bits of the number the canvas
     * compares.
     */
    private static void type(long code) {
        // For example, 0x1A0 gives the keys '1', 'a' and '*'.
        String digits = Long.toHexString(code);
        for (int i = 0; i < digits.length(); i++) {
            // A zero digit is sent as '*' because the '0' key itself would unpause the canvas.
            char key = digits.charAt(i) == '0' ? '*' : digits.charAt(i);
            // Keys go straight to the canvas and each is followed by a single frame, not tap's
            // two.
            Phone.canvas.KEYPRESSED(key);
            Phone.canvas.KEYRELEASED(key);
            Phone.step();
        }
    }

    @Test
    public void zeroPausesWithThePauseScreenAndResumes() {
        // Pausing keeps sound 1 playing and draws the pause screen over palette colour 0. While
        // paused, down leaves the menu cursor alone; after unpausing, the same key moves it.
        assertTrue(Engine.isSoundActive(1));
        Phone.tap('0');
        assertTrue(Phone.canvas.paused);
        assertTrue(Engine.isSoundActive(1));
        int[] screen = Phone.screen();
        assertEquals(GameCanvas.palette[0], Phone.pixel(screen, 0, 0));
        assertTrue(Engine.getText(95).length() > 0);
        Phone.tap(Phone.DOWN);
        assertEquals(0, Engine.windowCursor);
        Phone.tap('0');
        assertFalse(Phone.canvas.paused);
        Phone.tap(Phone.DOWN);
        assertEquals(1, Engine.windowCursor);
    }

    @Test
    public void hidingTheCanvasPausesAndStopsAGameSound() {
        Phone.toQuestion();
        assertTrue(Engine.isSoundActive(4) || Engine.isSoundActive(5));
        // hideNotify pauses the canvas and stops the question's sound, leaving soundId at 0.
        Phone.canvas.hideNotify();
        assertTrue(Phone.canvas.paused);
        assertEquals(0, Engine.soundId);
    }

    @Test
    public void freezeCodeFlashesAndStopsTheClock() {
        Phone.toQuestion();
        Phone.tap('0');
        // This code sets freezeTime and starts ten flashes, with the first frame white at the
        // corner. Once unpaused, the clock no longer runs.
        type(4490339L);
        assertTrue(GameCanvas.freezeTime);
        assertEquals(10, GameCanvas.flashCount);
        assertEquals(0xFFFFFF, Phone.pixel(Phone.screen(), 0, 0));
        Phone.tap('0');
        short time = GameCanvas.timeLeft;
        Phone.step();
        Phone.step();
        assertEquals(time, GameCanvas.timeLeft);
    }

    @Test
    public void stepCodesWalkThePacksInOrder() {
        Phone.tap('0');
        // After the step-forward code, the first question is pack index 1, item 0, and one answer
        // moves on to item 1. After the step-backward code, which clears stepForward, the next two
        // answers lead to items 2 and then 1.
        type(71770706L);
        assertTrue(GameCanvas.stepForward);
        Phone.tap('0');
        Phone.toQuestion();
        assertEquals(1, GameCanvas.packNo);
        assertEquals(0, GameCanvas.itemIndex);
        Phone.answer(true);
        assertEquals(1, GameCanvas.itemIndex);
        Phone.tap('0');
        type(4465189L);
        assertTrue(GameCanvas.stepBackward);
        assertFalse(GameCanvas.stepForward);
        Phone.tap('0');
        Phone.answer(true);
        assertEquals(2, GameCanvas.itemIndex);
        Phone.answer(true);
        assertEquals(1, GameCanvas.itemIndex);
        // Each of these three codes sets stepForward again, and together they leave debugPack at
        // 3.
        for (long code : new long[] {71770705L, 71770707L, 1144420723L}) {
            Phone.tap('0');
            type(code);
            assertTrue(GameCanvas.stepForward);
            Phone.tap('0');
        }
        assertEquals(3, GameCanvas.debugPack);
    }

    @Test
    public void revealAndDebugCodesShowInPlayAndTheOffCodeClearsAll() {
        Phone.tap('0');
        // The reveal and debug codes are typed in the same pause. With debugInfo on, the question
        // text gains a " >>> Pack:" suffix.
        type(1143372087L);
        assertTrue(GameCanvas.revealAnswers);
        type(4486249L);
        assertTrue(GameCanvas.debugInfo);
        Phone.tap('0');
        Phone.toQuestion();
        assertTrue(GameCanvas.questionText.indexOf(" >>> Pack:") > 0);
        Phone.screen();
        Phone.tap('0');
        // This code clears all four switches. The next sets all four at once and starts 20
        // flashes, and typing 123 afterwards does not restart the flashes.
        type(280115L);
        assertFalse(GameCanvas.revealAnswers || GameCanvas.debugInfo || GameCanvas.freezeTime || GameCanvas.stepForward);
        type(71451429L);
        assertTrue(GameCanvas.freezeTime && GameCanvas.revealAnswers && GameCanvas.stepForward && GameCanvas.debugInfo);
        assertEquals(20, GameCanvas.flashCount);
        type(123L);
        assertEquals(20, GameCanvas.flashCount);
    }
}
