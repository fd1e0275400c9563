/*
 * Keeps a grid of 1-based tile indices and draws the part that fits the view, starting at
 * scrollRow and scrollCol and shifted by the static mapOffsetY. The cursor moves in two stages:
 * moveByKey changes cursorRow or cursorCol, works out the target pixel position, scrolls through
 * applyMove and sets moving. A later applyPendingMove copies that position into cursorX or cursorY
 * and clears moving, so the next key is accepted. setCursor jumps straight to a cell instead. The
 * class also packs a side and slot into each cell's flags, finds a path by climbing weights and
 * lists the cells of a Manhattan ring.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
    /**
     * Row-major copy of the tile indices, mapRows times mapCols entries; each value must be at
     * least 1.
     */
    private byte[] mapData;
    public int scrollRow = 0;
    public int scrollCol = 0;
    /**
     * 1 up, 2 down, 3 left, 4 right, as set by moveByKey; it keeps its last value after the move
     * completes.
     */
    private byte pendingMove;
    /**
     * Nonzero from an accepted key until applyPendingMove runs; moveByKey ignores keys meanwhile.
     */
    public byte moving;
    /**
     * Any nonzero value makes moveByKey ignore keys; nothing in this class sets it.
     */
    public byte locked;

    /**
     * Vertical shift of the whole map, set here only to 0 or -11 and also added by ActionPlayer to
     * frame positions; being static, it is shared by all TileMap objects.
     */
    public static byte mapOffsetY;

    public byte[][] relations;
    /**
     * Nothing in this class allocates walkable, weights or cellFlags, so they must be assigned
     * before findPath, setWeight or the cell methods use them.
     */
    public boolean[][] walkable;
    /**
     * Row-major like mapData, so it needs mapRows * mapCols entries.
     */
    public int[] weights;

    /**
     * Sized by initPathBuffer; its length caps how many cells findPath can return.
     */
    private int[][] pathBuffer;
    public short[][] tileCodes;
    private Image[] tileImages;

    public int mapRows;
    public int mapCols;

    /**
     * Taken from the first tile image, so every tile is placed on a grid of that size; static, so
     * shared by all maps.
     */
    public static int tileWidth;
    public static int tileHeight;
    private int visibleRows;
    private int visibleCols;

    private Image[] cursorImages;
    private int cursorX;
    private int cursorY;
    public int cursorCol;
    public int cursorRow;
    /**
     * Target pixel positions set by moveByKey and setCursor; cursorX and cursorY catch up with
     * them in applyPendingMove.
     */
    private int columnPixelX;
    private int rowPixelY;

    private byte[][] ringOffsets;
    public short[][] cellFlags;

    private int startY;
    private int startX;

    public TileMap() {
    }

    /**
     * tiles must hold at least one image. Example: a 176 by 208 view with 16 by 16 tiles gives
     * visibleRows 208 / 16 + 1 = 14 and visibleCols 176 / 16 = 11.
     */
    public TileMap(Image[] tiles, Image[] cursors, int viewWidth, int viewHeight,
                   int rows, int cols, byte[] mapData, short[][] tileCodes,
                   byte[][] relations, int colOffset) {
        this.scrollCol = colOffset;
        this.relations = relations;
        this.tileImages = tiles;
        tileWidth = tiles[0].getWidth();
        tileHeight = tiles[0].getHeight();
        this.visibleRows = viewHeight / tileHeight + 1;
        this.visibleCols = viewWidth / tileWidth;
        this.cursorImages = cursors;
        this.setMapData(rows, cols, mapData);
        this.tileCodes = tileCodes;
    }

    /**
     * Acts only in game states 14 and 31 while neither moving nor locked is set. Each accepted key
     * sets moving and pendingMove even when the cursor sits at the map edge and does not move, so
     * applyPendingMove must run before the next key.
     */
    public final void moveByKey(int keyCode) {
        switch (GameConfig.gameState) {
            case 14:
            case 31:
                if (this.moving != 0) {
                    return;
                }
                if (this.locked != 0) {
                    return;
                }
                switch (keyCode) {
                    case -6:
                    case Canvas.KEY_NUM8:
                        this.moving = 1;
                        if (this.cursorRow < this.mapRows - 1) {
                            this.cursorRow++;
                            // Example with mapRows 20, visibleRows 14 and tileHeight 16: rows 0 to
                            // 4 sit at row * tileHeight, rows 5 to 11 stay at 64 while the map
                            // scrolls, and from row 12 mapOffsetY is -11, giving (18 - 6) * 16 -
                            // 11 = 181 for row 18.
                            if (this.cursorRow < 5) {
                                mapOffsetY = 0;
                                this.rowPixelY = this.cursorRow * tileHeight;
                            } else if (this.cursorRow < this.mapRows - this.visibleRows / 2 - 1) {
                                this.rowPixelY = 64;
                                mapOffsetY = 0;
                            } else {
                                this.rowPixelY = (this.cursorRow - (this.mapRows - this.visibleRows)) * tileHeight - 11;
                                mapOffsetY = -11;
                            }
                        }
                        this.pendingMove = 2;
                        break;
                    case -5:
                    case Canvas.KEY_NUM6:
                        this.moving = 1;
                        if (this.cursorCol < this.mapCols - 1) {
                            this.cursorCol++;
                            // Columns split at 3 and use 48 where rows use 5 and 64; a map no
                            // wider than the view keeps cursorCol * tileWidth for every column.
                            if (this.cursorCol < 3 || this.visibleCols >= this.mapCols) {
                                this.columnPixelX = this.cursorCol * tileWidth;
                            } else if (this.cursorCol < this.mapCols - this.visibleCols / 2) {
                                this.columnPixelX = 48;
                            } else {
                                this.columnPixelX = (this.cursorCol - (this.mapCols - this.visibleCols)) * tileWidth;
                            }
                        }
                        this.pendingMove = 4;
                        break;
                    case -2:
                    case Canvas.KEY_NUM4:
                        this.moving = 1;
                        if (this.cursorCol > 0) {
                            this.cursorCol--;
                            if (this.cursorCol < 3 || this.visibleCols >= this.mapCols) {
                                this.columnPixelX = this.cursorCol * tileWidth;
                            } else if (this.cursorCol < this.mapCols - this.visibleCols / 2) {
                                this.columnPixelX = 48;
                            } else {
                                this.columnPixelX = (this.cursorCol - (this.mapCols - this.visibleCols)) * tileWidth;
                            }
                        }
                        this.pendingMove = 3;
                        break;
                    case -1:
                    case Canvas.KEY_NUM2:
                        this.moving = 1;
                        if (this.cursorRow > 0) {
                            this.cursorRow--;
                            if (this.cursorRow < 5) {
                                mapOffsetY = 0;
                                this.rowPixelY = this.cursorRow * tileHeight;
                            } else if (this.cursorRow < this.mapRows - this.visibleRows / 2 - 1) {
                                this.rowPixelY = 64;
                                mapOffsetY = 0;
                            } else {
                                this.rowPixelY = (this.cursorRow - (this.mapRows - this.visibleRows)) * tileHeight - 11;
                                mapOffsetY = -11;
                            }
                        }
                        this.pendingMove = 1;
                        break;
                    default:
                        return;
                }
                // Reached only for the four movement keys; any other key returned above without
                // touching state.
                this.applyMove();
                break;
        }
    }

    /**
     * States 14, 31, 32 and 49 finish the move; with pendingMove still 0, stepCursor returns false
     * and moving is left as it is.
     */
    public final void applyPendingMove() {
        switch (GameConfig.gameState) {
            case 14:
            case 31:
            case 32:
            case 49:
                this.stepCursor(this.pendingMove);
                break;
        }
    }

    /**
     * Builds only when BattleCanvas.checkSeedA0() returns false; otherwise pathBuffer keeps its
     * previous array, or stays null. The depth + 1 entries start at -1, which findPath treats as
     * empty.
     */
    public final void initPathBuffer(int depth) {
        if (!BattleCanvas.checkSeedA0()) {
            int maxSize = depth + 1;
            this.pathBuffer = new int[maxSize][2];
            for (int i = 0; i < maxSize; i++) {
                this.pathBuffer[i][0] = -1;
                this.pathBuffer[i][1] = -1;
            }
        }
    }

    // bits 6-7 of the cell value
    public final int getCellSide(int row, int col) {
        return (this.cellFlags[row][col] & 0xC0) >> 6;
    }

    // bits 0-5 of the cell value
    public final int getCellSlot(int row, int col) {
        return this.cellFlags[row][col] & 0x3F;
    }

    /**
     * Keeps the high byte and rewrites the low byte. side must be 0..3 and slot 0..63, or their
     * bits overlap. Example: side 2 and slot 5 over 0x0100 give 0x0185.
     */
    public final void setCellFlags(int row, int col, int side, int slot) {
        this.cellFlags[row][col] = (short) (this.cellFlags[row][col] & 0xFF00);
        this.cellFlags[row][col] = (short) (this.cellFlags[row][col] | side << 6);
        this.cellFlags[row][col] = (short) (this.cellFlags[row][col] | slot);
    }

    /**
     * Overwrites all 16 bits, high byte included, unlike setCellFlags.
     */
    public final void setCellValue(int row, int col, short value) {
        this.cellFlags[row][col] = value;
    }

    private void setMapData(int rows, int cols, byte[] data) {
        this.mapData = new byte[data.length];
        System.arraycopy(data, 0, this.mapData, 0, data.length);
        this.mapRows = rows;
        this.mapCols = cols;
    }

    public static int manhattanDistance(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    public final void setWeight(int row, int col, int weight) {
        this.weights[row * this.mapCols + col] = weight;
    }

    private int getWeight(int row, int col) {
        return this.weights[row * this.mapCols + col];
    }

    private int getTileIndex(int row, int col) {
        // mapData holds bytes, so stored values above 127 read back negative.
        return this.mapData[row * this.mapCols + col];
    }

    public final short getTileCode(int row, int col) {
        // mapData values are 1-based, so a stored 1 selects tileCodes[0]; only the first element
        // of that row is used.
        int code = this.getTileIndex(row, col) - 1;
        return this.tileCodes[code][0];
    }

    public final int getRelation(int side, int otherSide) {
        return this.relations[side][otherSide];
    }

    /**
     * Draws visibleRows by visibleCols tiles from (scrollRow, scrollCol), each at its screen cell
     * plus mapOffsetY, then sets the clip to the whole map's pixel size, so the caller's later
     * drawing is clipped to that area.
     */
    public final void drawMap(Graphics g) {
        for (int row = 0; row < this.visibleRows; row++) {
            int actualRow = row + this.scrollRow;
            for (int col = 0; col < this.visibleCols; col++) {
                int actualCol = col + this.scrollCol;
                int tileIndex = this.getTileIndex(actualRow, actualCol) - 1;
                // scrollRow + visibleRows must not exceed mapRows, nor scrollCol + visibleCols
                // exceed mapCols.
                g.drawImage(this.tileImages[tileIndex], col * tileWidth, row * tileHeight + mapOffsetY, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(0, 0, this.mapCols * tileWidth, this.mapRows * tileHeight);
    }

    // Steps from (startRow, startCol) to the walkable neighbour with the highest weight
    // until (destRow, destCol) is reached; the path is filled from the end of the buffer.
    public final int[][] findPath(int destRow, int destCol, int startRow, int startCol) {
        // Clearing to -1 first lets the final count skip unused entries; pathBuffer must already
        // be built by initPathBuffer.
        for (int i = 0; i < this.pathBuffer.length; i++) {
            this.pathBuffer[i][0] = -1;
            this.pathBuffer[i][1] = -1;
        }
        int[] rowSteps = new int[]{-1, 0, 1, 0};
        int[] colSteps = new int[]{0, -1, 0, 1};
        // maxWeight is not reset between steps, so each chosen cell must weigh more than every
        // earlier one and a weight of 0 is never chosen; weights must rise strictly towards the
        // destination.
        int maxWeight = 0;
        int pathIdx = this.pathBuffer.length - 1;
        int currentRow = startRow;
        int currentCol = startCol;
        // A start cell that is not walkable gives null.
        if (this.walkable[startRow][startCol]) {
            this.pathBuffer[pathIdx][0] = currentRow;
            this.pathBuffer[pathIdx--][1] = currentCol;
            // The loop ends when the chosen cell equals the destination; the path holds at most
            // pathBuffer.length cells, start included.
            while (destRow != startRow || destCol != startCol) {
                // Neighbours are tried up, left, down, right; on equal weights the first one tried
                // wins.
                for (int dir = 0; dir < 4; dir++) {
                    int neighborRow = currentRow + rowSteps[dir];
                    int neighborCol = currentCol + colSteps[dir];
                    if (neighborRow < 0 || neighborCol < 0 || neighborRow >= this.mapRows || neighborCol >= this.mapCols
                            || !this.walkable[neighborRow][neighborCol]) {
                        continue;
                    }
                    int weight = this.getWeight(neighborRow, neighborCol);
                    if (weight > maxWeight) {
                        maxWeight = weight;
                        this.pathBuffer[pathIdx][0] = neighborRow;
                        this.pathBuffer[pathIdx][1] = neighborCol;
                    }
                }
                startRow = this.pathBuffer[pathIdx][0];
                startCol = this.pathBuffer[pathIdx--][1];
                currentRow = startRow;
                currentCol = startCol;
            }
            // Example: with a five-entry buffer, start S, then A, then destination D fill indices
            // 4, 3 and 2, and the result is {D, A, S}, destination first.
            int count = 0;
            for (int i = 0; i < this.pathBuffer.length; i++) {
                if (this.pathBuffer[i][0] != -1) {
                    count++;
                }
            }
            int[][] path = new int[count][2];
            int pos = 0;
            for (int i = 0; i < this.pathBuffer.length; i++) {
                if (this.pathBuffer[i][0] != -1) {
                    path[pos][0] = this.pathBuffer[i][0];
                    path[pos++][1] = this.pathBuffer[i][1];
                }
            }
            return path;
        }
        return null;
    }

    // Cells whose Manhattan distance from the centre is above innerRadius and at most outerRadius.
    public final byte[][] buildRingOffsets(int centerX, int centerY, int outerRadius, int innerRadius) {
        // 2R(R + 1) cells lie within Manhattan distance R of a point, centre excluded, so count is
        // the difference for the two radii: R 2 and r 1 give 12 - 4 = 8.
        int count = outerRadius * (4 + (outerRadius - 1) * 2) - innerRadius * (4 + (innerRadius - 1) * 2);
        this.ringOffsets = new byte[count][2];
        int x = 0;
        int y = -outerRadius;
        // Walks rows from y = -R to R and, within each row, x from |y| - R to R - |y|; cells
        // inside the inner radius are written and then overwritten because j steps back. Example R
        // 1, r 0: (0, -1), (-1, 0), (1, 0), (0, 1).
        for (int j = 0; j < count; j++) {
            // Stored as bytes, so centre plus offset must stay within -128 to 127; [j][0] is x and
            // [j][1] is y.
            this.ringOffsets[j][0] = (byte) (centerX + x);
            this.ringOffsets[j][1] = (byte) (centerY + y);
            int absY = Math.abs(y);
            int absX = Math.abs(x);
            if (absY + absX <= innerRadius) {
                j--;
                if (absY + absX == outerRadius && x >= 0) {
                    y++;
                    x = Math.abs(y) - outerRadius;
                } else {
                    x++;
                }
            } else {
                if (absY + absX == outerRadius && x >= 0) {
                    y++;
                    x = Math.abs(y) - outerRadius;
                } else {
                    x++;
                }
            }
        }
        return this.ringOffsets;
    }

    /**
     * Places the cursor at once, with no pending move: the row and the column each fall into a
     * leading, middle or trailing band that sets the scroll, the pixel position and, for rows,
     * mapOffsetY. Example with mapRows 20 and visibleRows 14: row 9 is in the middle band, so
     * scrollRow is 9 - 7 + 1 = 3 and the cursor sits at y 64.
     */
    public final void setCursor(int row, int col) {
        this.cursorRow = row;
        this.cursorCol = col;
        if (this.cursorRow < 5) {
            this.scrollRow = 0;
            this.rowPixelY = this.cursorRow * tileHeight;
            this.cursorY = this.rowPixelY;
            mapOffsetY = 0;
        } else if (this.cursorRow < this.mapRows - this.visibleRows / 2) {
            this.cursorY = 64;
            this.rowPixelY = this.cursorY;
            mapOffsetY = 0;
            this.scrollRow = this.cursorRow - this.visibleRows / 2 + 1;
        } else {
            this.scrollRow = this.mapRows - this.visibleRows;
            this.rowPixelY = (this.cursorRow - (this.mapRows - this.visibleRows)) * tileHeight - 11;
            this.cursorY = this.rowPixelY;
            mapOffsetY = -11;
        }
        // Columns split at 4 and at mapCols - 5, and the middle band puts the cursor at x 48.
        if (this.cursorCol < 4) {
            this.columnPixelX = this.cursorCol * tileWidth;
            this.cursorX = this.columnPixelX;
            this.scrollCol = 0;
        } else if (this.cursorCol < this.mapCols - 5) {
            this.cursorX = 48;
            this.columnPixelX = this.cursorX;
            this.scrollCol = this.cursorCol - this.visibleCols / 2 + 1;
        } else {
            this.scrollCol = this.mapCols - this.visibleCols;
            this.columnPixelX = (this.cursorCol - (this.mapCols - this.visibleCols)) * tileWidth;
            this.cursorX = this.columnPixelX;
        }
    }

    /**
     * Scrolls by one row or column when the already moved cursor lies strictly inside that
     * direction's band; the up and left bands sit one cell lower at both ends than down and right.
     * Example with mapRows 20 and visibleRows 14: stepping down onto row 5 scrolls, since 5 > 4
     * and 5 < 13.
     */
    private void applyMove() {
        switch (this.pendingMove) {
            case 1:
                if (this.cursorRow > 3 && this.cursorRow < this.mapRows - this.visibleRows / 2 - 1) {
                    --this.scrollRow;
                }
                break;
            case 2:
                if (this.cursorRow > 4 && this.cursorRow < this.mapRows - this.visibleRows / 2) {
                    ++this.scrollRow;
                }
                break;
            case 3:
                if (this.cursorCol > 2 && this.cursorCol < this.mapCols - this.visibleCols / 2 - 1) {
                    --this.scrollCol;
                }
                break;
            case 4:
                if (this.cursorCol > 3 && this.cursorCol < this.mapCols - this.visibleCols / 2) {
                    ++this.scrollCol;
                }
        }
    }

    /**
     * mode picks the image: 14 and 31 use cursorImages[0], 32 uses [1] and 30 uses [2]; any other
     * mode draws nothing.
     */
    public final void drawCursor(Graphics g, int mode) {
        switch (mode) {
            case 14:
            case 31:
                g.drawImage(this.cursorImages[0], this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
                break;
            case 30:
                g.drawImage(this.cursorImages[2], this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
                break;
            case 32:
                g.drawImage(this.cursorImages[1], this.cursorX, this.cursorY, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    /**
     * Completes a move by copying the target pixel row or column into the drawn cursor position
     * and clearing moving; any direction outside 1 to 4 returns false and changes nothing.
     */
    private boolean stepCursor(int direction) {
        switch (direction) {
            case 1:
                this.cursorY = this.rowPixelY;
                this.moving = 0;
                return true;
            case 2:
                this.cursorY = this.rowPixelY;
                this.moving = 0;
                return true;
            case 3:
                this.cursorX = this.columnPixelX;
                this.moving = 0;
                return true;
            case 4:
                this.cursorX = this.columnPixelX;
                this.moving = 0;
                return true;
            default:
                return false;
        }
    }
}
