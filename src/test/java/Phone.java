import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM in MicroEmulator's headless host, stops its run thread, and
 * then drives the canvas in step the way the run loop does.
 */
final class Phone {
    /**
     * Key codes as the canvas receives them; digit keys are passed as their chars.
     */
    static final int UP = -1;
    static final int DOWN = -6;
    static final int LEFT = -2;
    static final int RIGHT = -5;
    static final int SELECT = -20;
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;

    static GameCanvas canvas;
    /**
     * The loading screen as drawn when the last loader had finished, before its next action.
     */
    static int[] loadingScreen;

    /**
     * Starts the MIDlet on the first call and empties the record store.
     */
    static void start() throws Exception {
        // The headless host starts only once per JVM, and later calls reuse the same canvas.
        if (canvas == null) {
            Headless.main(new String[] {"--usesystemclassloader", "Engine"});
            canvas = Engine.canvas;
            // The game's own run thread is stopped and joined so that only step drives the canvas
            // and nothing races it.
            canvas.running = false;
            canvas.gameThread.join();
        }
        try {
            // Every test starts with an empty store. Deleting a store that does not exist throws,
            // and that is ignored.
            RecordStore.deleteRecordStore(Engine.STORE);
        } catch (Exception e) {
        }
    }

    /**
     * Back to the first splash image, as startApp leaves the canvas. The canvas is not paused:
     * after an exit, the host hides it.
     */
    static void restart() {
        canvas.paused = false;
        GameCanvas.splashIndex = 0;
        Engine.closeWindow();
        GameCanvas.changeState(1);
    }

    /**
     * From the first splash image through loader phase 1 to window 13, pressing select to skip
     * each splash wait.
     */
    static void toSoundWindow() {
        restart();
        // Capped at 50 frames. The loop ends as soon as window 13 is open.
        for (int i = 0; i < 50 && !(Engine.windowOpen && Engine.windowId == 13); i++) {
            // States 1 and 2 wait on splash images; select skips each wait.
            if (canvas.state == 1 || canvas.state == 2) {
                canvas.KEYPRESSED(SELECT);
                canvas.KEYRELEASED(SELECT);
            }
            step();
        }
    }

    /**
     * Window 13 answered "no": the main menu, silent.
     */
    static void toMainMenu() {
        toSoundWindow();
        // DOWN then SELECT answers "no" in window 13.
        tap(DOWN);
        tap(SELECT);
    }

    /**
     * From the main menu: a quiz, its intro, and its first question, past the zoom view if its
     * picture has one.
     */
    static void toQuestion() {
        tap(DOWN);
        tap(DOWN);
        tap(SELECT);
        tap(SELECT);
        // State 83 is the zoom view, which a select leaves.
        if (canvas.state == 83) {
            tap(SELECT);
        }
    }

    /**
     * The result screen's count-up, to its end.
     */
    static void countUp() {
        // A nonzero resultTimer marks the end of the count-up. The loop is capped at 300 frames.
        for (int i = 0; i < 300 && GameCanvas.resultTimer == 0; i++) {
            step();
        }
    }

    /**
     * One pass of the run loop's body; a loader that is running is waited for first.
     */
    static void step() {
        canvas.handleInput();
        // Like the run loop, the state advances only when no window blocks it (none open, id -1,
        // or flag bit 1 set) and the canvas is not paused.
        if ((!Engine.windowOpen || Engine.windowId == -1 || (Engine.windowFlags & 1) != 0) && !canvas.paused) {
            canvas.updateState();
        }
        // A loader runs on its own thread. The step spins until the loader has queued its task,
        // then captures the screen before runTask runs that task.
        if (GameCanvas.loader != null) {
            while (!Engine.taskPending) {
                Thread.yield();
            }
            loadingScreen = screen();
        }
        if (Engine.taskPending) {
            Engine.runTask();
        }
    }

    /**
     * A key pressed and released between two frames, and the two frames that take it in.
     */
    static void tap(int key) {
        // Press and release both land before the first frame, so the key arrives as a tap; the
        // second frame lets the state react to it.
        canvas.KEYPRESSED(key);
        canvas.KEYRELEASED(key);
        step();
        step();
    }

    /**
     * Answers the question on screen right or wrong (past its zoom view first), skips the
     * solution display and returns with the next question or the result on screen.
     */
    static void answer(boolean right) {
        if (canvas.state == 83) {
            tap(SELECT);
        }
        short[] item = GameCanvas.items[GameCanvas.packNo][GameCanvas.itemIndex];
        // The item's last element is a bitmask of correct answers, with bit i for answer i.
        int correct = item[item.length - 1];
        // Answer rows come after the picture row, if any, and after the listFrame text rows.
        int first = (GameCanvas.hasPicture ? 1 : 0) + GameCanvas.listFrame;
        for (int i = 0; i < GameCanvas.answerCount; i++) {
            boolean isCorrect = (correct >> i & 1) == 1;
            // A right answer selects every correct one, or only the first if the item takes one
            // answer. A wrong answer selects the first incorrect one and stops.
            if (isCorrect == right && (GameCanvas.multiAnswer || !GameCanvas.answered)) {
                moveTo(first + i);
                tap(SELECT);
                if (!right) {
                    break;
                }
            }
        }
        // A multi-answer item is confirmed on its last row.
        if (GameCanvas.multiAnswer) {
            moveTo(GameCanvas.rowCount - 1);
            tap(SELECT);
        }
        // This select skips the solution display; then up to 60 frames run until the next question
        // or the result replaces it.
        tap(SELECT);
        for (int i = 0; i < 60 && canvas.state == 81 && GameCanvas.answered; i++) {
            step();
        }
    }

    static void moveTo(int row) {
        while (GameCanvas.cursorRow < row) {
            tap(DOWN);
        }
        while (GameCanvas.cursorRow > row) {
            tap(UP);
        }
    }

    static int[] screen() {
        Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
        canvas.render(image.getGraphics());
        int[] pixels = new int[GameCanvas.screenWidth * GameCanvas.screenHeight];
        image.getRGB(pixels, 0, GameCanvas.screenWidth, 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        return pixels;
    }

    static int pixel(int[] screen, int x, int y) {
        // Drops the alpha byte so colours compare as 0xRRGGBB.
        return screen[y * GameCanvas.screenWidth + x] & 0xFFFFFF;
    }
}
