import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in-process in MicroEmulator's headless host and sends it keys the way the
 * host does, as raw device codes: arrows -1..-4, select -5, soft keys -6 and -7, digits 48..57.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT1 = -6, SOFT2 = -7;

    interface Condition {
        boolean holds();
    }

    /** Starts the MIDlet and returns at once, in its intro. */
    static void launch() {
        Headless.main(new String[]{"--appclassloader", "system", "GameMIDlet"});
    }

    /** Starts the MIDlet and waits for the title menu. */
    static void start() {
        launch();
        waitFor(() -> GameConfig.gameState == 3);
    }

    /** Presses and releases a key, and returns once the host has handed both on. */
    static void press(int key) {
        send(key);
        settle();
    }

    /** Hands a key press and release to the host, without waiting. */
    static void send(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
        display.keyPressed(key);
        display.keyReleased(key);
    }

    /** Waits until the host's event queue has run everything put in it so far. */
    static void settle() {
        final boolean[] done = new boolean[1];
        Display.getDisplay(GameMIDlet.instance).callSerially(() -> done[0] = true);
        waitFor(() -> done[0]);
    }

    static BattleCanvas battle() {
        return GameMIDlet.instance.canvas.renderer;
    }

    /** 新的游戏 from the title menu, then a confirm key on the stage's text. */
    static void newGame() {
        press(SELECT);
        waitFor(() -> GameConfig.gameState == 8);
        press(SELECT);
        waitFor(() -> GameConfig.gameState == 14);
    }

    /** Loads a stage as 新的游戏 and a won stage do, then a confirm key on its text. */
    static void loadStage(int stage) {
        GameConfig.stageNumber = (byte) stage;
        GameConfig.subState = 1;
        GameConfig.gameState = 9;
        waitFor(() -> GameConfig.gameState == 8);
        press(SELECT);
        waitFor(() -> GameConfig.gameState == 14);
    }

    /** Test setup and play: one enemy left, next to the player's unit 0, which defeats it. */
    static void winStage() {
        for (int slot = 1; slot < 10; slot++) {
            if (battle().units[1].rows[slot][0] != -1) {
                remove(1, slot);
            }
        }
        int[] unit = battle().units[0].rows[0];
        place(1, 0, unit[1] - 1, unit[2]);
        battle().units[1].rows[0][8] = 50;
        walk(unit[1], unit[2], unit[1], unit[2]);
        attack(0);
    }

    /** Test setup and play: the player's unit 0 alone with 1 HP stands by next to an enemy. */
    static void loseStage() {
        for (int slot = 1; slot < 10; slot++) {
            if (battle().units[0].rows[slot][0] != -1) {
                remove(0, slot);
            }
        }
        int[] unit = battle().units[0].rows[0];
        unit[8] = 1;
        place(1, 0, unit[1] - 1, unit[2]);
        walk(unit[1], unit[2], unit[1], unit[2]);
        standBy();
        waitFor(() -> GameConfig.gameState == 7);
    }

    /** Moves the map cursor with the arrow keys, one cell at a time. */
    static void cursorTo(int row, int col) {
        final TileMap map = battle().map;
        while (map.cursorRow != row || map.cursorCol != col) {
            press(map.cursorRow < row ? DOWN : map.cursorRow > row ? UP : map.cursorCol < col ? RIGHT : LEFT);
            waitFor(() -> map.moving == 0);
        }
    }

    /** Test setup: puts a unit on another cell. */
    static void place(int side, int slot, int row, int col) {
        int[] unit = battle().units[side].rows[slot];
        battle().map.setCellFlags(unit[1], unit[2], 0, 63);
        unit[1] = row;
        unit[2] = col;
        unit[3] = row * 16;
        unit[4] = col * 16;
        battle().map.setCellFlags(row, col, side, slot);
    }

    /** Test setup: takes a unit off the map. */
    static void remove(int side, int slot) {
        int[] unit = battle().units[side].rows[slot];
        battle().map.setCellFlags(unit[1], unit[2], 0, 63);
        battle().units[side].clearRow(slot);
    }

    /** Chooses the unit at (row, col) and sends it to (toRow, toCol); the action menu follows. */
    static void walk(int row, int col, int toRow, int toCol) {
        cursorTo(row, col);
        press(SELECT);
        cursorTo(toRow, toCol);
        press(SELECT);
        waitFor(() -> GameConfig.gameState == 10);
    }

    /** In the action menu: the skill at index, the first target, and the attack played out. */
    static void attack(int index) {
        for (int i = 0; i < index; i++) {
            press(DOWN);
        }
        press(SELECT);
        press(SELECT);
        waitFor(() -> GameConfig.gameState != 11);
    }

    /** The player's ready units stand by where they are, and the turn passes. */
    static void standAllBy() {
        for (int slot = 0; slot < 10; slot++) {
            int[] unit = battle().units[0].rows[slot];
            if (unit[0] != -1 && unit[16] == 2) {
                walk(unit[1], unit[2], unit[1], unit[2]);
                standBy();
            }
        }
    }

    /** In the action menu: 待机, the last item. */
    static void standBy() {
        press(UP);
        press(SELECT);
    }

    static void waitFor(Condition condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out, gameState " + GameConfig.gameState);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
