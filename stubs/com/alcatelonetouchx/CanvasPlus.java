/*
 * Stand-in for the phone maker's canvas class, which can't be had. It hands every key on to
 * keyPressee / keyReleasee as the codes that the game's switches use: UP -1, DOWN -6, LEFT -2,
 * RIGHT -5, FIRE -20, left soft key -21, right soft key -22; digits pass unchanged.
 */
package com.alcatelonetouchx;

import javax.microedition.lcdui.Canvas;

public abstract class CanvasPlus extends Canvas {

    public void keyPressee(int keyCode) {
    }

    public void keyReleasee(int keyCode) {
    }

    protected void keyPressed(int keyCode) {
        keyPressee(toGameCode(keyCode));
    }

    protected void keyReleased(int keyCode) {
        keyReleasee(toGameCode(keyCode));
    }

    private int toGameCode(int keyCode) {
        if (keyCode > 0) {
            return keyCode;
        }
        // MicroEmulator's default device sends -6 and -7 for the soft keys.
        if (keyCode == -6) {
            return -21;
        }
        if (keyCode == -7) {
            return -22;
        }
        switch (getGameAction(keyCode)) {
        case UP:
            return -1;
        case DOWN:
            return -6;
        case LEFT:
            return -2;
        case RIGHT:
            return -5;
        case FIRE:
            return -20;
        }
        return keyCode;
    }
}
