/*
 * Checks the start of stage 0, cursor movement and scrolling, key repeat, and pausing against one
 * MIDlet that is started once. The tests run in name order, and each one continues from the cursor
 * position and game state that the previous test left. assertCursorOnScreen turns the cursor cell
 * into pixels, and bottomLineShown paints a frame off screen and samples one pixel to tell whether
 * the unit strip is drawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageTest {

    @BeforeClass
    public static void startOnce() {
        Game.start();
    }

    @Test
    public void a_newGameShowsStageTextThenTheMapWithBothSides() {
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameConfig.gameState == 8);
        BattleCanvas battle = Game.battle();
        assertEquals(0, GameConfig.stageNumber);
        assertTrue(battle.levelLoader.resourceText.startsWith("第一关"));
        // Digit '5' reaches the game as code 53 unchanged, and it leaves the stage text just as
        // SELECT does.
        Game.press('5');
        assertEquals(14, GameConfig.gameState);
        assertEquals(1, battle.unitAlive[0]);
        assertEquals(1, battle.unitAlive[1]);
        // the placement's units stand on their cells, flagged with side and slot
        int[][] cells = {{11, 2}, {12, 5}, {12, 8}, {7, 2}, {2, 6}, {1, 9}};
        for (int i = 0; i < cells.length; i++) {
            int side = i / 3;
            int[] unit = battle.units[side].rows[i % 3];
            assertEquals(cells[i][0], unit[1]);
            assertEquals(cells[i][1], unit[2]);
            // Each cell is 16 pixels, so row 11 sits at y = 176.
            assertEquals(cells[i][0] * 16, unit[3]);
            assertEquals(side, battle.map.getCellSide(cells[i][0], cells[i][1]));
            assertEquals(i % 3, battle.map.getCellSlot(cells[i][0], cells[i][1]));
            // Status 2 is the ready state that standAllBy looks for.
            assertEquals(2, unit[16]);
        }
        // An empty cell carries slot 63, the value that place and remove write into a cell they
        // vacate.
        assertEquals(63, battle.map.getCellSlot(0, 0));
        // level 1 infantry: 300 HP plus 30 a level
        assertEquals(330, battle.units[0].rows[0][8]);
        // The cursor starts on the player's first unit.
        assertEquals(11, battle.map.cursorRow);
        assertEquals(2, battle.map.cursorCol);
    }

    @Test
    public void b_cursorMovesScrollsStopsAtEdgesAndTheBottomLineFollows() {
        TileMap map = Game.battle().map;
        assertTrue("a unit is under the cursor", bottomLineShown());
        Game.cursorTo(11, 0);
        Game.press(Game.LEFT);
        assertEquals("stops at the left edge", 0, map.cursorCol);
        assertFalse("open ground under the cursor", bottomLineShown());
        Game.cursorTo(13, 0);
        Game.press(Game.DOWN);
        assertEquals("stops at the bottom edge", 13, map.cursorRow);
        assertCursorOnScreen(map);
        // Walking up one row at a time forces the map to scroll back until scrollRow reaches 0,
        // with every row still drawn inside the screen.
        for (int row = 12; row >= 0; row--) {
            Game.cursorTo(row, 0);
            assertCursorOnScreen(map);
        }
        assertEquals(0, map.scrollRow);
        Game.press(Game.UP);
        assertEquals("stops at the top edge", 0, map.cursorRow);
        for (int col = 1; col < 12; col++) {
            Game.cursorTo(0, col);
            assertCursorOnScreen(map);
        }
        // With the cursor in column 11 of 12, the scroll stops at column 4.
        assertEquals("the map scrolled to its right edge", 12 - 8, map.scrollCol);
        Game.press(Game.RIGHT);
        assertEquals("stops at the right edge", 11, map.cursorCol);
        // (1, 9) is side 1, slot 2 in the placement table.
        Game.cursorTo(1, 9);
        assertTrue("the enemy artillery is under the cursor", bottomLineShown());
    }

    @Test
    public void c_aHeldKeyRepeatsTheMoveUntilItIsReleased() throws InterruptedException {
        final TileMap map = Game.battle().map;
        Game.cursorTo(0, 0);
        // Only a press is sent, with no release, so the key stays held; moving from row 0 to at
        // least row 3 needs repeats.
        MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess().keyPressed(Game.DOWN);
        Game.waitFor(() -> map.cursorRow >= 3);
        MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess().keyReleased(Game.DOWN);
        // settle makes sure the release has run before the row is read, so that any later move
        // counts as a repeat that did not stop.
        Game.settle();
        int row = map.cursorRow;
        // Half a second is enough time for any repeat to show.
        Thread.sleep(500);
        assertEquals("released, the cursor stops", row, map.cursorRow);
        assertEquals(0, map.cursorCol);
    }

    @Test
    public void d_anotherScreenPausesTheBattleAndItGoesOnAfter() {
        final TileMap map = Game.battle().map;
        final GameCanvas canvas = GameMIDlet.instance.canvas;
        // (11, 2) holds the player's unit 0, and choosing it gives state 31.
        Game.cursorTo(11, 2);
        Game.press(Game.SELECT);
        assertEquals("a unit is chosen", 31, GameConfig.gameState);
        // as a call does: another screen on the display, then the game again
        Display.getDisplay(GameMIDlet.instance).setCurrent(new Form("call"));
        Game.waitFor(() -> canvas.paused);
        // resumeCanvas puts the game back on the display, and the chosen unit must still be
        // chosen.
        GameMIDlet.instance.resumeCanvas();
        Game.waitFor(() -> !canvas.paused);
        assertEquals(31, GameConfig.gameState);
        Game.press(Game.UP);
        // One step up stays within the unit's reach, so SELECT sends the walk and the action menu
        // (state 10) follows.
        Game.waitFor(() -> map.cursorRow == 10);
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameConfig.gameState == 10);
        assertEquals("the chosen unit walked", 10, Game.battle().units[0].rows[0][1]);
    }

    private static void assertCursorOnScreen(TileMap map) {
        // The cell's top left corner in pixels: 16 pixels a cell, counted from the scroll
        // position, with rows shifted down by the map's vertical offset. The whole 16-pixel cell
        // must fit on the screen.
        int y = (map.cursorRow - map.scrollRow) * 16 + TileMap.mapOffsetY;
        int x = (map.cursorCol - map.scrollCol) * 16;
        assertTrue("row " + map.cursorRow + " drawn at " + y, y >= 0 && y + 16 <= GameConfig.screenHeight);
        assertTrue("column " + map.cursorCol + " drawn at " + x, x >= 0 && x + 16 <= GameConfig.screenWidth);
    }

    /** Paints a frame off screen: the bottom line is a black strip over the map. */
    private static boolean bottomLineShown() {
        Image image = Image.createImage(GameConfig.screenWidth, GameConfig.screenHeight);
        Game.battle().drawFrame(image.getGraphics());
        int[] pixel = new int[1];
        // Reads the pixel two in from the bottom right corner and masks off alpha, so only pure
        // black counts as the strip.
        image.getRGB(pixel, 0, 1, GameConfig.screenWidth - 2, GameConfig.screenHeight - 2, 1, 1);
        return (pixel[0] & 0xFFFFFF) == 0;
    }
}
