import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * The core of the game. Built by GameMIDlet it is the launcher; built by GameCanvas it is the
 * renderer, which loads the stages and runs the battle states that GameCanvas hands on: keys,
 * one frame of logic and painting.
 */
public final class BattleCanvas {
    public GameMIDlet midlet;
    public GameCanvas canvas;
    public GameDataLoader levelLoader;
    public RecordStore2 recordStore;

    /** One Actor per side: 0 is the player, 1 the enemy. */
    public Actor[] units;
    public TileMap map;
    /** 1 while a side has a unit. */
    public byte[] unitAlive;
    public DataTable unitTypes;
    public TextTable skillTable;
    /** Per unit type: image 0..3 is the unit drawn for side 0..3, image 4 the unit that has acted. */
    public Image[][] unitImages;
    public StatCalculator calc;
    public Planner planner;
    public ActionPlayer player;

    public Image[] cursorImages;
    public Image[] effectFrames;
    public int heldKey;
    public int holdFrames;
    /** The unit that acts now: its side and slot. */
    public int actSide;
    public int actSlot;
    public int[][] reach;
    public int[][] range;
    public String[][] labels;
    public int menuIndex;
    public int skill;
    public int[][] targets;
    public int targetIndex;
    /** Experience for the attacker and the counter-attacker of the action that plays. */
    public int[] experience;
    /** Units whose level rose, as side and slot pairs, and the one whose effect plays. */
    public int[] levelUps = new int[4];
    public int levelUpCount;
    public int levelUpIndex;
    public byte[][] plan;
    public int waitFrames;

    public BattleCanvas(GameMIDlet midlet, int mode) {
        this.midlet = midlet;
    }

    public BattleCanvas(GameCanvas canvas) {
        this.canvas = canvas;
        levelLoader = new GameDataLoader(canvas.loader);
        recordStore = new RecordStore2();
    }

    public final void start2() {
        midlet.initialize();
        try {
            midlet.showCanvas();
        } catch (MIDletStateChangeException e) {
            e.printStackTrace();
        }
    }

    public static InputStream openResource(Class c, String path) {
        return c.getResourceAsStream(path);
    }

    public static boolean checkSeedA0() {
        return false;
    }

    public static boolean checkSeedA1() {
        return false;
    }

    /**
     * A filled arrow of size pixels centred on (x, y): up (1), down (2), left (3) or right (4).
     */
    public static void drawIcon(Graphics g, int x, int y, int size, int dir) {
        int h = size / 2;
        switch (dir) {
        case 1:
            g.fillTriangle(x, y - h, x - h, y + h, x + h, y + h);
            break;
        case 2:
            g.fillTriangle(x, y + h, x - h, y - h, x + h, y - h);
            break;
        case 3:
            g.fillTriangle(x - h, y, x + h, y - h, x + h, y + h);
            break;
        case 4:
            g.fillTriangle(x + h, y, x - h, y - h, x - h, y + h);
            break;
        }
    }

    /**
     * Draws text one line every 17 pixels from y, breaking at line ends and wrapping to the
     * screen width, and returns the number of lines.
     */
    public final int drawList(Graphics g, int x, int y, String text, int anchor) {
        if (text == null) {
            return 0;
        }
        Font font = g.getFont();
        int width = (anchor & Graphics.HCENTER) != 0 ? GameConfig.screenWidth - 4 : GameConfig.screenWidth - 2 * x;
        int lines = 0;
        StringBuffer line = new StringBuffer();
        for (int i = 0; i <= text.length(); i++) {
            char ch = i < text.length() ? text.charAt(i) : '\n';
            if (ch == '\r') {
                continue;
            }
            if (ch != '\n' && font.stringWidth(line.toString() + ch) <= width) {
                line.append(ch);
                continue;
            }
            if (ch != '\n' || line.length() > 0 || i < text.length()) {
                g.drawString(line.toString(), x, y + 17 * lines, anchor);
                lines++;
            }
            line.setLength(0);
            if (ch != '\n') {
                line.append(ch);
            }
        }
        return lines;
    }

    public final void resetBattle() {
        heldKey = 0;
        holdFrames = 0;
    }

    public final void handleKey(int keyCode) {
        boolean confirm = keyCode == -20 || keyCode == Canvas.KEY_NUM5 || keyCode == -22;
        switch (GameConfig.gameState) {
        case 8: // the stage's text
            if (confirm) {
                GameConfig.gameState = 14; // the map cursor
            }
            return;
        case 14: // the map cursor
        case 31: // a unit chosen, its reach shown
            if (keyCode == -21 && GameConfig.gameState == 31) {
                units[0].rows[actSlot][20] = 0;
                GameConfig.gameState = 14; // the map cursor
            } else if (confirm) {
                pickCell();
            } else {
                heldKey = keyCode;
                holdFrames = 0;
                map.moveByKey(keyCode);
            }
            return;
        case 10: // the action menu
            if (keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                menuIndex = menuIndex == 0 ? labels.length : menuIndex - 1;
            } else if (keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
                menuIndex = menuIndex == labels.length ? 0 : menuIndex + 1;
            } else if (confirm) {
                pickMenuItem();
            }
            return;
        case 32: // choosing a target
            if (keyCode == -21) {
                map.setCursor(units[0].rows[actSlot][1], units[0].rows[actSlot][2]);
                GameConfig.gameState = 10; // the action menu
            } else if (confirm) {
                attack(0, actSlot, targets[targetIndex][0], targets[targetIndex][1], skill);
            } else if (keyCode == -5 || keyCode == Canvas.KEY_NUM6 || keyCode == -6 || keyCode == Canvas.KEY_NUM8) {
                showTarget(targetIndex + 1);
            } else if (keyCode == -2 || keyCode == Canvas.KEY_NUM4 || keyCode == -1 || keyCode == Canvas.KEY_NUM2) {
                showTarget(targetIndex + targets.length - 1);
            }
            return;
        }
    }

    public final void update() {
        switch (GameConfig.gameState) {
        case 9: // loading
            loadStage();
            return;
        case 14:
        case 31:
            map.applyPendingMove();
            // a held direction key repeats its move
            if (heldKey != 0 && ++holdFrames > 5 && holdFrames % 3 == 0) {
                map.moveByKey(heldKey);
            }
            return;
        case 32:
            map.applyPendingMove();
            return;
        case 49: // walking
            map.applyPendingMove();
            if (!units[actSide].moving) {
                walkEnded();
            }
            return;
        case 30: // the enemy turn
            if (++waitFrames > 10) {
                waitFrames = 0;
                runEnemy();
            }
            return;
        }
    }

    public final void drawFrame(Graphics g) {
        int w = GameConfig.screenWidth;
        int h = GameConfig.screenHeight;
        switch (GameConfig.gameState) {
        case 8:
            g.setColor(0x000000);
            g.fillRect(0, 0, w, h);
            g.setColor(0xFFFFFF);
            drawList(g, 4, 4, levelLoader.resourceText, Graphics.TOP | Graphics.LEFT);
            return;
        case 9:
            g.setColor(0x000000);
            g.fillRect(0, 0, w, h);
            return;
        case 10:
        case 11:
        case 14:
        case 30:
        case 31:
        case 32:
        case 49:
            break;
        default:
            return;
        }
        g.setColor(0x000000);
        g.fillRect(0, 0, w, h);
        map.drawMap(g);
        g.setClip(0, 0, w, h);
        int dx = map.scrollCol * TileMap.tileWidth;
        int dy = map.scrollRow * TileMap.tileHeight;
        g.translate(-dx, -dy);
        if (GameConfig.gameState == 31) {
            drawFrames(g, reach, levelLoader.palette[0]);
        } else if (GameConfig.gameState == 32) {
            drawFrames(g, range, levelLoader.palette[1]);
        }
        for (int side = 0; side < units.length; side++) {
            units[side].paint(g, side);
        }
        if (GameConfig.gameState == 11) {
            playAction(g);
        }
        g.translate(dx, dy);
        g.setClip(0, 0, w, h);
        map.drawCursor(g, GameConfig.gameState);
        if (GameConfig.gameState == 10) {
            drawMenu(g);
        }
        if (map.getCellSlot(map.cursorRow, map.cursorCol) != 63) {
            int[] row = units[map.getCellSide(map.cursorRow, map.cursorCol)].rows[map.getCellSlot(map.cursorRow, map.cursorCol)];
            g.setColor(0x000000);
            g.fillRect(0, h - 15, w, 15);
            g.setColor(0xFFFFFF);
            g.drawString(new StringBuffer().append(unitTypes.names[row[0]]).append(" HP").append(row[8])
                    .append(" MP").append(row[9]).toString(), 2, h - 14, Graphics.TOP | Graphics.LEFT);
        }
    }

    private void drawFrames(Graphics g, int[][] cells, int color) {
        g.setColor(color);
        for (int i = 0; i < cells.length; i++) {
            g.drawRect(cells[i][1] * TileMap.tileWidth, cells[i][0] * TileMap.tileHeight + TileMap.mapOffsetY,
                    TileMap.tileWidth - 1, TileMap.tileHeight - 1);
        }
    }

    private void drawMenu(Graphics g) {
        int y = 4;
        g.setColor(0x000040);
        g.fillRect(2, y, GameConfig.screenWidth - 4, (labels.length + 1) * 15 + 4);
        for (int i = 0; i <= labels.length; i++) {
            g.setColor(i == menuIndex ? 0xFFFF00 : 0xFFFFFF);
            // name, power and cost of each skill, then 待机 (wait)
            g.drawString(i < labels.length ? new StringBuffer().append(labels[i][0]).append(' ')
                    .append(labels[i][1]).append(' ').append(labels[i][4]).toString() : "待机",
                    6, y + 2 + 15 * i, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loads the tables once and the stage each time: subState 1 is a new game or the next stage,
     * 2 a saved game. Then the stage's text, state 8.
     */
    private void loadStage() {
        ResourceLoader loader = canvas.loader;
        try {
            if (calc == null) {
                levelLoader.loadMapSets(null, null, null);
                levelLoader.loadTypeTables(null, null, null);
                unitTypes = new DataTable();
                levelLoader.loadRobots(unitTypes);
                skillTable = new TextTable();
                levelLoader.loadSkills(skillTable, null);
                calc = new StatCalculator(levelLoader.levelMultipliers, levelLoader.damageFactors, levelLoader.shortValues);
                planner = new Planner(this, levelLoader.aiTypes, levelLoader.actionOptions, levelLoader.baseBytes);
                cursorImages = new Image[3];
                for (int i = 0; i < cursorImages.length; i++) {
                    cursorImages[i] = loader.loadImage("/" + (80000030 + i) + ".bin");
                }
                effectFrames = new Image[3];
                for (int i = 0; i < effectFrames.length; i++) {
                    effectFrames[i] = loader.loadImage("/" + (80000040 + i) + ".bin");
                }
            }
            boolean saved = GameConfig.subState == 2;
            if (saved) {
                recordStore.open("jjK506");
                recordStore.recordId = 2;
                int[] savedStage = recordStore.loadInts();
                if (savedStage == null) {
                    // the store holds no saved stage: 没有存档
                    recordStore.close();
                    GameConfig.gameState = 47;
                    return;
                }
                GameConfig.stageNumber = (byte) savedStage[0];
            }
            int stage = GameConfig.stageNumber;
            // the party so far hands its levels and experience on to the next stage
            int[][][] party = new int[][][]{units == null || stage == 0 ? new Actor().rows : units[0].rows};
            levelLoader.loadLevel(stage);
            levelLoader.loadScene(stage, party, calc, unitTypes, null, saved);
            levelLoader.loadText(stage);
            unitImages = new Image[levelLoader.frameTable.length][];
            for (int i = 0; i < unitImages.length; i++) {
                unitImages[i] = new Image[levelLoader.frameTable[i].length];
                for (int j = 0; j < unitImages[i].length; j++) {
                    unitImages[i][j] = loader.loadImage("/" + levelLoader.frameTable[i][j] + ".bin");
                }
            }
            int rows = levelLoader.mapSize[0];
            int cols = levelLoader.mapSize[1];
            map = new TileMap(levelLoader.bigMapTiles, cursorImages, GameConfig.screenWidth, GameConfig.screenHeight,
                    rows, cols, levelLoader.mapCells, levelLoader.tileCodes, levelLoader.relations, 0);
            map.walkable = new boolean[rows][cols];
            map.weights = new int[rows * cols];
            map.cellFlags = new short[rows][cols];
            map.initPathBuffer(rows * cols);
            map.setCursor(levelLoader.cursorStart[0], levelLoader.cursorStart[1]);
            units = new Actor[2];
            for (int side = 0; side < units.length; side++) {
                units[side] = new Actor(unitTypes, calc, skillTable, this);
                for (int i = 0; !saved && i < levelLoader.robotData[side].length; i++) {
                    if (levelLoader.robotData[side][i][0] != -1) {
                        units[side].addRow(levelLoader.robotData[side][i]);
                    }
                }
            }
            recordStore.open("jjK506");
            recordStore.recordId = 1;
            if (saved) {
                recordStore.loadActors(units);
            } else {
                recordStore.saveActors(units);
                recordStore.recordId = 2;
                recordStore.saveInts(new int[]{stage});
                recordStore.close();
            }
            placeUnits();
            player = new ActionPlayer(units, effectFrames, null);
            GameConfig.gameState = 8; // the stage's text
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Sets the cell flags (63 for none) and unitAlive from the units' rows. */
    private void placeUnits() {
        unitAlive = new byte[units.length];
        for (int r = 0; r < map.mapRows; r++) {
            for (int c = 0; c < map.mapCols; c++) {
                map.setCellFlags(r, c, 0, 63);
            }
        }
        for (int side = 0; side < units.length; side++) {
            for (int i = 0; i < units[side].rows.length; i++) {
                if (units[side].rows[i][0] != -1) {
                    map.setCellFlags(units[side].rows[i][1], units[side].rows[i][2], side, i);
                }
            }
            unitAlive[side] = hasUnits(side);
        }
    }

    /**
     * The cells within move * multi - spent steps of (row, col) for the side standing there, not
     * through impassable cells nor enemy units; friends may be passed, but only free cells and the
     * start are returned. map.walkable is left true on reached cells and map.weights holds the
     * points left plus one.
     */
    public final int[][] reachableTiles(int row, int col, int move, int spent, int multi) {
        int cols = map.mapCols;
        int side = map.getCellSide(row, col);
        for (int r = 0; r < map.mapRows; r++) {
            for (int c = 0; c < cols; c++) {
                map.walkable[r][c] = false;
                map.setWeight(r, c, 0);
            }
        }
        int[] queue = new int[map.mapRows * cols];
        int[][] found = new int[queue.length][];
        int head = 0;
        int tail = 0;
        int count = 0;
        map.walkable[row][col] = true;
        map.setWeight(row, col, move * multi - spent + 1);
        queue[tail++] = row * cols + col;
        found[count++] = new int[]{row, col};
        int[] dr = {-1, 1, 0, 0};
        int[] dc = {0, 0, -1, 1};
        while (head < tail) {
            int r = queue[head] / cols;
            int c = queue[head++] % cols;
            int weight = map.weights[r * cols + c];
            for (int d = 0; d < 4 && weight > 1; d++) {
                int nr = r + dr[d];
                int nc = c + dc[d];
                if (nr < 0 || nc < 0 || nr >= map.mapRows || nc >= cols || map.walkable[nr][nc]
                        || map.getTileCode(nr, nc) < 0) {
                    continue;
                }
                boolean free = map.getCellSlot(nr, nc) == 63;
                if (!free && map.getRelation(side, map.getCellSide(nr, nc)) < 3) {
                    continue;
                }
                map.walkable[nr][nc] = true;
                map.setWeight(nr, nc, weight - 1);
                queue[tail++] = nr * cols + nc;
                if (free) {
                    found[count++] = new int[]{nr, nc};
                }
            }
        }
        int[][] cells = new int[count][];
        System.arraycopy(found, 0, cells, 0, count);
        return cells;
    }

    /** Confirm on the map: choose a ready unit of side 0, or send the chosen one to a reached cell. */
    private void pickCell() {
        int r = map.cursorRow;
        int c = map.cursorCol;
        if (GameConfig.gameState == 14) {
            if (map.getCellSlot(r, c) != 63 && map.getCellSide(r, c) == 0
                    && units[0].rows[map.getCellSlot(r, c)][16] == 2) {
                actSide = 0;
                actSlot = map.getCellSlot(r, c);
                units[0].rows[actSlot][20] = 1;
                reach = reachableTiles(r, c, units[0].rows[actSlot][14], 0, 1);
                GameConfig.gameState = 31; // the unit chosen, its reach shown
            }
            return;
        }
        for (int i = 0; i < reach.length; i++) {
            if (reach[i][0] == r && reach[i][1] == c) {
                units[0].rows[actSlot][20] = 0;
                walk(0, actSlot, r, c);
                return;
            }
        }
    }

    /** The unit walks along findPath to (row, col); its cell flags follow it. State 49. */
    private void walk(int side, int slot, int row, int col) {
        int[] unit = units[side].rows[slot];
        reachableTiles(unit[1], unit[2], unit[14], 0, 1);
        int[][] path = map.findPath(unit[1], unit[2], row, col);
        map.setCellFlags(unit[1], unit[2], 0, 63);
        map.setCellFlags(row, col, side, slot);
        actSide = side;
        actSlot = slot;
        units[side].start((byte) slot, path);
        GameConfig.gameState = 49; // walking
    }

    private void walkEnded() {
        int[] unit = units[actSide].rows[actSlot];
        map.setCursor(unit[1], unit[2]);
        if (actSide == 0) {
            labels = units[0].buildLabels(skillTable, actSlot);
            menuIndex = 0;
            GameConfig.gameState = 10; // the action menu
        } else if (plan.length > 2 && plan[1][0] == 1 && units[plan[1][2]].rows[plan[1][3]][0] != -1) {
            attack(1, actSlot, plan[1][2], plan[1][3], plan[1][1]);
        } else {
            endAction();
        }
    }

    /**
     * A skill leads to target choice when the unit's MP can pay its cost and an enemy stands
     * within its range; 待机 ends the unit's action.
     */
    private void pickMenuItem() {
        if (menuIndex == labels.length) {
            endAction();
            return;
        }
        int[] unit = units[0].rows[actSlot];
        skill = Integer.parseInt(labels[menuIndex][7]);
        short[] row = skillTable.shortTable[skill];
        if (row[7] != -1 && unit[9] < row[7]) {
            return;
        }
        byte[][] ring = map.buildRingOffsets(unit[1], unit[2], row[5], row[4] - 1);
        int[][] cells = new int[ring.length][];
        int[][] found = new int[ring.length][];
        int inside = 0;
        int count = 0;
        for (int i = 0; i < ring.length; i++) {
            int r = ring[i][0];
            int c = ring[i][1];
            if (r >= 0 && c >= 0 && r < map.mapRows && c < map.mapCols) {
                cells[inside++] = new int[]{r, c};
                if (map.getCellSlot(r, c) != 63 && map.getRelation(0, map.getCellSide(r, c)) < 3) {
                    found[count++] = new int[]{map.getCellSide(r, c), map.getCellSlot(r, c)};
                }
            }
        }
        if (count > 0) {
            range = new int[inside][];
            System.arraycopy(cells, 0, range, 0, inside);
            targets = new int[count][];
            System.arraycopy(found, 0, targets, 0, count);
            showTarget(0);
            GameConfig.gameState = 32; // choosing a target
        }
    }

    private void showTarget(int index) {
        targetIndex = index % targets.length;
        int[] target = units[targets[targetIndex][0]].rows[targets[targetIndex][1]];
        map.setCursor(target[1], target[2]);
    }

    /**
     * The attack: damage from calculate(41), MP off by the skill's cost, and the target answers
     * through pickTarget: a skill is a counter (action type 4), anything else no answer (type 1).
     * ActionPlayer plays it in state 11.
     */
    private void attack(int side, int slot, int targetSide, int targetSlot, int skillId) {
        int[] unit = units[side].rows[slot];
        int[] target = units[targetSide].rows[targetSlot];
        int damage = damage(unit, target, skillId);
        byte[] answer = planner.pickTarget(side, slot, targetSide, targetSlot);
        if (answer != null && answer[0] == 1) {
            experience = player.startAction(side, slot, targetSide, targetSlot, 0, 1, 1,
                    new int[]{damage, damage(target, unit, answer[1])},
                    new int[]{cost(skillId), cost(answer[1])}, 4);
        } else {
            experience = player.startAction(side, slot, targetSide, targetSlot, 0, 1, 0,
                    new int[]{damage}, new int[]{cost(skillId)}, 1);
        }
        actSide = side;
        actSlot = slot;
        levelUpCount = 0;
        levelUpIndex = 0;
        GameConfig.gameState = 11; // the attack plays
    }

    private int damage(int[] unit, int[] target, int skillId) {
        short[] row = skillTable.shortTable[skillId];
        return calc.calculate((byte) 41, new int[]{30, unit[10] + Math.abs((row[2] + row[3]) / 2), target[11]})[0];
    }

    private int cost(int skillId) {
        return skillTable.shortTable[skillId][7] == -1 ? 0 : skillTable.shortTable[skillId][7];
    }

    /** Each frame of state 11: drawStep then advance, then the level-up effects. */
    private void playAction(Graphics g) {
        if (levelUpIndex < levelUpCount) {
            if (units[levelUps[levelUpIndex * 2]].drawEffect(g, levelUps[levelUpIndex * 2 + 1])) {
                levelUpIndex++;
                if (levelUpIndex == levelUpCount) {
                    endAction();
                }
            }
            return;
        }
        player.drawStep(g);
        int step = player.advance();
        if (step == 6) {
            // the defeated unit leaves the map
            int[] dead = units[player.lastSide].rows[player.lastSlot];
            map.setCellFlags(dead[1], dead[2], 0, 63);
            units[player.lastSide].clearRow(player.lastSlot);
            unitAlive[player.lastSide] = hasUnits(player.lastSide);
        }
        if (step == 0 || step == 6) {
            gainExperience(actSide, actSlot, experience[0]);
            if (player.actionType == 4) {
                // the counter-attacker is the target
                gainExperience(player.targetSide, player.targetSlot, experience[1]);
            }
            if (levelUpCount == 0) {
                endAction();
            }
        }
    }

    /** At 100 experience the level rises by one and the maximums follow scaleByLevel. */
    private void gainExperience(int side, int slot, int count) {
        int[] unit = units[side].rows[slot];
        if (unit[0] == -1) {
            return;
        }
        unit[5] += count;
        if (unit[5] >= 100) {
            unit[5] -= 100;
            unit[6]++;
            int[] base = unitTypes.getIntRow(unit[0]);
            for (int i = 0; i < 6; i++) {
                unit[22 + i] = calc.scaleByLevel(base[i], unit[6], i);
            }
            levelUps[levelUpCount * 2] = side;
            levelUps[levelUpCount * 2 + 1] = slot;
            levelUpCount++;
        }
    }

    /**
     * The acting unit is done. A stage without enemies is won, one without player units lost;
     * otherwise the turn goes on, or passes when no unit of its side is ready.
     */
    private void endAction() {
        if (units[actSide].rows[actSlot][0] != -1) {
            units[actSide].rows[actSlot][16] = 3;
        }
        if (unitAlive[1] == 0) {
            GameConfig.stageNumber++;
            if (openResource(getClass(), "/" + (10010000 + GameConfig.stageNumber) + ".bin") != null) {
                GameConfig.subState = 1;
                GameConfig.gameState = 9; // loading
            } else {
                GameConfig.gameState = 7; // the end
            }
        } else if (unitAlive[0] == 0) {
            GameConfig.gameState = 7; // the end
        } else if (actSide == 1 || nextReady(0) == -1) {
            GameConfig.gameState = 30; // the enemy turn
        } else {
            GameConfig.gameState = 14; // the map cursor
        }
    }

    /** 1 while the side has a unit. */
    private byte hasUnits(int side) {
        for (int i = 0; i < units[side].rows.length; i++) {
            if (units[side].rows[i][0] != -1) {
                return 1;
            }
        }
        return 0;
    }

    /** The first ready unit of the side, or -1. */
    private int nextReady(int side) {
        for (int i = 0; i < units[side].rows.length; i++) {
            if (units[side].rows[i][0] != -1 && units[side].rows[i][16] == 2) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The enemy turn: the next ready enemy follows planRoute, walking and attacking through the
     * player's own code. When none is left both sides are ready again and the player moves.
     */
    private void runEnemy() {
        int slot = nextReady(1);
        if (slot == -1) {
            units[0].resetAll();
            units[1].resetAll();
            GameConfig.gameState = 14; // the map cursor
            return;
        }
        actSide = 1;
        actSlot = slot;
        int[] unit = units[1].rows[slot];
        map.setCursor(unit[1], unit[2]);
        plan = planner.planRoute(1, slot);
        if (plan[0][0] == 0) {
            walk(1, slot, plan[0][1], plan[0][2]);
        } else {
            endAction();
        }
    }
}
