/*
 * Stand-in for the phone vendor's full-screen canvas, which ships with the phone and is not
 * available here. It only hands the key events on to the canvas's own handlers.
 */
package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

public abstract class FullCn extends Canvas {
    protected abstract void KEYPRESSED(int key);

    protected abstract void KEYREPEATED(int key);

    protected abstract void KEYRELEASED(int key);

    protected void keyPressed(int key) {
        KEYPRESSED(key);
    }

    protected void keyRepeated(int key) {
        KEYREPEATED(key);
    }

    protected void keyReleased(int key) {
        KEYRELEASED(key);
    }
}
