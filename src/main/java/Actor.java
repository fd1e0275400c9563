/*
 * Keeps up to ten units as rows of a 10×47 int table and draws them each frame from
 * BattleCanvas.unitImages, offset by TileMap.mapOffsetY. A caller fills a free row with addRow;
 * start then copies a path for one row and sets moving. Each paint draws every row and, while
 * moving, shifts that row stepSize pixels along the path until updateTurn clears its state.
 * drawPopup and drawEffect draw rising overlays from the DataTable images and return true once
 * their 15 frames are done; they share fadeStep, so only one should run at a time.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor {
    public static byte shakeStarted = 0;
    public DataTable unitTypes;
    public BattleCanvas battle;
    /**
     * Pixels a moving row shifts per frame. A path cell takes 16 / stepSize frames: 8 gives 2
     * frames of 8 pixels, while 5 would give 3 frames covering only 15 pixels.
     */
    public static byte stepSize = 8;
    public static byte frameDelay = 10;
    public byte step = 0;
    public byte direction = 0;
    public byte frameCounter = 0;
    /**
     * Blink counter shared by every blinking row, so two blinking rows advance it twice per frame.
     */
    public byte animTick = 0;
    public byte fadeStep = 0;
    public byte currentRow = -1;
    /**
     * Index into path of the cell being moved toward; start sets it to 1 so a previous cell always
     * exists.
     */
    public byte pathIndex;
    public boolean moving = false;
    /**
     * Each row is one unit. Column 0 is the image set, and -1 marks a free row. Columns 1 and 2
     * take the final path cell. Column 3 is the vertical and column 4 the horizontal pixel
     * position. Column 16 is the state: 0 idle, 1 moving, 2 after resetAll, 3 last image. Columns
     * 18 and 20 are the animation flags.
     */
    public int[][] rows = new int[10][47];
    public int[][] slots;
    public int[][] path;
    private char[] digits = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};

    /**
     * Runs the no-argument constructor for the counters and slots, then keeps the tables drawing
     * needs: paint reads cv and the popups read res.
     */
    public Actor(DataTable res, StatCalculator calc, TextTable txt, BattleCanvas cv) {
        this();
        rows = new int[10][47];
        for (int i = 0; i < rows.length; i++) {
            rows[i][0] = -1;
        }
        unitTypes = res;
        battle = cv;
    }

    public Actor() {
        step = 0;
        direction = 0;
        frameCounter = 0;
        animTick = 0;
        moving = false;
        rows = new int[10][47];
        for (int i = 0; i < rows.length; i++) {
            rows[i][0] = -1;
        }
        if (slots == null) {
            slots = new int[10][4];
            for (byte i = 0; i < slots.length; i++) {
                for (byte j = 0; j < slots[0].length; j++) {
                    slots[i][j] = -1;
                }
            }
        }
    }

    /**
     * Movement advances once per paint, so its speed follows the frame rate.
     */
    public final void paint(Graphics g, int dir) {
        drawRows(g, dir);
        if (moving) {
            updateTurn();
        }
    }

    /**
     * State 3 picks the last image of the set, with the count taken from set 0. A non-zero
     * column 20 or 18 animates the unit: 20 equal to 1 blinks, and any other case shakes 3 pixels
     * either way.
     */
    private void drawRows(Graphics g, int dir) {
        for (byte i = 0; i < rows.length; i++) {
            if (rows[i][0] != -1) {
                if (rows[i][20] != 0 || rows[i][18] != 0) {
                    if (rows[i][20] == 1) {
                        // Over one cycle animTick runs from 1 to 20. At 1–9 the unit is hidden and
                        // at 10–20 it is drawn; on reaching 20 the counter restarts at 0.
                        animTick++;
                        if (animTick >= frameDelay) {
                            g.drawImage(battle.unitImages[rows[i][0]][rows[i][16] == 3 ? battle.unitImages[0].length - 1 : dir], rows[i][4], rows[i][3] + TileMap.mapOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                        if (animTick >= frameDelay * 2) {
                            animTick = 0;
                        }
                    } else {
                        // frameCounter is shared as well; its parity picks the side, so the unit
                        // jumps 6 pixels between frames.
                        frameCounter++;
                        if (frameCounter % 2 == 0) {
                            g.drawImage(battle.unitImages[rows[i][0]][rows[i][16] == 3 ? battle.unitImages[0].length - 1 : dir], rows[i][4] + 3, rows[i][3] + TileMap.mapOffsetY, Graphics.TOP | Graphics.LEFT);
                        } else {
                            g.drawImage(battle.unitImages[rows[i][0]][rows[i][16] == 3 ? battle.unitImages[0].length - 1 : dir], rows[i][4] - 3, rows[i][3] + TileMap.mapOffsetY, Graphics.TOP | Graphics.LEFT);
                        }
                    }
                } else {
                    g.drawImage(battle.unitImages[rows[i][0]][rows[i][16] == 3 ? battle.unitImages[0].length - 1 : dir], rows[i][4], rows[i][3] + TileMap.mapOffsetY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    /**
     * Draws one row with no blink or shake; state 3 uses image 4 of the row's own set.
     */
    public final void drawRow(Graphics g, int dir, int index) {
        if (rows[index][0] != -1) {
            if (rows[index][16] == 3) {
                g.drawImage(battle.unitImages[rows[index][0]][4], rows[index][4], rows[index][3] + TileMap.mapOffsetY, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(battle.unitImages[rows[index][0]][dir], rows[index][4], rows[index][3] + TileMap.mapOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * A negative path[0][0] is the end marker set by advancePath, so the row goes idle and moving
     * stops on the frame after the last step.
     */
    private void updateTurn() {
        if (rows[currentRow][16] != 0) {
            if (path[0][0] < 0) {
                rows[currentRow][16] = 0;
                moving = false;
                return;
            }
            advancePath();
            rows[currentRow][16] = 1;
        }
    }

    private void advancePath() {
        if (path.length > 1) {
            // The direction comes from the difference between the target cell and the cell before
            // it; a diagonal or zero difference matches no branch and keeps the last direction.
            byte dy = (byte) (path[pathIndex][1] - path[pathIndex - 1][1]);
            byte dx = (byte) (path[pathIndex][0] - path[pathIndex - 1][0]);
            if (dy == 0 && dx < 0) direction = 1;
            else if (dy == 0 && dx > 0) direction = 2;
            else if (dy < 0 && dx == 0) direction = 3;
            else if (dy > 0 && dx == 0) direction = 4;
            // A change in path column 0 moves row column 3, and a change in path column 1 moves
            // row column 4.
            switch (direction) {
                case 1:
                    rows[currentRow][3] -= stepSize;
                    break;
                case 2:
                    rows[currentRow][3] += stepSize;
                    break;
                case 3:
                    rows[currentRow][4] -= stepSize;
                    break;
                case 4:
                    rows[currentRow][4] += stepSize;
                    break;
            }
            // With stepSize 8 the limit is 1: step goes 0, 1, then resets, so each cell takes two
            // frames.
            if (step < 16 / stepSize - 1) {
                step++;
            } else {
                step = 0;
                // With a 3-cell path, frames 1–2 reach cell 1 and pathIndex becomes 2; frames 3–4
                // reach cell 2, the last one, so the end branch runs.
                if (pathIndex > 0 && pathIndex < path.length - 1) {
                    pathIndex++;
                } else {
                    path[0][0] = -1;
                    rows[currentRow][1] = path[path.length - 1][0];
                    rows[currentRow][2] = path[path.length - 1][1];
                }
            }
        } else {
            // A one-cell path has nowhere to go, so it is marked finished at once.
            path[0][0] = -1;
        }
    }

    /**
     * Draws a popup above the row for 15 calls, one pixel higher each time, and returns false; the
     * 16th call resets fadeStep and returns true. A value of 0 draws only images[2], with no
     * digits.
     */
    public final boolean drawPopup(Graphics g, int row, int value, boolean positive) {
        if (fadeStep < 15) {
            if (positive) {
                // positive flips the sign, so a positive 5 prints as -5; drawDigits skips the '-'
                // but still uses its 6-pixel slot, so the 5 lands at baseX + 6.
                value *= -1;
            }
            if (value != 0) {
                g.drawImage(unitTypes.images[1], rows[row][4] - 10, rows[row][3] - fadeStep, Graphics.TOP | Graphics.LEFT);
                if (positive) {
                    g.drawImage(unitTypes.images[4], rows[row][4] + 15, rows[row][3] - fadeStep, Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawImage(unitTypes.images[3], rows[row][4] + 10, rows[row][3] - fadeStep, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                g.drawImage(unitTypes.images[2], rows[row][4] - 7, rows[row][3] - fadeStep, Graphics.TOP | Graphics.LEFT);
            }
            if (value != 0) {
                drawDigits(g, unitTypes.images[0], String.valueOf(value), rows[row][4] + 16, rows[row][3] - fadeStep);
            }
            fadeStep++;
            return false;
        }
        fadeStep = 0;
        return true;
    }

    /**
     * Has the same 15-frame rise and return as drawPopup, drawing images[5] and images[3] with no
     * number.
     */
    public final boolean drawEffect(Graphics g, int row) {
        if (fadeStep < 15) {
            g.drawImage(unitTypes.images[5], rows[row][4] - 5, rows[row][3] - fadeStep, Graphics.TOP | Graphics.LEFT);
            g.drawImage(unitTypes.images[3], rows[row][4] + 20, rows[row][3] - fadeStep, Graphics.TOP | Graphics.LEFT);
            fadeStep++;
            return false;
        }
        fadeStep = 0;
        return true;
    }

    /**
     * Sets the row's state to 1 and copies the path, so the end marker later written into
     * path[0][0] leaves the caller's array untouched. pathData needs at least one cell.
     */
    public final void start(byte turnRowIndex, int[][] pathData) {
        currentRow = turnRowIndex;
        rows[currentRow][16] = 1;
        path = new int[pathData.length][pathData[0].length];
        for (byte i = 0; i < pathData.length; i++) {
            for (byte j = 0; j < pathData[i].length; j++) {
                path[i][j] = pathData[i][j];
            }
        }
        step = 0;
        pathIndex = 1;
        moving = true;
    }

    /**
     * Sets state 2 on all ten rows, free ones included.
     */
    public final void resetAll() {
        for (byte i = 0; i < rows.length; i++) {
            rows[i][16] = 2;
        }
    }

    public final void clearRow(int row) {
        rows[row][0] = -1;
    }

    /**
     * Returns the index of the first row whose column 0 is -1, or -1 when all ten are in use. A
     * data array longer than 47 throws, and a data[0] of -1 leaves the row still looking free.
     */
    public final int addRow(int[] data) {
        for (byte i = 0; i < rows.length; i++) {
            if (rows[i][0] == -1) {
                System.arraycopy(data, 0, rows[i], 0, data.length);
                return i;
            }
        }
        return -1;
    }

    /**
     * digitImage is a strip of 6×8 glyphs in the order of digits. For each character the clip is
     * set to one 6-pixel cell and the strip is shifted left by j×6, so only glyph j shows. For
     * "12", the 2 is drawn with the strip at baseX + 6 - 12.
     */
    private void drawDigits(Graphics g, Image digitImage, String numStr, int baseX, int y) {
        for (int i = 0; i < numStr.length(); i++) {
            for (int j = 0; j < digits.length; j++) {
                if (numStr.charAt(i) == digits[j]) {
                    g.setClip(baseX + i * 6, y, 6, 8);
                    g.drawImage(digitImage, baseX + i * 6 - j * 6, y, Graphics.TOP | Graphics.LEFT);
                    break;
                }
            }
        }
    }

    /**
     * Builds eight strings for each entry that unitTypes.byteTable lists for the row's image set.
     * In order they are: the name, the average of shortTable columns 2 and 3, columns 4, 5, 7 and
     * 8, a constant "1", and the entry id.
     */
    public final String[][] buildLabels(TextTable txt, int row) {
        String[][] labels = new String[unitTypes.byteTable[rows[row][0]].length][];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new String[8];
            labels[i][0] = txt.names[unitTypes.byteTable[rows[row][0]][i]];
            // Integer division comes before abs, so 10 and 15 give 12, and -10 and -15 give 12 as
            // well.
            labels[i][1] = String.valueOf(Math.abs((txt.shortTable[unitTypes.byteTable[rows[row][0]][i]][2]
                    + txt.shortTable[unitTypes.byteTable[rows[row][0]][i]][3]) / 2));
            labels[i][2] = String.valueOf(txt.shortTable[unitTypes.byteTable[rows[row][0]][i]][4]);
            labels[i][3] = String.valueOf(txt.shortTable[unitTypes.byteTable[rows[row][0]][i]][5]);
            labels[i][5] = String.valueOf(txt.shortTable[unitTypes.byteTable[rows[row][0]][i]][8]);
            // A -1 in column 7 shows as 0.
            labels[i][4] = String.valueOf(txt.shortTable[unitTypes.byteTable[rows[row][0]][i]][7] != -1
                    ? txt.shortTable[unitTypes.byteTable[rows[row][0]][i]][7] : 0);
            labels[i][6] = "1";
            labels[i][7] = String.valueOf(unitTypes.byteTable[rows[row][0]][i]);
        }
        return labels;
    }
}
