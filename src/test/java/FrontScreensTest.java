/*
 * Launches the MIDlet once and checks the front screens: the intro and logos, the five-item title
 * menu, the help and about pages, loading without a save, and exit. Every test starts and ends on
 * the title menu (state 3), and f_ ends the MIDlet, so the name order matters.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontScreensTest {

    static int introState;
    static Image[] logos;

    @BeforeClass
    public static void startOnce() {
        Game.launch();
        // These are read right after launch, before the wait lets the intro move on.
        introState = GameConfig.gameState;
        logos = GameMIDlet.instance.canvas.logoImages;
        Game.waitFor(() -> GameConfig.gameState == 3);
    }

    @Test
    public void a_startShowsTheLogosThenTheTitleAfterTheIntro() {
        assertEquals(0, introState);
        assertNotNull(logos[0]);
        assertNotNull(logos[1]);
        assertNotNull(logos[2]);
        // the intro ran its 64 frames, from 128 down to 64
        assertEquals(64, GameMIDlet.instance.canvas.introTimer);
        Game.waitFor(() -> GameMIDlet.instance.canvas.titleImage != null);
    }

    @Test
    public void b_menuStepsThroughFiveItemsAndWraps() {
        GameCanvas canvas = GameMIDlet.instance.canvas;
        assertEquals(0, canvas.menuSelection);
        Game.press(Game.LEFT);
        // LEFT from item 0 wraps to the last of five items.
        assertEquals(4, canvas.menuSelection);
        Game.press(Game.RIGHT);
        assertEquals(0, canvas.menuSelection);
        Game.press('6');
        Game.press('6');
        // '6' steps right like RIGHT does, so two presses reach item 2.
        assertEquals(2, canvas.menuSelection);
        Game.press('4');
        Game.press('4');
        assertEquals(0, canvas.menuSelection);
    }

    @Test
    public void c_helpScrollsAndTheRightSoftKeyReturns() {
        openPage(2, 5);
        final GameCanvas canvas = GameMIDlet.instance.canvas;
        // the line count comes from the page's paint; past eight lines the arrows show
        Game.waitFor(() -> canvas.lineCount > 8);
        Game.press(Game.DOWN);
        Game.press('8');
        assertEquals(2, canvas.topLine);
        // Lines are 17 pixels apart, as in drawList, so two lines down moves drawY from 20 by 34.
        assertEquals(20 - 34, canvas.drawY);
        Game.press(Game.UP);
        assertEquals(1, canvas.topLine);
        Game.press('2');
        Game.press('2');
        assertEquals(0, canvas.topLine);
        assertEquals(20, canvas.drawY);
        for (int i = 0; i < canvas.lineCount; i++) {
            Game.press(Game.DOWN);
        }
        assertEquals("scrolling stops at the last seven lines", canvas.lineCount - 7, canvas.topLine);
        Game.press(Game.SOFT2);
        assertEquals(3, GameConfig.gameState);
        // Leaving the page clears its text.
        assertNull(canvas.pageText);
    }

    @Test
    public void d_aboutShowsItsTextTheSameWay() {
        openPage(3, 6);
        // The about text must contain the word 版本 (version).
        assertTrue(GameMIDlet.instance.canvas.pageText.indexOf("版本") >= 0);
        Game.press(Game.SOFT2);
        assertEquals(3, GameConfig.gameState);
    }

    @Test
    public void e_loadWithoutSaveSaysSoAndAnyKeyReturns() {
        selectItem(1);
        Game.press(Game.SELECT);
        // With no saved stage, loadStage shows the no-save screen (state 47).
        assertEquals(47, GameConfig.gameState);
        Game.press('1');
        assertEquals(3, GameConfig.gameState);
        assertEquals("a store with no stage in it, as after a save that found the storage full", 2,
                new RecordStore2().open("jjK506"));
        // The store now exists but still holds no stage, so loading fails the same way. waitFor is
        // needed because the load runs in a later frame's update.
        Game.press(Game.SELECT);
        Game.waitFor(() -> GameConfig.gameState == 47);
        Game.press('1');
        assertEquals(3, GameConfig.gameState);
    }

    @Test
    public void f_exitEndsTheMidlet() {
        selectItem(4);
        // the ended MIDlet's display takes no more events, so the keys are not waited for
        Game.send(Game.SELECT);
        Game.waitFor(() -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    }

    private static void selectItem(int item) {
        assertEquals(3, GameConfig.gameState);
        // RIGHT wraps at the end of the menu, so the loop always reaches the item.
        while (GameMIDlet.instance.canvas.menuSelection != item) {
            Game.press(Game.RIGHT);
        }
    }

    /**
     * Opens a menu item and checks that it leads to the expected state.
     */
    private static void openPage(int item, int state) {
        selectItem(item);
        Game.press(Game.SELECT);
        assertEquals(state, GameConfig.gameState);
    }
}
