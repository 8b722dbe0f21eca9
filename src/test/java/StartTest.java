/*
 * Tests the game's start-up on a simulated phone: the splash image, the loading screen, the sound
 * window that follows, and the texts, config, question packs, sprites and saved progress loaded
 * along the way. Each test drives start-up through Phone and then reads static fields of
 * GameCanvas and Engine, so tests share that state and some reset what they change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    /**
     * JUnit runs this before every test, so each one begins from Phone.start() before it restarts,
     * steps or jumps to the sound window.
     */
    @Before
    public void start() throws Exception {
        Phone.start();
    }

    @Test
    public void startShowsSplashThenLoadsAndOpensSoundWindow() {
        // The splash image is checked after one step, before toSoundWindow drives the rest of
        // loading.
        Phone.restart();
        Phone.step();
        assertEquals(120, GameCanvas.splashImage.getWidth());
        Phone.toSoundWindow();
        assertEquals(4, Phone.canvas.state);
        assertTrue(Engine.windowOpen);
        assertEquals(13, Engine.windowId);
        // The loading screen must show white at its top-left pixel and a black run of at least
        // half the screen width minus 4; with a width of 128 that is 60 pixels in one row.
        assertEquals(0xFFFFFF, Phone.pixel(Phone.loadingScreen, 0, 0));
        assertTrue("progress bar full", longestRun(Phone.loadingScreen, 0x000000) >= GameCanvas.screenWidth / 2 - 4);
        // texts, cfg, packs, sprites and saved progress are loaded
        assertEquals("Loading...", Engine.getText(112));
        assertEquals(5, GameCanvas.quizQuestions);
        assertEquals(3, GameCanvas.levelCount);
        assertArrayEquals(new byte[] {6, 6, 6}, GameCanvas.itemCounts);
        assertEquals(14, Engine.spriteInfo[805]);
        assertTrue(Engine.sprites[80] != null);
        // Sprite 15 stays unloaded; the drawSprite test relies on that to expect nothing drawn.
        assertTrue(Engine.sprites[15] == null);
        assertEquals(1710618, GameCanvas.tableNames[0]);
        int[] screen = Phone.screen();
        assertEquals(GameCanvas.palette[35], Phone.pixel(screen, 1, 120));
        assertEquals(GameCanvas.palette[41], Phone.pixel(screen, 6, 40));
    }

    @Test
    public void savedProgressIsLoadedAtStart() {
        // The values are saved and then cleared in memory, so what the fields hold after
        // toSoundWindow can only come from the saved copy; (4 << 16) + 30 is 262174, two values
        // packed into the upper and lower 16 bits.
        GameCanvas.unlockedRewards = 2;
        GameCanvas.savedLevel = 1;
        GameCanvas.tableScores[0] = (4 << 16) + 30;
        GameCanvas.resetPlayed();
        GameCanvas.markPlayed((byte) 2, (byte) 4);
        GameCanvas.saveProgress();
        GameCanvas.unlockedRewards = 0;
        GameCanvas.savedLevel = 0;
        GameCanvas.tableScores[0] = 0;
        GameCanvas.resetPlayed();
        Phone.toSoundWindow();
        assertEquals(2, GameCanvas.unlockedRewards);
        assertEquals(1, GameCanvas.savedLevel);
        assertEquals((4 << 16) + 30, GameCanvas.tableScores[0]);
        assertTrue(GameCanvas.isPlayed((byte) 2, (byte) 4));
        assertFalse(GameCanvas.isPlayed((byte) 2, (byte) 3));
    }

    @Test
    public void configFieldsFollowTheLevelCount() {
        Phone.toSoundWindow();
        assertEquals(600, GameCanvas.quizTimeLimit);
        assertEquals(400, GameCanvas.partyTimeLimit);
        assertEquals(3, GameCanvas.partyQuestions);
        assertArrayEquals(new short[] {60, 4, 3}, GameCanvas.levelTable[1]);
        assertTrue(GameCanvas.levelsEnabled);
        assertTrue(GameCanvas.highScoresEnabled);
        assertEquals(3, GameCanvas.rewardCount);
        assertEquals(101, GameCanvas.rewardPictures[1]);
        assertEquals(17, GameCanvas.rewardSprite((short) 1));
        assertEquals(1, GameCanvas.answerMode);
        assertEquals(2, GameCanvas.solutionMode);
        assertEquals(3, GameCanvas.praiseCount);
        assertArrayEquals(new short[] {20, 17, 18, -1, -1, -1}, GameCanvas.textOffsets);
    }

    @Test
    public void packItemsHoldIdsAndCorrectMasks() {
        Phone.toSoundWindow();
        // pack 1, item 2: question 502, picture 502, four answers, the first and third correct
        assertArrayEquals(new short[] {502, 502, 514, 515, 516, 517, 5}, GameCanvas.items[0][2]);
        assertTrue(GameCanvas.hasMultipleAnswers((short) 0, (short) 2));
        // no picture: -1; one correct answer in the middle
        assertArrayEquals(new short[] {1501, -1, 1504, 1503, 1505, 2}, GameCanvas.items[2][1]);
        assertFalse(GameCanvas.hasMultipleAnswers((short) 2, (short) 1));
        assertEquals(56, GameCanvas.pictureSprite((short) 2, (short) 0));
    }

    @Test
    public void textIdsReachBanksOffsetsAndMoreGames() {
        Phone.toSoundWindow();
        // nextQuestion fills answerIds, so the array is allocated first; stepForward is cleared
        // right after the call because these fields are static and outlive the test.
        GameCanvas.answerIds = new int[16];
        GameCanvas.stepForward = true;
        GameCanvas.debugPack = 2;
        GameCanvas.debugItem = 4;
        GameCanvas.nextQuestion();
        GameCanvas.stepForward = false;
        assertEquals("Which planet is the largest?", Engine.getText(GameCanvas.questionTextId));
        assertEquals("Jupiter", Engine.getText(GameCanvas.answerIds[0]));
        assertEquals("Venus", Engine.getText(GameCanvas.answerIds[2]));
        assertEquals("Player 3 leads.", Engine.getText(127));
        // Id 300 yields an empty string rather than failing.
        assertEquals("", Engine.getText(300));
        assertEquals(2, Engine.gameCount);
        assertEquals(1, Engine.gamesLinked);
        // Id 32006 is read from the texts of the two listed games.
        assertEquals("Racer", Engine.getText(32006));
    }

    @Test
    public void drawSpriteDrawsOneFrameAndNothingWhenNotLoaded() {
        Phone.toSoundWindow();
        Image image = Image.createImage(40, 40);
        javax.microedition.lcdui.Graphics g = image.getGraphics();
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, 40, 40);
        // Indexes below are y * 40 + x: (10,10) and (17,15) must change, while (10,16) and (18,10)
        // stay white, so the frame is held to that area; (0,30) stays white because sprite 15 is
        // not loaded.
        Engine.drawSprite(g, 10, 10, 85, 3);
        Engine.drawSprite(g, 0, 30, 15, 0x36);
        int[] pixels = new int[40 * 40];
        image.getRGB(pixels, 0, 40, 0, 0, 40, 40);
        assertTrue((pixels[10 * 40 + 10] & 0xFFFFFF) != 0xFFFFFF);
        assertTrue((pixels[15 * 40 + 17] & 0xFFFFFF) != 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[16 * 40 + 10] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[10 * 40 + 18] & 0xFFFFFF);
        assertEquals(0xFFFFFF, pixels[30 * 40 + 0] & 0xFFFFFF);
    }

    /**
     * Counts the longest row of pixels matching color, ignoring alpha; the run resets at each row
     * start (i % screenWidth == 0), so runs never wrap across rows and column 0 is never counted.
     */
    private static int longestRun(int[] screen, int color) {
        int best = 0;
        int run = 0;
        for (int i = 0; i < screen.length; i++) {
            run = (screen[i] & 0xFFFFFF) == color && i % GameCanvas.screenWidth != 0 ? run + 1 : 0;
            best = Math.max(best, run);
        }
        return best;
    }
}
