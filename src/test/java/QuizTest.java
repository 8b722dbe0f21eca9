/*
 * Plays quiz mode through Phone and checks questions, answers, the result and the high-score
 * table. startQuiz goes from menu row 2 through the intro to the first question. nextItem sets
 * stepForward and the debug pack and item so that the first question is a chosen one; each such
 * test clears stepForward once that question is on screen, so the switch does not steer later
 * questions. firstLine reads the first wrapped line from a text box's vector of lines.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class QuizTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Quiz from the main menu, through its intro, to the first question.
     */
    private static void startQuiz() {
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals(97, Phone.canvas.state);
        assertEquals(3, GameCanvas.gameMode);
        Phone.tap(Phone.SELECT);
    }

    /**
     * The next question is the given pack's item (counting from 1).
     */
    private static void nextItem(int pack, int item) {
        GameCanvas.stepForward = true;
        GameCanvas.debugPack = (short) pack;
        GameCanvas.debugItem = (short) item;
    }

    private static String firstLine(Object[] box) {
        return (String) ((Vector) box[1]).elementAt(0);
    }

    @Test
    public void aWholeQuizEntersTheTimeTableAndGoesBackToTheMenu() {
        startQuiz();
        // Five right answers end the round in state 97 with score 5. The count-up then shows
        // "Perfect!", and rank 0 puts the score at the top of the table.
        for (int q = 1; q <= 5; q++) {
            assertEquals(q, GameCanvas.questionNo);
            Phone.answer(true);
        }
        assertEquals(97, Phone.canvas.state);
        assertTrue(GameCanvas.roundOver);
        assertEquals(5, GameCanvas.score);
        Phone.countUp();
        assertEquals(5, GameCanvas.shownScore);
        assertEquals("Perfect!", firstLine(GameCanvas.messageBox));
        assertEquals(0, GameCanvas.newRank);
        // Select opens scoreScreen 0. The keys that follow change the entry so that the stored
        // name holds 2 in its low byte and 26 in the next byte, while the score sits above bit 16
        // of tableScores.
        Phone.tap(Phone.SELECT);
        assertEquals(132, Phone.canvas.state);
        assertEquals(0, GameCanvas.scoreScreen);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.LEFT);
        Phone.tap(Phone.UP);
        Phone.screen();
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.SELECT);
        assertEquals(132, Phone.canvas.state);
        assertEquals(1, GameCanvas.scoreScreen);
        assertEquals(2 + (26 << 8), GameCanvas.tableNames[0]);
        assertEquals(5, GameCanvas.tableScores[0] >> 16);
        Phone.screen();
        Phone.tap(Phone.LEFT_SOFT);
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
    }

    @Test
    public void aScoreOffTheTableGoesStraightToTheMenu() {
        // A table full of 9s leaves no place for a score of 1, so the rank is 6 and select goes
        // straight back to the menu. The message is text 147 + 1*8/5, which is 148.
        for (int i = 0; i < 5; i++) {
            GameCanvas.tableScores[i] = 9 << 16;
        }
        startQuiz();
        for (int q = 1; q <= 5; q++) {
            Phone.answer(q == 1);
        }
        assertEquals(1, GameCanvas.score);
        Phone.countUp();
        assertEquals(Engine.getText(147 + 1 * 8 / 5), firstLine(GameCanvas.messageBox));
        assertEquals(6, GameCanvas.newRank);
        Phone.tap(Phone.SELECT);
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
    }

    @Test
    public void timeOutEndsTheRound() {
        startQuiz();
        Phone.answer(true);
        // With the clock set to 1, the next frames run it out, which ends the round with the one
        // point scored.
        GameCanvas.timeLeft = 1;
        Phone.step();
        Phone.step();
        assertEquals(97, Phone.canvas.state);
        assertTrue(GameCanvas.roundOver);
        assertEquals(1, GameCanvas.score);
    }

    @Test
    public void inlinePictureTakesTheFirstRow() {
        // Pack 1, item 1 has an inline picture on row 0. Select there only moves the cursor to row
        // 1, and the next select answers.
        nextItem(1, 1);
        startQuiz();
        GameCanvas.stepForward = false;
        assertEquals(81, Phone.canvas.state);
        assertTrue(GameCanvas.hasPicture);
        assertEquals("What is the capital of France?", GameCanvas.questionText);
        assertEquals(5, GameCanvas.rowCount);
        Phone.screen();
        Phone.tap(Phone.SELECT);
        assertEquals(1, GameCanvas.cursorRow);
        assertFalse(GameCanvas.answered);
        Phone.tap(Phone.SELECT);
        assertTrue(GameCanvas.answered);
        assertEquals(1, GameCanvas.score);
    }

    @Test
    public void largePictureOpensTheZoomViewWhichScrollsAndReturns() {
        // Pack 1, item 2 opens zoom view 83. Twenty down and right taps clamp the scroll targets
        // at 300 less zoomHeight and 240 less zoomWidth, and select then shows the question
        // without the picture, in three rows.
        nextItem(1, 2);
        startQuiz();
        GameCanvas.stepForward = false;
        assertEquals(83, Phone.canvas.state);
        for (int i = 0; i < 20; i++) {
            Phone.tap(Phone.DOWN);
            Phone.tap(Phone.RIGHT);
        }
        assertEquals(300 - GameCanvas.zoomHeight, GameCanvas.scrollTarget);
        assertEquals(240 - GameCanvas.zoomWidth, GameCanvas.scrollTargetX);
        assertTrue(GameCanvas.scrollY > 0);
        Phone.screen();
        Phone.tap(Phone.SELECT);
        assertEquals(81, Phone.canvas.state);
        assertFalse(GameCanvas.hasPicture);
        assertEquals(3, GameCanvas.rowCount);
    }

    @Test
    public void longQuestionWithoutPictureStopsOnEachScreenfulBeforeTheAnswers() {
        nextItem(1, 4);
        startQuiz();
        GameCanvas.stepForward = false;
        assertFalse(GameCanvas.hasPicture);
        // questionTextId holds the bank in its high 16 bits and the index in its low 16. The
        // question is lengthened thirteen-fold in place, and finally puts it back because the text
        // bank is shared with later tests.
        String[] bank = Engine.texts[GameCanvas.questionTextId >> 16];
        int index = GameCanvas.questionTextId & 0xFFFF;
        String question = bank[index];
        for (int i = 0; i < 12; i++) {
            bank[index] += " " + question;
        }
        try {
            // After changeState(82), the question is laid out again with the long text, so
            // listFrame is above 0. Each select before that row only moves on a screenful, and the
            // select after it answers row 0, giving mask 1.
            GameCanvas.changeState(82);
            assertTrue(GameCanvas.listFrame > 0);
            for (int row = 0; row < GameCanvas.listFrame; row++) {
                assertEquals(row, GameCanvas.cursorRow);
                Phone.tap(Phone.SELECT);
                assertFalse(GameCanvas.answered);
            }
            Phone.tap(Phone.SELECT);
            assertTrue(GameCanvas.answered);
            assertEquals(1, GameCanvas.selectedMask);
            assertEquals(1, GameCanvas.score);
        } finally {
            bank[index] = question;
        }
    }

    @Test
    public void multiAnswerItemTogglesAndConfirms() {
        // Pack 2, item 2 takes several answers, and select toggles a row's bit: two presses on row
        // 0 leave mask 0, and rows 0 and 2 give mask 5. The last row, 4, shows "Confirm" and
        // submits the set.
        nextItem(2, 2);
        startQuiz();
        GameCanvas.stepForward = false;
        assertTrue(GameCanvas.multiAnswer);
        assertEquals(5, GameCanvas.rowCount);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.SELECT);
        assertEquals(0, GameCanvas.selectedMask);
        Phone.tap(Phone.SELECT);
        Phone.moveTo(2);
        Phone.tap(Phone.SELECT);
        assertEquals(5, GameCanvas.selectedMask);
        Phone.moveTo(4);
        Phone.screen();
        assertEquals("Confirm", firstLine(GameCanvas.answerBox));
        Phone.tap(Phone.SELECT);
        assertTrue(GameCanvas.answered);
        assertEquals(1, GameCanvas.score);
        Phone.screen();
    }

    @Test
    public void highScoresFromTheMenuScrollAndClearAfterConfirmation() {
        // Ten entries make the table taller than its view, so twenty down taps clamp the scroll
        // target at tableHeight less tableViewHeight.
        for (int i = 0; i < 10; i++) {
            GameCanvas.tableNames[i] = i;
            GameCanvas.tableScores[i] = (i + 1) << 16;
        }
        for (int i = 0; i < 6; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
        assertEquals(132, Phone.canvas.state);
        assertEquals(5, GameCanvas.levelRowCount);
        for (int i = 0; i < 20; i++) {
            Phone.tap(Phone.DOWN);
        }
        assertTrue(GameCanvas.scrollTarget > 0);
        assertEquals(GameCanvas.tableHeight - GameCanvas.tableViewHeight, GameCanvas.scrollTarget);
        Phone.screen();
        // The left soft key opens scoreScreen 2 and the right soft key goes back to the table.
        // Pressing the left soft key twice confirms and empties the table.
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(2, GameCanvas.scoreScreen);
        Phone.screen();
        Phone.tap(Phone.RIGHT_SOFT);
        assertEquals(1, GameCanvas.scoreScreen);
        assertFalse(GameCanvas.isTableEmpty());
        Phone.tap(Phone.LEFT_SOFT);
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals(1, GameCanvas.scoreScreen);
        assertTrue(GameCanvas.isTableEmpty());
        // loadProgress replaces the planted 7 with the stored table, which is empty as well.
        GameCanvas.tableScores[3] = 7;
        GameCanvas.loadProgress();
        assertTrue(GameCanvas.isTableEmpty());
    }
}
