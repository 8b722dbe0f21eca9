/*
 * Plays whole party and elimination games with three players through Phone, checking the texts
 * each turn shows and who wins or drops out. startWithThreePlayers picks the mode's menu row and
 * then the second row of the players window. turn plays one player's intro, answers the given
 * number of questions right and the rest wrong, runs the score count-up, and returns the intro and
 * result texts joined by "|". The expected strings are built from Engine.getText ids, so they
 * follow whatever the text bank holds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class PartyTest {
    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
    }

    /**
     * Party (menu row 3) or elimination (row 4) with three players.
     */
    private static void startWithThreePlayers(int row) {
        for (int i = 0; i < row; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals(3, GameCanvas.playerCount);
    }

    /**
     * One player's turn from the intro: the questions, the given number right, and the
     * count-up. Returns the turn's result text.
     */
    private static String turn(int player, int right) {
        // Each turn opens with the player label, the player number and text 131. The first select
        // shows the turn's intro and the second starts the questions.
        assertEquals(Engine.getText(34) + " " + player + ":\n\n" + Engine.getText(131), GameCanvas.messageText);
        Phone.tap(Phone.SELECT);
        String intro = GameCanvas.messageText;
        Phone.tap(Phone.SELECT);
        for (int q = 0; q < GameCanvas.questionCount; q++) {
            Phone.answer(q < right);
        }
        Phone.countUp();
        // Only right answers score, so the count-up must end on the number answered right.
        assertEquals(right, GameCanvas.shownScore);
        Phone.screen();
        String result = GameCanvas.messageText;
        Phone.tap(Phone.SELECT);
        return intro + "|" + result;
    }

    @Test
    public void partyNamesTheWinnerAndUnlocksARewardWithLevelsOff() {
        // With levels off and one reward unlocked, scores of 0, 3 and 1 make player 2 the winner
        // and unlock a second reward. The last turn's result adds text 126 after text 120.
        startWithThreePlayers(3);
        GameCanvas.levelsEnabled = false;
        GameCanvas.unlockedRewards = 1;
        assertEquals(Engine.getText(129) + "|" + Engine.getText(124), turn(1, 0));
        assertEquals(Engine.getText(123) + "|" + Engine.getText(122), turn(2, 3));
        assertEquals(Engine.getText(123) + "|" + Engine.getText(120) + " " + Engine.getText(126), turn(3, 1));
        assertEquals(2, GameCanvas.winner);
        // The final message joins text 119, the player label with the winner's number, and text
        // 23, separated by blank lines.
        assertEquals(Engine.getText(119) + "\n\n" + Engine.getText(34) + " 2\n\n" + Engine.getText(23), GameCanvas.messageText);
        assertEquals(2, GameCanvas.unlockedRewards);
        Phone.tap(Phone.SELECT);
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
    }

    @Test
    public void eliminationDropsTheLoserThenNamesTheWinner() {
        // Scores of 2, 3 and 0 drop player 3, and every first-round intro carries text 1 after its
        // usual text. Round 2 then runs with two players, where player 2's score of 2 beats player
        // 1's score of 1 and the closing message omits the trailing text.
        startWithThreePlayers(4);
        String out = " " + Engine.getText(1);
        assertEquals(Engine.getText(129) + out + "|" + Engine.getText(124), turn(1, 2));
        assertEquals(Engine.getText(123) + out + "|" + Engine.getText(122), turn(2, 3));
        assertEquals(Engine.getText(123) + out + "|" + Engine.getText(120) + " " + Engine.getText(126), turn(3, 0));
        assertEquals(3, GameCanvas.loser);
        assertEquals(Engine.getText(4) + "\n\n" + Engine.getText(34) + " 3\n\n" + Engine.getText(3), GameCanvas.messageText);
        Phone.tap(Phone.SELECT);
        assertEquals(2, GameCanvas.round);
        assertEquals(2, GameCanvas.activePlayers);
        assertEquals(Engine.getText(129) + "|" + Engine.getText(124), turn(1, 1));
        assertEquals(Engine.getText(123) + "|" + Engine.getText(122), turn(2, 2));
        assertEquals(Engine.getText(119) + "\n\n" + Engine.getText(34) + " 2", GameCanvas.messageText);
        Phone.tap(Phone.SELECT);
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
    }
}
