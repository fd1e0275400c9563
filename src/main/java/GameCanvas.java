/*
 * Runs the title, help and about screens and hands every other game state to a BattleCanvas
 * renderer, switching on the shared GameConfig.gameState. The constructor starts a thread whose
 * run loop ticks the intro or calls renderer.update, then requests a repaint, once per frameDelay
 * milliseconds. paint draws whatever the current state is. keyPressee changes menuSelection,
 * topLine, drawY and gameState, which the next paint reads, while paint writes lineCount back for
 * the scroll keys. hideNotify and showNotify park and restore the state through
 * GameConfig.lastState.
 */
import com.alcatelonetouchx.CanvasPlus;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends CanvasPlus implements Runnable {
    public Thread thread;
    /**
     * Set while hidden; the run loop then skips state updates but keeps repainting.
     */
    public boolean paused;
    public ResourceLoader loader;
    public BattleCanvas renderer;
    public Font font;
    public Image titleImage;
    public Image bottomImage;
    public Image overlayImage;
    /**
     * Index into menuItems, kept in 0 to 4 by wrapping in keyPressee.
     */
    public int menuSelection;
    public String[] imageNames;
    /**
     * Entries 2 and 3 also serve as the headings of the help and about pages.
     */
    public String[] menuItems = {
        "新的游戏", "读取游戏", "游戏帮助", "关于游戏", "退出游戏"
    };
    public Image[] logoImages;
    /**
     * Text shown in states 5 and 6; cleared when the page is left.
     */
    public String pageText;
    /**
     * Top y of the page text: 20 when unscrolled, 17 pixels less per line scrolled.
     */
    public int drawY;
    /**
     * Line count of the page text as returned by the last drawList call; 8 until the first page is
     * painted.
     */
    public int lineCount = 8;
    /**
     * Index of the first visible page line, reset to 0 when a page is left.
     */
    public int topLine;
    /**
     * Counts down once per run-loop pass in state 0; the intro ends when it reaches 64, so it
     * lasts 64 passes, at least 1920 ms at the 30 ms frame delay.
     */
    public short introTimer = 128;

    /**
     * The renderer must exist before imageNames is read from its levelLoader, and the thread
     * starts last so the run loop only sees a fully built canvas.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        GameConfig.frameDelay = 30;
        GameConfig.cursor = 127;
        // State 0 is the logo intro, which run and paint handle.
        GameConfig.gameState = 0;
        loader = new ResourceLoader();
        renderer = new BattleCanvas(this);
        imageNames = renderer.levelLoader.loadNames();
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        loadImages();
        thread = new Thread(this);
        thread.start();
    }

    public final void keyPressee(int keyCode) {
        // States without a case here, such as the in-game ones, go to renderer.handleKey.
        switch(GameConfig.gameState) {
            case 3:
                switch (keyCode) {
                // These three codes confirm the highlighted menu item.
                case -22:
                case KEY_NUM5:
                case -20:
                    switch (menuSelection) {
                    case 0: // 新的游戏
                        // New and loaded games both enter state 9; subState 1 or 2 is what tells
                        // them apart.
                        GameConfig.stageNumber = 0;
                        GameConfig.gameState = 9;
                        GameConfig.subState = 1;
                        GameConfig.cursor = 16;
                        return;
                    case 1: // 读取游戏
                        // A result of 2 leads to state 47, which paints the no-save message; any
                        // other result closes the store again before moving on.
                        if (renderer.recordStore.openReadOnly("jjK506") == 2) {
                            GameConfig.gameState = 47;
                        } else {
                            renderer.recordStore.close();
                            GameConfig.gameState = 9;
                            GameConfig.subState = 2;
                        }
                        return;
                    case 2: // 游戏帮助
                        // drawY 20 puts the first line at the top; topLine is already 0 because
                        // leaving a page resets it.
                        pageText = ResourceLoader.instance.loadString("/50000000.bin");
                        drawY = 20;
                        GameConfig.gameState = 5;
                        return;
                    case 3: // 关于游戏
                        pageText = ResourceLoader.instance.loadString("/50000001.bin");
                        drawY = 20;
                        GameConfig.gameState = 6;
                        return;
                    case 4: // 退出游戏
                        GameMIDlet.instance.notifyDestroyed();
                        return;
                    }
                    return;
                // Next item, wrapping from 4 to 0; the case below moves back, wrapping from 0 to
                // 4.
                case -5:
                case KEY_NUM6:
                    ++menuSelection;
                    if (menuSelection > 4) {
                        menuSelection = 0;
                        return;
                    }
                    return;
                case -2:
                case KEY_NUM4:
                    --menuSelection;
                    if (menuSelection < 0) {
                        menuSelection = 4;
                        return;
                    }
                    return;
                }
                return;

            case 47:
                // Any key dismisses the no-save message and returns to the menu.
                GameConfig.gameState = 3;
                return;

            case 5:
            case 6:
                // Up and down move one line; other keys reach the exit check below.
                switch (keyCode) {
                case KEY_NUM2:
                case -1:
                    if (topLine > 0) {
                        // Each line scrolls the text up 17 pixels; for example, topLine 2 gives
                        // drawY 20 - 34 = -14.
                        drawY = 20 + -17 * --topLine;
                    }
                    break;
                case -6:
                case KEY_NUM8:
                    // lineCount is whatever drawList returned on the last paint, so scrolling
                    // stops once the final seven lines are visible.
                    if (topLine + 7 < lineCount) {
                        drawY = 20 + -17 * ++topLine;
                    }
                    break;
                }
                // -22 is not a scroll key, so it only leaves the page; resetting topLine and
                // pageText makes the next page open at its top.
                if (keyCode == -22) {
                    topLine = 0;
                    pageText = null;
                    GameConfig.gameState = 3;
                    return;
                }
                break;

            case 7:
                // In state 7 the confirm keys do nothing and only -21 returns to the menu.
                switch (keyCode) {
                case -22:
                case KEY_NUM5:
                case -20:
                    return;
                case -21:
                    GameConfig.gameState = 3;
                    break;
                }
                return;

            default:
                renderer.handleKey(keyCode);
                break;
        }
    }

    @Override
    public final void keyReleasee(int keyCode) {
        // Every key release, in any state, calls renderer.resetBattle.
        renderer.resetBattle();
    }

    public final void paint(Graphics g) {
    	// When this check returns true, nothing is drawn this frame.
    	if (BattleCanvas.checkSeedA1())return;
        // The small system font is set before any state draws text.
        g.setFont(font);
        switch (GameConfig.gameState) {
        case 0:
            drawIntro(g);
            return;
        case 3:
            drawTitleScreen(g);
            // Drawn after the menu so the bottom image sits over it.
            drawBackground(g, false);
            return;
        case 7:
            g.setColor(0x000000);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            return;
        case 47:
            g.setColor(0xFFFFFF);
            // This case breaks rather than returns, so the renderer frame is also drawn after
            // the message.
            g.drawString("没有存档", GameConfig.screenWidth / 2,
                         GameConfig.screenHeight / 2 - 5, Graphics.HCENTER | Graphics.TOP);
            break;
        case 5:
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0xFF0000);
            g.drawString(menuItems[2], GameConfig.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);

            // Arrows appear only when the text is longer than eight lines: the down arrow while
            // lines remain below, and the up arrow, over a cleared 20-pixel top strip, once
            // scrolled.
            if (lineCount > 8) {
                if (topLine + 8 < lineCount) {
                    BattleCanvas.drawIcon(g, 60, GameConfig.screenHeight - 10, 9, 2);
                }
                if (topLine > 0) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, GameConfig.screenWidth, 20);
                    g.setColor(0xFFFFFF);
                    BattleCanvas.drawIcon(g, 60, 10, 9, 1);
                }
            }

            // The background is drawn before the clip so it is not cut; the text is then clipped
            // to the band from y 15 to 135.
            drawBackground(g, false);
            g.setClip(0, 15, GameConfig.screenWidth, 120);
            // Storing the returned count here is what lets keyPressee know when to stop scrolling
            // down.
            lineCount = renderer.drawList(g, 10, drawY, pageText, Graphics.TOP | Graphics.LEFT);
            return;
        }
        case 6:
        {
            g.setColor(0x000000);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(0xFF0000);
            g.drawString(menuItems[3], GameConfig.screenWidth / 2, 1, Graphics.HCENTER | Graphics.TOP);
            g.setColor(0xFFFFFF);
            // Same layout as the help page, except the background is drawn before the arrows and
            // the text is centred rather than left-aligned at x 10.
            drawBackground(g, false);

            if (lineCount > 8) {
                if (topLine + 8 < lineCount) {
                    BattleCanvas.drawIcon(g, 60, GameConfig.screenHeight - 10, 9, 2);
                }
                if (topLine > 0) {
                    g.setColor(0x000000);
                    g.fillRect(0, 0, GameConfig.screenWidth, 20);
                    g.setColor(0xFFFFFF);
                    BattleCanvas.drawIcon(g, 60, 10, 9, 1);
                }
            }
            g.setClip(0, 15, GameConfig.screenWidth, 120);
            lineCount = renderer.drawList(g, GameConfig.screenWidth / 2, drawY, pageText, Graphics.HCENTER | Graphics.TOP);
            return;
        }
        }
        // Reached by state 47 and by every state with no case above, such as the in-game ones.
        renderer.drawFrame(g);
    }

    /**
     * The title image is loaded on the first call; if loading fails it stays null and is tried
     * again on the next paint.
     */
    private void drawTitleScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (titleImage == null) {
            try {
                titleImage = ResourceLoader.instance.loadImage("/" + imageNames[1] + ".bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        g.drawImage(titleImage, GameConfig.screenWidth / 2, 30, Graphics.HCENTER | Graphics.TOP);
        // Shows only the selected item's name, between two icons 40 pixels to either side.
        drawOutlinedText(g, menuItems[menuSelection], GameConfig.screenWidth / 2,
                         GameConfig.screenHeight - 50, 0xFF, 0xFFFFFF);
        g.setColor(0xFFFFFF);
        BattleCanvas.drawIcon(g, GameConfig.screenWidth / 2 - 40, GameConfig.screenHeight - 45, 9, 3);
        BattleCanvas.drawIcon(g, GameConfig.screenWidth / 2 + 40, GameConfig.screenHeight - 45, 9, 4);
        drawOutlinedText(g, "风雷电", GameConfig.screenWidth / 2,
                         GameConfig.screenHeight - 25, 0xAA, 0xFFFFFF);
    }

    /**
     * Lazy-loads the bottom image like the title image, retrying on later paints after a failure.
     */
    private void drawBackground(Graphics g, boolean withOverlay) {
        if (bottomImage == null) {
            try {
                bottomImage = ResourceLoader.instance.loadImage("/" + imageNames[2] + ".bin");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The image hugs the bottom-right corner.
        g.drawImage(bottomImage, GameConfig.screenWidth, GameConfig.screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
        if (withOverlay) {
            if (overlayImage == null) {
                try {
                    overlayImage = ResourceLoader.instance.loadImage("/90000002.bin");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            g.drawImage(overlayImage, 0, GameConfig.screenHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * The outline copy is drawn one pixel up and left first so the text colour covers it, leaving
     * an edge on the top-left.
     */
    public static void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int textColor) {
        g.setColor(outlineColor);
        g.drawString(text, x - 1, y - 1, Graphics.HCENTER | Graphics.TOP);
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.HCENTER | Graphics.TOP);
    }

    public final void run() {
        while (true) {
            if (!paused) {
                // States 3, 5, 6, 7 and 8 have no per-frame logic; they change only through key
                // presses.
                switch (GameConfig.gameState) {
                case 0:
                    if (updateIntro()) {
                        // Dropping the logos frees them once the intro is over.
                        logoImages = null;
                        GameConfig.gameState = 3;
                    }
                    break;
                case 3:
                case 5:
                case 6:
                case 7:
                case 8:
                    break;
                default:
                    renderer.update();
                    break;
                }
            }
            repaint();
            try {
                // An interrupted sleep is only logged, and the loop carries on.
                Thread.sleep(GameConfig.frameDelay);
            } catch (InterruptedException e) {
            	System.out.println("sleep time 错误");
                e.printStackTrace();
            }
        }
    }

    public final void showNotify() {
        paused = false;
        GameConfig.gameState = GameConfig.lastState;
    }

    public final void hideNotify() {
        paused = true;
        // Saving the state lets showNotify put the game back where it was.
        GameConfig.lastState = GameConfig.gameState;
    }

    private void drawIntro(Graphics g) {
        // The run loop may release the logos while this paint is under way.
        Image[] logos = logoImages;
        if (logos == null) {
            return;
        }
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        g.drawImage(logos[0], GameConfig.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(logos[1], 0, 75, Graphics.TOP | Graphics.LEFT);
        // logos[2] blinks: it shows when the timer's last digit is 6 to 9, so 126 draws it and 125
        // does not.
        if (introTimer % 10 > 5) {
            g.drawImage(logos[2], 64, 75, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void loadImages() {
        // All four images load in one try block, so a failure leaves that image and those after it
        // null.
        logoImages = new Image[3];
        try {
            logoImages[0] = Image.createImage("/dream.png");
            logoImages[1] = Image.createImage("/bbx.png");
            logoImages[2] = Image.createImage("/ku.png");
            overlayImage = ResourceLoader.instance.loadImage("/90000002.bin");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private boolean updateIntro() {
        --introTimer;
        // Starting from 128, the 64th call brings the timer to 64 and ends the intro.
        if (introTimer <= 64) {
            return true;
        }
        return false;
    }
}
