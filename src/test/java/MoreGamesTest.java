/*
 * Checks more-games window 16 and game browser window 11 by catching the links the game asks the
 * host to open. The static block registers a MicroEmulator message listener that stores each
 * reported text in a shared vector and wakes any waiter. requested waits up to five seconds for a
 * text, takes the last one, clears the vector and cuts the text from its first "http". Each test
 * starts at window 16, which seven down presses from menu row 0 reach.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest {
    private static final Vector requests = new Vector();

    @Before
    public void start() throws Exception {
        Phone.start();
        Phone.toMainMenu();
        for (int i = 0; i < 7; i++) {
            Phone.tap(Phone.DOWN);
        }
        Phone.tap(Phone.SELECT);
        assertEquals(16, Engine.windowId);
    }

    /**
     * The link the host was last asked to open: the host reports each request as a message.
     */
    private static String requested() throws InterruptedException {
        // The wait happens only while the vector is empty. The listener adds under the same lock,
        // so a message that arrived before the call is still found.
        synchronized (requests) {
            if (requests.isEmpty()) {
                requests.wait(5000);
            }
            String text = (String) requests.lastElement();
            requests.removeAllElements();
            return text.substring(text.indexOf("http"));
        }
    }

    static {
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                synchronized (requests) {
                    requests.addElement(text);
                    requests.notifyAll();
                }
            }
        });
    }

    @Test
    public void selectFollowsTheLinkOfWindow16() throws Exception {
        Phone.screen();
        // Select on window 16 asks the host to open the window's own link.
        Phone.tap(Phone.SELECT);
        assertEquals("http://localhost:8080/games", requested());
    }

    @Test
    public void gamesBrowseWithPreviewsAndFollowTheirLinks() throws Exception {
        // Right from window 16 opens browser 11 at game 0 through a loader. The loading screen
        // that step captures is black at its corner, and the game's 64-pixel-wide preview, name
        // and texts fill the window's data.
        Phone.tap(Phone.RIGHT);
        assertEquals(0x000000, Phone.pixel(Phone.loadingScreen, 0, 0));
        assertTrue(Engine.windowOpen);
        assertEquals(11, Engine.windowId);
        assertEquals(0, Engine.gameIndex);
        assertEquals(64, Engine.gamePreview.getWidth());
        assertEquals("Blocks", Engine.getText(Engine.windowData[11][0]));
        assertEquals(Engine.getText(32002), Engine.getText(Engine.windowData[11][3]));
        assertEquals(GameCanvas.palette[35], Phone.pixel(Phone.screen(), 1, 120));
        // The left soft key and select each follow the link of the game on show; games are
        // numbered from 1 in the links.
        Phone.tap(Phone.LEFT_SOFT);
        assertEquals("http://localhost:8080/games/1", requested());
        Phone.tap(Phone.RIGHT);
        assertEquals(1, Engine.gameIndex);
        assertEquals("Racer", Engine.getText(Engine.windowData[11][0]));
        Phone.tap(Phone.SELECT);
        assertEquals("http://localhost:8080/games/2", requested());
        // Right past the last game (game 1 here) returns to window 16, and left from there returns
        // to the browser with the game index kept.
        Phone.tap(Phone.RIGHT);
        assertEquals(16, Engine.windowId);
        Phone.tap(Phone.LEFT);
        assertEquals(11, Engine.windowId);
        assertEquals(1, Engine.gameIndex);
        // The right soft key goes back to the menu, with its cursor on row 7.
        Phone.tap(Phone.RIGHT_SOFT);
        assertTrue(Engine.windowOpen);
        assertEquals(0, Engine.windowId);
        assertEquals(7, Engine.windowCursor);
    }

    @Test
    public void withoutALinkTheGamesWrapAround() {
        // With gamesLinked at 0, left from window 16 goes straight to the last game, and right
        // past that game wraps to game 0 instead of returning to window 16.
        Engine.gamesLinked = 0;
        Phone.tap(Phone.LEFT);
        assertEquals(1, Engine.gameIndex);
        Phone.tap(Phone.RIGHT);
        assertEquals(11, Engine.windowId);
        assertEquals(0, Engine.gameIndex);
        Phone.tap(Phone.LEFT);
        assertEquals(1, Engine.gameIndex);
    }
}
