/*
 * Calls GameCanvas's quiz rules directly instead of through key presses: checking a selected
 * answer set, choosing the next unplayed question, and laying out, scrolling and drawing text
 * boxes. check fixes pack index 0 and item index 2, whose first and third of four answers are
 * correct (mask 5). It resets score before each call, so the gain from that call alone can be
 * read.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class QuizRulesTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Pack 1, item 3: the first and third of four answers are correct.
     */
    private static boolean check(int answerMode, int solutionMode, int selected) {
        GameCanvas.packNo = 0;
        GameCanvas.itemIndex = 2;
        GameCanvas.answerMode = (byte) answerMode;
        GameCanvas.solutionMode = (short) solutionMode;
        GameCanvas.selectedMask = (short) selected;
        GameCanvas.score = 0;
        return GameCanvas.checkAnswer();
    }

    @Test
    public void checkAnswerTakesAnyCorrectInMode0AndTheExactSetOtherwise() {
        // Mode 0 accepts any correct answer, such as mask 1, but mask 2 picks only the wrong
        // second answer. The other modes need exactly mask 5, so mask 1 fails in mode 1 and mask 5
        // passes in mode 2.
        assertTrue(check(0, 0, 1));
        assertEquals(1, GameCanvas.score);
        assertFalse(check(0, 2, 2));
        assertEquals(0, GameCanvas.score);
        assertFalse(check(1, 2, 1));
        assertEquals(0, GameCanvas.score);
        assertTrue(check(2, 2, 5));
        assertEquals(1, GameCanvas.score);
        // without the solution display a right answer scores but reports false
        assertFalse(check(1, 0, 5));
        assertEquals(1, GameCanvas.score);
    }

    @Test
    public void nextQuestionSkipsPlayedItemsAndResetsAtThreeQuarters() {
        GameCanvas.answerIds = new int[16];
        GameCanvas.resetPlayed();
        // i/6 and i%6 mark 6 items in pack 0, 6 in pack 1 and item 0 of pack 2, 13 in all.
        // nextQuestion must therefore pick an unplayed item of pack 2 and mark it, making 14.
        for (int i = 0; i < 13; i++) {
            GameCanvas.markPlayed((byte) (i / 6), (byte) (i % 6));
        }
        GameCanvas.nextQuestion();
        assertEquals(2, GameCanvas.packNo);
        assertTrue(GameCanvas.itemIndex >= 1);
        assertEquals(14, playedCount());
        // With 14 of the 18 counted items marked, past three quarters (13.5), the next call clears
        // every mark and marks only its own pick.
        GameCanvas.nextQuestion();
        assertEquals(1, playedCount());
    }

    private static int playedCount() {
        int count = 0;
        // Counts marks over 3 packs of 6 items, the range the test marks.
        for (int pack = 0; pack < 3; pack++) {
            for (int item = 0; item < 6; item++) {
                if (GameCanvas.isPlayed((byte) pack, (byte) item)) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    public void textBoxesWrapScrollAndRunSideways() {
        int[] style = {0, 0, 0, 2, 0, 0xFFFFFF, 0};
        int lineHeight = GameCanvas.fonts[2].getHeight();
        // The box is 80 wide and two lines of font 2 high, so the ten words must wrap onto more
        // lines than fit.
        Object[] box = GameCanvas.createTextBox(80, 2 * lineHeight, 0, 85);
        GameCanvas.addToTextBox(box, "one two three four five six seven eight nine ten", style);
        int[] info = (int[]) box[0];
        int lines = ((Vector) box[1]).size();
        assertTrue(lines > 2);
        // info[2] holds the text width, 80 less 6, and info[12] holds the height of all wrapped
        // lines.
        assertEquals(80 - 6, info[2]);
        assertEquals(lines * lineHeight, info[12]);
        Image image = Image.createImage(100, 100);
        // Scrolling by 1000 is clamped: after 20 draws, info[8] and info[6] both equal the total
        // height less the visible height in info[3].
        GameCanvas.scrollTextBox(box, 1000);
        for (int i = 0; i < 20; i++) {
            GameCanvas.drawTextBox(image.getGraphics(), box, 0, 0, 20);
        }
        assertEquals(info[12] - info[3], info[8]);
        assertEquals(info[8], info[6]);
        // This one-line box keeps its text on one line, wider than the box's 60, and at speed 4
        // two draws move the text 8 pixels, as recorded in info[5].
        Object[] line = GameCanvas.createTextBox(60, lineHeight, 5, 0);
        GameCanvas.addToTextBox(line, "a long answer that runs sideways", style);
        int[] lineInfo = (int[]) line[0];
        assertEquals(1, ((Vector) line[1]).size());
        assertTrue(lineInfo[11] > 60);
        GameCanvas.setTextBoxSpeed(line, 4, 0);
        GameCanvas.drawTextBox(image.getGraphics(), line, 0, 0, 20);
        GameCanvas.drawTextBox(image.getGraphics(), line, 0, 0, 20);
        assertEquals(8, lineInfo[5]);
    }
}
