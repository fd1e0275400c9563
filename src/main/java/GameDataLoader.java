/*
 * Turns the game's numbered text resources into arrays and images that the rest of the game reads
 * from public fields. Most resources hold records that start with a bracketed header such as "[4]"
 * followed by comma-terminated values. Four parallel parsers pick these records either by id or in
 * file order, and each hands a record body to a split helper that converts it to strings, ints,
 * bytes or shorts. The load methods call these parsers, then narrow or rearrange the values and
 * store them, so a field is only valid after its load method has run. loadScene drives
 * loadMapInfo, which first cuts the big map tiles, and then buildRobots, which combines parsed
 * unit rows with the caller's stat arrays, a StatCalculator and a DataTable.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Each public load method is called on its own and fills only its own fields. The byte results
 * differ by method: loadMapSets, loadTypeTables, loadSkills and loadRobots return 0 for success
 * and 1 for failure, while loadLevel, loadScene, loadVariants, loadText and loadDigits always
 * return 1.
 */
public final class GameDataLoader {

    /**
     * Reads three whole tables in file order, with one row per closing bracket. Every record of
     * the first two files is kept, but only the first record of the third becomes baseBytes.
     * Returns 0 when all three are present and 1 otherwise, which also covers parseByteTable
     * returning null when BattleCanvas.checkSeedA0() is true.
     */
    public final byte loadMapSets(byte[][] tileParam, byte[][] objectParam, byte[] baseParam) {
        this.aiTypes = this.parseByteTable("/10070000.bin", 0, null, "[", "]");
        this.actionOptions = this.parseByteTable("/10200000.bin", 0, null, "[", "]");
        byte[][] baseTable = this.parseByteTable("/10310000.bin", 0, null, "[", "]");
        // A null table leaves baseBytes null instead of throwing, so the check below reports the
        // failure.
        this.baseBytes = baseTable == null ? null : baseTable[0];
        if (this.aiTypes != null && this.actionOptions != null && this.baseBytes != null) {
            return 0;
        }
        return 1;
    }

    /**
     * Reads every record of the type table and needs at least three. Row 0 is narrowed to bytes
     * for levelMultipliers, row 1 to bytes for damageFactors and row 2 to shorts for shortValues.
     * Narrowing keeps the low bits, so a stored 200 becomes the byte -56. Returns 0 after storing,
     * or 1 when the file yields no records.
     */
    public final byte loadTypeTables(byte[] typeParam, byte[] levelParam, short[] shortParam) {
        int[][] rows;
        if ((rows = this.parseIntTable("/10210000.bin", 0, null, "[", "]")) != null) {
            byte[] multiplierTable = new byte[rows[0].length];
            for (int i = 0; i < multiplierTable.length; i++) {
                multiplierTable[i] = (byte) rows[0][i];
            }
            byte[] factorTable = new byte[rows[1].length];
            for (int i = 0; i < factorTable.length; i++) {
                factorTable[i] = (byte) rows[1][i];
            }
            short[] shortTable = new short[rows[2].length];
            for (int i = 0; i < shortTable.length; i++) {
                shortTable[i] = (short) rows[2][i];
            }
            // The three fields are assigned only after every row has been converted, so a table
            // with fewer than three rows throws before any field changes.
            this.levelMultipliers = multiplierTable;
            this.damageFactors = factorTable;
            this.shortValues = shortTable;
            return 0;
        }
        return 1;
    }

    public final void initDefaults() {
        // When BattleCanvas.checkSeedA1() is true nothing is set, and offsets and weights keep
        // their earlier values.
        if(BattleCanvas.checkSeedA1()) return;
        this.offsets = new byte[3];
        for (int i = 0; i < this.offsets.length; i++) {
            this.offsets[i] = (byte) (i + 9);
        }
        this.weights = new int[3];
        for (int i = 0; i < this.weights.length; i++) {
            this.weights[i] = i + 6;
        }
    }

    /**
     * Reads the level header at "/" plus 10010000 + id plus ".bin", so id 5 reads "/10010005.bin",
     * and resolves its frame and block ids against the shared frame and block tables. Both tables
     * are cleared first, so a level that fails partway does not leave the previous level's tables
     * in place. Also sets cursorStart, relations and palette.
     */
    public final byte loadLevel(int id) {
        this.blockTable = null;
        this.frameTable = null;
        String path = new StringBuffer().append("/").append(10010000 + id).append(".bin").toString();
        String levelText = ResourceLoader.instance.loadString(path);
        // Fields 0 and 1 are not read here. Field 2 is the frame count, and the frame ids follow
        // from field 3. Example: "0,0,2,5,6,0,10,12,1,2,3,4," gives frames 5 and 6, no blocks,
        // cursor start {10,12} and relations {{1,2},{3,4}}.
        int[] header = this.splitInts(new StringBuffer(levelText), ',');
        int cursor = 3;
        int frameCount = header[2];
        this.frameTable = new int[frameCount][];
        int[] frameIds = new int[frameCount];
        for (int i = 0; i < frameCount; i++) {
            frameIds[i] = header[cursor++];
        }
        // Frame records are looked up by id in "/10090000.bin"; a frame id with no matching "[id]"
        // header gives a null row.
        int[][] frameRows = this.parseIntTable("/10090000.bin", 0, frameIds, "[", "]");
        for (int i = 0; i < this.frameTable.length; i++) {
            this.frameTable[i] = frameRows[i];
        }
        // A block count of 0 means no block ids follow. The else branch steps over that zero, so
        // the cursor start is read from the right place in both cases.
        if (header[cursor] != 0) {
            int blockCount = header[cursor++];
            this.blockTable = new int[blockCount][];
            int[] blockIds = new int[blockCount];
            int j = 0;
            while (j < blockCount) {
                blockIds[j] = header[cursor];
                j++;
                cursor++;
            }
            // Block records come from "/10080000.bin", the same table that loadVariants reads for
            // its variant and block sets.
            int[][] blockRows = this.parseIntTable("/10080000.bin", 0, blockIds, "[", "]");
            for (int i = 0; i < this.blockTable.length; i++) {
                this.blockTable[i] = blockRows[i];
            }
        } else {
            cursor++;
        }
        this.cursorStart = new int[2];
        int startIdx = 0;
        while (startIdx < this.cursorStart.length) {
            this.cursorStart[startIdx] = header[cursor];
            startIdx++;
            cursor++;
        }
        this.relations = new byte[2][2];
        // The four relation values fill row by row and are narrowed to bytes.
        for (int rowIdx = 0; rowIdx < this.relations.length; rowIdx++) {
            int colIdx = 0;
            while (colIdx < this.relations[rowIdx].length) {
                this.relations[rowIdx][colIdx] = (byte) header[cursor];
                colIdx++;
                cursor++;
            }
        }
        // The palette is fixed and does not come from the level header.
        this.palette = new int[]{1582552, 16712486};
        return 1;
    }

    /**
     * Field 0 of the scene header names the map info record passed to loadMapInfo, and field 1
     * names the robot set passed to buildRobots, which is skipped when skipRobots is true.
     * frameBytes is stored as frameFlags by reference, so later changes the caller makes show
     * through. Returns 1 whatever the two helpers report.
     */
    public final byte loadScene(int id, int[][][] stats, StatCalculator statCalc, DataTable dataTable, byte[] frameBytes, boolean skipRobots) {
        this.frameFlags = frameBytes;
        String path = new StringBuffer().append(10010000 + id).append(".bin").toString();
        String raw = ResourceLoader.instance.loadString(path);
        int[] header = this.splitInts(new StringBuffer(raw), ',');
        this.loadMapInfo(header[0]);
        if (!skipRobots) {
            this.buildRobots(stats, header[1], statCalc, dataTable);
        }
        return 1;
    }

    /**
     * Returns the first field of every record in "/10000000.bin" in file order. When
     * BattleCanvas.checkSeedA1() is true it returns null without reading anything.
     */
    public final String[] loadNames() {
        if(BattleCanvas.checkSeedA1()) return null;
        String[][] rows;
        String[] names = new String[(rows = this.parseRecords("/10000000.bin", 0, null, "[", "]")).length];

        for (int i = 0; i < names.length; i++) {
            names[i] = rows[i][0];
        }

        return names;
    }

    /**
     * Looks up one skill record per id in "/10110000.bin". Each record needs a name and at least
     * nine numbers, which become one row of nine shorts; "[3]Cut,1,2,3,4,5,6,7,8,9," gives the
     * name "Cut" and the values 1 to 9. Any failure is caught and printed, returns 1, and leaves
     * textTable.setData uncalled. Failures include an id with no record (its row is null), too few
     * fields, or a value outside the short range.
     */
    public final byte loadSkills(TextTable textTable, int[] ids) {
        try {
            String[][] rows;
            short[][] values = new short[(rows = this.parseRecords("/10110000.bin", 0, ids, "[", "]")).length][9];
            String[] names = new String[rows.length];
            for (int i = 0; i < rows.length; i++) {
                names[i] = rows[i][0];
                values[i][0] = Short.parseShort(rows[i][1]);
                values[i][1] = Short.parseShort(rows[i][2]);
                values[i][2] = Short.parseShort(rows[i][3]);
                values[i][3] = Short.parseShort(rows[i][4]);
                values[i][4] = Short.parseShort(rows[i][5]);
                values[i][5] = Short.parseShort(rows[i][6]);
                values[i][6] = Short.parseShort(rows[i][7]);
                values[i][7] = Short.parseShort(rows[i][8]);
                values[i][8] = Short.parseShort(rows[i][9]);
            }
            textTable.setData(values, names);
            return 0;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("setSkillFromScript() Exception! ").append(ex).toString());
            return 1;
        }
    }

    /**
     * Builds the robot type table. It reads the robot text, six shared images, one record per
     * robot, the robots' short rows and their descriptions, then passes them all to dataTable.load
     * in one call. In each record, field 1 is a table id, fields 2 to 8 are seven stats and any
     * fields from 9 on are byte extras. Returns 1 for missing or empty text, for text with no '[',
     * or for any caught exception, and 0 after the load.
     */
    public final byte loadRobots(DataTable dataTable) {
        try {
            String robotText;
            if ((robotText = this.loader.loadString("/10100000.bin")) == null || robotText.length() == 0) {
                return 1;
            }
            Image[] images = new Image[]{
                    this.loader.loadImage("/70000003.bin"),
                    this.loader.loadImage("/80000011.bin"),
                    this.loader.loadImage("/80000016.bin"),
                    this.loader.loadImage("/70000000.bin"),
                    this.loader.loadImage("/70000001.bin"),
                    this.loader.loadImage("/80000010.bin")};
            int count;
            // The '[' count sizes every per-robot array, while parseRecords below makes one row
            // per ']'. The brackets must therefore come in matching pairs for the rows to line up
            // with the arrays.
            if ((count = countChar(robotText, '[')) > 0) {
                int[][] stats = new int[count][7];
                byte[][] extras = new byte[count][];
                String[] names = new String[count];
                String[] descriptions = new String[count];
                int[] tableIds = new int[count];
                // Mode 1 parses robotText directly instead of loading a path. Without ids every
                // record is taken in file order, so row i is robot i.
                String[][] records = this.parseRecords(robotText, 1, null, "[", "]");

                // the public index field doubles as the loop counter
                for (this.index = 0; this.index < records.length; this.index++) {
                    // Each extras row is sized as the record length minus nine. A record with
                    // fewer than nine fields gives a negative size, which throws and ends in the
                    // catch with result 1.
                    extras[this.index] = new byte[records[this.index].length - 9];
                }

                for (this.index = 0; this.index < records.length; this.index++) {
                    tableIds[this.index] = Integer.parseInt(records[this.index][1]);
                    stats[this.index][0] = Integer.parseInt(records[this.index][2]);
                    stats[this.index][1] = Integer.parseInt(records[this.index][3]);
                    stats[this.index][2] = Integer.parseInt(records[this.index][4]);
                    stats[this.index][3] = Integer.parseInt(records[this.index][5]);
                    stats[this.index][4] = Integer.parseInt(records[this.index][6]);
                    stats[this.index][5] = Integer.parseInt(records[this.index][7]);
                    stats[this.index][6] = Integer.parseInt(records[this.index][8]);
                    // Fields from 9 onward go through Byte.parseByte, so each must lie in
                    // -128..127 or the whole load fails.
                    int field = 9;
                    int extraIdx = 0;
                    while (field < records[this.index].length) {
                        extras[this.index][extraIdx] = Byte.parseByte(records[this.index][field]);
                        field++;
                        extraIdx++;
                    }
                }

                // Short rows are looked up by each robot's table id. parseShortTable skips a
                // three-character header for ids 0 to 9 and a four-character header for ids of 10
                // and up.
                short[][] shortRows = this.parseShortTable("/10220000.bin", 0, tableIds, "[", "]");
                String[][] descRows = this.parseRecords("/10150000.bin", 0, null, "[", "]");

                // Descriptions are the first field of each record of "/10150000.bin" in file
                // order. A description file with more records than there are robots throws, and
                // the method returns 1; one with fewer leaves null entries.
                for (this.index = 0; this.index < descRows.length; this.index++) {
                    descriptions[this.index] = descRows[this.index][0];
                }

                dataTable.load(stats, extras, names, descriptions, shortRows, images, null, null);
                // Asks the VM to reclaim the temporary strings and record arrays before returning.
                System.gc();
                return 0;
            }
            return 1;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("setRobotFromScript() Exception! ").append(ex).toString());
            return 1;
        }
    }

    /**
     * Fills one of three slots chosen by kind: 0 sets labelA and variants, 1 sets labelB and
     * altVariants, and 2 replaces blockTable without a label. Rows come from "/10080000.bin" by
     * ids, and labels from record [id] of "/10320000.bin". Any other kind changes nothing, and the
     * result is always 1.
     */
    public final byte loadVariants(int kind, int id, int[] ids) {
        switch (kind) {
            case 0: {
                String[][] labels = this.parseRecords("/10320000.bin", 0, new int[]{id}, "[", "]");
                // variants is replaced before labelA is read, so an id with no label record throws
                // after the rows have already been swapped in.
                this.variants = this.parseIntTable("/10080000.bin", 0, ids, "[", "]");
                this.labelA = labels[0][0];
                break;
            }
            case 1: {
                String[][] labels = this.parseRecords("/10320000.bin", 0, new int[]{id}, "[", "]");
                this.altVariants = this.parseIntTable("/10080000.bin", 0, ids, "[", "]");
                this.labelB = labels[0][0];
                break;
            }
            case 2:
                this.blockTable = this.parseIntTable("/10080000.bin", 0, ids, "[", "]");
                break;
            default:
                break;
        }
        return 1;
    }

    /**
     * Keeps the whole unparsed text of "/" plus 10020000 + id plus ".bin" in resourceText; id 3
     * reads "/10020003.bin".
     */
    public final byte loadText(int id) {
        String path = new StringBuffer().append("/").append(10020000 + id).append(".bin").toString();
        this.resourceText = ResourceLoader.instance.loadString(path);
        return 1;
    }

    /**
     * Reads "/" plus 10250000 + id plus ".bin". It derives digits from the text's brace markers
     * and animFrames from its bracketed records.
     */
    public final byte loadDigits(int id) {
        String mapText = this.loader.loadString(new StringBuffer().append("/").append(10250000 + id).append(".bin").toString());
        int count = 0;
        StringBuffer buffer = new StringBuffer();
        // Each '{' contributes only the single character right after it, so "{4}" gives 4 and
        // "{12}" gives 1. That character must be a decimal digit, or Integer.parseInt throws.
        for (int i = 0; i < mapText.length(); i++) {
            if (mapText.charAt(i) == '{') {
                count++;
                buffer.append(mapText.charAt(i + 1));
            }
        }
        this.digits = new int[count];
        for (int i = 0; i < this.digits.length; i++) {
            this.digits[i] = Integer.parseInt(String.valueOf(buffer.charAt(i)));
        }
        // groups ends as the number of '[' characters and becomes the second dimension of
        // animFrames. cleared is the same StringBuffer as buffer, emptied for reuse, because
        // delete returns its own object.
        int groups = 0;
        StringBuffer cleared = buffer.delete(0, buffer.length());
        for (int i = 0; i < mapText.length(); i++) {
            if (mapText.charAt(i) == '[') {
                groups++;
                int probe = i + 1;
                do {
                    cleared.append(mapText.charAt(probe));
                } while (mapText.charAt(probe) == ']');
            }
        }
        this.animFrames = new int[this.digits.length][groups][];
        // Every record of the same numbered resource is parsed in file order.
        int[][] rows = this.parseIntTable(new StringBuffer().append(10250000 + id).append(".bin").toString(), 0, null, "[", "]");
        for (int row = 0; row < this.animFrames.length; row++) {
            for (int col = 0; col < this.animFrames[row].length; col++) {
                // Each digit's row holds references to the same parsed arrays, not copies, so
                // animFrames[a][c] and animFrames[b][c] are one array and a change to one shows in
                // all.
                this.animFrames[row][col] = rows[col];
            }
        }
        return 1;
    }

    /**
     * Parses "/" plus 10130000 + id plus ".bin" into mapSize, mapCells, tileCodes and mapExtra,
     * after loadBigMap has cut the tile images. Returns 0 on success and 1 when the big map fails
     * or any parse step throws. A failure partway can leave some of these fields from the new map
     * and the rest from the old one.
     */
    private byte loadMapInfo(int id) {
        String mapText = this.loader.loadString(new StringBuffer().append("/").append(10130000 + id).append(".bin").toString());
        // Layout: big map id, two sizes, size0 times size1 cell bytes, then the row and column
        // counts of tileCodes and its values row by row, then an extra count with entries written
        // as length then values. "7,2,3,1,1,1,1,1,1,1,2,4,5,0," gives a 2 by 3 map, a 1 by 2 short
        // grid and no extras.
        int[] info = this.splitInts(new StringBuffer(mapText), ',');
        // A big map failure returns before any map field has changed.
        if (this.loadBigMap(info[0]) == 1) {
            return 1;
        } else {
            try {
                this.mapSize = new byte[2];
                // Sizes are narrowed to bytes, so values above 127 wrap around. With sizes 2 and 3
                // the cell array has 6 entries.
                this.mapSize[0] = (byte) info[1];
                this.mapSize[1] = (byte) info[2];
                this.mapCells = new byte[this.mapSize[0] * this.mapSize[1]];
                int cursor = 3;

                int cell = 0;
                while (cell < this.mapCells.length) {
                    this.mapCells[cell] = (byte) info[cursor];
                    cell++;
                    cursor++;
                }

                // Java evaluates the two dimensions left to right, so the row count is read before
                // the column count, and cursor ends on the first code.
                this.tileCodes = new short[info[cursor++]][info[cursor++]];

                for (int row = 0; row < this.tileCodes.length; row++) {
                    int col = 0;
                    while (col < this.tileCodes[row].length) {
                        this.tileCodes[row][col] = (short) info[cursor];
                        col++;
                        cursor++;
                    }
                }

                // A count of zero leaves mapExtra null rather than an empty array.
                if (info[cursor] == 0) {
                    this.mapExtra = null;
                    return 0;
                } else {
                    // each extra entry is its length followed by its values
                    this.mapExtra = new byte[info[cursor]][];

                    for (int row = 0; row < this.mapExtra.length; row++) {
                        // The pre-increment steps past the count or the previous value before
                        // reading. After the codes, the tail "2,1,9,2,4,5," therefore gives
                        // {{9},{4,5}}.
                        this.mapExtra[row] = new byte[info[++cursor]];

                        for (int col = 0; col < this.mapExtra[row].length; col++) {
                            this.mapExtra[row][col] = (byte) info[++cursor];
                        }
                    }

                    return 0;
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("setMapInfoFromScript Exception ! ").append(ex).toString());
                return 1;
            }
        }
    }

    /**
     * Finds record [id] in "/10051000.bin" and loads the image named by its field 0. It cuts the
     * image into a grid with field 2 rows and field 3 columns, keeping the first field 4 tiles in
     * row-major order. For example, a 64 by 32 image with 2 rows, 4 columns and 6 tiles gives 16
     * by 16 tiles: row 0 fills tiles 0 to 3, and row 1 stops after tiles 4 and 5. Returns 1 when
     * anything in the try throws, such as a missing record (info[0] is null) or a zero row or
     * column count.
     */
    private byte loadBigMap(int id) {
        int[][] info = this.parseIntTable("/10051000.bin", 0, new int[]{id}, "[", "]");
        try {
            Image image = this.loader.loadImage(new StringBuffer().append("/").append(info[0][0]).append(".bin").toString());
            this.bigMapTiles = new Image[info[0][4]];
            // Integer division truncates, so pixels left over at the right and bottom edges are
            // not used.
            this.tileWidth = image.getWidth() / info[0][3];
            this.tileHeight = image.getHeight() / info[0][2];
            for (int row = 0; row < info[0][2]; row++) {
                for (int col = 0; col < info[0][3] && row * info[0][3] + col < this.bigMapTiles.length; col++) {
                    // Each tile is a new image copied from one grid cell with no transform.
                    this.bigMapTiles[row * info[0][3] + col] = Image.createImage(image, col * this.tileWidth, row * this.tileHeight, this.tileWidth, this.tileHeight, Sprite.TRANS_NONE);
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Create Big Map(s) Image Exception ! ").append(ex).toString());
            return 1;
        }
        return 0;
    }

    /**
     * Parses "/" plus 10190000 + id plus ".bin" into robotData[robot][unit][47]. Each robot
     * section starts with "{n}" and each unit within it with "[u]". Units are first read raw into
     * parsed, then rearranged: levels are resolved against stats, and the unit's
     * dataTable.intTable row is scaled through statCalc. Returns 0 at once when
     * BattleCanvas.checkSeedA0() is true, 0 after storing robotData, and 1 when anything throws.
     */
    private byte buildRobots(int[][][] stats, int id, StatCalculator statCalc, DataTable dataTable) {
        if (BattleCanvas.checkSeedA0()) {
            return 0;
        } else {
            try {
                // robotCount is reset here and set to the new section count below. After a later
                // failure it can therefore describe the new text while robotData still holds the
                // old set.
                this.robotCount = 0;
                StringBuffer compact = new StringBuffer();
                String rawText = this.loader.loadString(new StringBuffer().append("/").append(10190000 + id).append(".bin").toString());

                // drop spaces and line breaks before parsing
                for (int i = 0; i < rawText.length(); i++) {
                    if (rawText.charAt(i) != ' ' && rawText.charAt(i) != '\n' && rawText.charAt(i) != '\r') {
                        compact.append(rawText.charAt(i));
                    }
                }

                String robotText = compact.toString();
                // There is one section per '{'. Sections must be numbered {0}, {1} and so on,
                // because each is found by its exact header.
                this.robotCount = countChar(robotText, '{');
                // Each robot has room for ten units of 47 values. A slot that is never filled
                // keeps -1 in field 0, which marks the unit as empty.
                int[][][] parsed = new int[this.robotCount][10][47];

                for (int robot = 0; robot < this.robotCount; robot++) {
                    for (int unit = 0; unit < parsed[robot].length; unit++) {
                        parsed[robot][unit][0] = -1;
                    }
                }

                StringBuffer[] sections = new StringBuffer[this.robotCount];

                for (int robot = 0; robot < this.robotCount; robot++) {
                    sections[robot] = new StringBuffer();
                }

                StringBuffer number = new StringBuffer();

                for (int robot = 0; robot < this.robotCount; robot++) {
                    int start = robotText.indexOf(new StringBuffer().append("{").append(robot).append("}").toString());
                    int end;
                    // A section ends where the next section's header starts, and the last section
                    // runs to the end of the text.
                    if ((end = robot < this.robotCount - 1
                            ? robotText.indexOf(new StringBuffer().append("{").append(robot + 1).append("}").toString()) : -1) == -1) {
                        end = robotText.length();
                    }
                    int pos = start;
                    int extra;
                    // A header for n of 10 or more is one character longer, so "{7}" skips three
                    // characters and "{12}" skips four. Headers of up to two digits are handled.
                    if (robot / 10 > 0) {
                        extra = 1;
                    } else {
                        extra = 0;
                    }

                    // copy the section body after its "{n}" header
                    for (; pos + 3 + extra < end; pos++) {
                        sections[robot].append(robotText.charAt(pos + 3 + extra));
                    }

                    // Units inside a section are found the same way, by "[u]" headers numbered
                    // from 0.
                    int unitCount = countChar(sections[robot].toString(), '[');

                    for (int unit = 0; unit < unitCount; unit++) {
                        int field = 0;
                        int unitStart = sections[robot].toString()
                                .indexOf(new StringBuffer().append("[").append(unit).append("]").toString());
                        int unitEnd;
                        if ((unitEnd = unit < unitCount - 1
                                ? sections[robot].toString()
                                .indexOf(new StringBuffer().append("[").append(unit + 1).append("]").toString()) : -1) == -1) {
                            unitEnd = sections[robot].toString().length();
                        }

                        int p = unitStart;
                        int unitExtra;
                        if (unit / 10 > 0) {
                            unitExtra = 1;
                        } else {
                            unitExtra = 0;
                        }

                        // Digits collect in number until a comma, which stores the value in the
                        // next field, so only values followed by a comma are kept. "[0]5,1,2,3,"
                        // sets fields 0 to 3 to 5, 1, 2 and 3.
                        for (; p + 3 + unitExtra < unitEnd; p++) {
                            if (sections[robot].charAt(p + 3 + unitExtra) != ',') {
                                number.append(sections[robot].charAt(p + 3 + unitExtra));
                            } else {
                                parsed[robot][unit][field++] = Integer.parseInt(number.toString());
                                number.delete(0, number.length());
                            }
                        }
                    }
                }

                // The output array again gets -1 in field 0 of every slot, so empty units stay
                // marked.
                int[][][] robots = new int[this.robotCount][10][47];

                for (int robot = 0; robot < this.robotCount; robot++) {
                    for (int unit = 0; unit < robots[robot].length; unit++) {
                        robots[robot][unit][0] = -1;
                    }
                }

                // Output fields 0 to 2 take parsed fields 0, 2 and 3. Output fields 3 and 4 are
                // parsed fields 2 and 3 times 16, so a 3 becomes 48. Output field 5 comes from
                // parsed field 4, and field 6, the level, from parsed field 5.
                for (int robot = 0; robot < parsed.length; robot++) {
                    for (int unit = 0; unit < parsed[robot].length; unit++) {
                        robots[robot][unit][0] = parsed[robot][unit][0];
                        robots[robot][unit][1] = parsed[robot][unit][2];
                        robots[robot][unit][2] = parsed[robot][unit][3];
                        robots[robot][unit][3] = parsed[robot][unit][2] * 16;
                        robots[robot][unit][4] = parsed[robot][unit][3] * 16;
                        // A -1 in parsed field 4 copies field 5 from the first stats entry whose
                        // field 45 equals this unit's key in parsed field 1. With no match, output
                        // field 5 stays 0.
                        switch (parsed[robot][unit][4]) {
                            case -1:
                                // take the value from the matching existing unit
                                search:
                                for (int group = 0; group < stats.length; group++) {
                                    for (int member = 0; member < stats[group].length; member++) {
                                        if (parsed[robot][unit][1] == stats[group][member][45]) {
                                            robots[robot][unit][5] = stats[group][member][5];
                                            // The labelled break leaves both loops, so the first
                                            // match wins.
                                            break search;
                                        }
                                    }
                                }
                                break;
                            default:
                                robots[robot][unit][5] = parsed[robot][unit][4];
                                break;
                        }

                        // The loop body runs at most once and tests only stats[0][0]. If that
                        // entry's field 45 is 0, 1, 2 or 3, levelSum takes its field 6 and divisor
                        // becomes 2, so a field 6 of 11 gives a base of 5. Otherwise, or when
                        // stats[0] is empty, the base is 0.
                        int levelSum = 0;
                        int divisor = 1;

                        for (int member = 0; member < stats[0].length; member++) {
                            if (stats[0][0][45] == 0 || stats[0][0][45] == 2 || stats[0][0][45] == 1 || stats[0][0][45] == 3) {
                                levelSum = stats[0][0][6];
                                divisor++;
                                break;
                            }
                        }

                        int baseLevel = levelSum / divisor;

                        // negative values are offsets from the base level
                        switch (parsed[robot][unit][5]) {
                            case -8:
                                robots[robot][unit][6] = baseLevel + 3;
                                break;
                            case -7:
                                // Downward offsets are floored at 1. With a base of 2, -7 gives 1
                                // while -8 gives 5.
                                robots[robot][unit][6] = baseLevel - 3 < 1 ? 1 : baseLevel - 3;
                                break;
                            case -6:
                                robots[robot][unit][6] = baseLevel + 2;
                                break;
                            case -5:
                                robots[robot][unit][6] = baseLevel - 2 < 1 ? 1 : baseLevel - 2;
                                break;
                            case -4:
                                robots[robot][unit][6] = baseLevel + 1;
                                break;
                            case -3:
                                robots[robot][unit][6] = baseLevel - 1 < 1 ? 1 : baseLevel - 1;
                                break;
                            case -2:
                                robots[robot][unit][6] = baseLevel;
                                break;
                            case -1:
                                // A -1 copies field 6 from a stats entry with the same key. The
                                // plain break leaves only the member loop, so a match in a later
                                // group replaces one found in an earlier group.
                                for (int group = 0; group < stats.length; group++) {
                                    for (int member = 0; member < stats[group].length; member++) {
                                        if (parsed[robot][unit][1] == stats[group][member][45]) {
                                            robots[robot][unit][6] = stats[group][member][6];
                                            break;
                                        }
                                    }
                                }
                                break;
                            default:
                                robots[robot][unit][6] = parsed[robot][unit][5];
                                break;
                        }

                        // Empty slots keep the fields set above but stop here. The lookups below
                        // index dataTable.intTable by field 0, and a -1 there would throw.
                        if (parsed[robot][unit][0] <= -1) {
                            continue;
                        }

                        robots[robot][unit][7] = parsed[robot][unit][6];
                        // Fields 22 to 27 are the first six values of the type's intTable row
                        // scaled to the unit's level, each passed with its own column index to
                        // scaleByLevel. Fields 8 to 13 start as copies of them.
                        robots[robot][unit][22] = statCalc.scaleByLevel(dataTable.intTable[robots[robot][unit][0]][0], robots[robot][unit][6], 0);
                        robots[robot][unit][23] = statCalc.scaleByLevel(dataTable.intTable[robots[robot][unit][0]][1], robots[robot][unit][6], 1);
                        robots[robot][unit][24] = statCalc.scaleByLevel(dataTable.intTable[robots[robot][unit][0]][2], robots[robot][unit][6], 2);
                        robots[robot][unit][25] = statCalc.scaleByLevel(dataTable.intTable[robots[robot][unit][0]][3], robots[robot][unit][6], 3);
                        robots[robot][unit][26] = statCalc.scaleByLevel(dataTable.intTable[robots[robot][unit][0]][4], robots[robot][unit][6], 4);
                        robots[robot][unit][27] = statCalc.scaleByLevel(dataTable.intTable[robots[robot][unit][0]][5], robots[robot][unit][6], 5);
                        robots[robot][unit][8] = robots[robot][unit][22];
                        robots[robot][unit][9] = robots[robot][unit][23];
                        robots[robot][unit][10] = robots[robot][unit][24];
                        robots[robot][unit][11] = robots[robot][unit][25];
                        robots[robot][unit][12] = robots[robot][unit][26];
                        robots[robot][unit][13] = robots[robot][unit][27];
                        // Field 14 takes column 6 of the type row unscaled, and field 28 mirrors
                        // it.
                        robots[robot][unit][14] = dataTable.intTable[robots[robot][unit][0]][6];
                        robots[robot][unit][28] = robots[robot][unit][14];
                        // Parsed field 7 goes to both 15 and 29. Parsed fields 8 to 22 fill output
                        // fields 30 to 44 in the listed order, which is not one to one: 30 takes
                        // 11, 31 takes 16 and 33 takes 8.
                        robots[robot][unit][15] = parsed[robot][unit][7];
                        robots[robot][unit][29] = parsed[robot][unit][7];
                        robots[robot][unit][30] = parsed[robot][unit][11];
                        robots[robot][unit][31] = parsed[robot][unit][16];
                        robots[robot][unit][32] = parsed[robot][unit][15];
                        robots[robot][unit][33] = parsed[robot][unit][8];
                        robots[robot][unit][34] = parsed[robot][unit][9];
                        robots[robot][unit][35] = parsed[robot][unit][10];
                        robots[robot][unit][36] = parsed[robot][unit][12];
                        robots[robot][unit][37] = parsed[robot][unit][13];
                        robots[robot][unit][38] = parsed[robot][unit][14];
                        robots[robot][unit][39] = parsed[robot][unit][17];
                        robots[robot][unit][40] = parsed[robot][unit][18];
                        robots[robot][unit][41] = parsed[robot][unit][19];
                        robots[robot][unit][42] = parsed[robot][unit][20];
                        robots[robot][unit][43] = parsed[robot][unit][21];
                        robots[robot][unit][44] = parsed[robot][unit][22];
                        // Fields 45 and 46 both hold the key from parsed field 1, the same value
                        // the -1 lookups above compare with stats[..][..][45].
                        robots[robot][unit][45] = robots[robot][unit][46] = parsed[robot][unit][1];
                        robots[robot][unit][21] = robots[robot][unit][20] = robots[robot][unit][19] = robots[robot][unit][18] = robots[robot][unit][17] = 0;
                        robots[robot][unit][16] = 2;
                    }
                }

                // robotData is replaced only after every unit is built, so a failure above leaves
                // the previous set in place.
                this.robotData = robots;
                return 0;
            } catch (Exception ex) {
                System.out.println(new StringBuffer("getRobotsFromScript Exception! ").append(ex).toString());
                return 1;
            }
        }
    }

    /**
     * mode 0 loads source as a resource path, and mode 1 treats source itself as the text. With
     * ids, row i is the record whose header is open + ids[i] + close, running up to the next open;
     * the row stays null when that header is absent. Without ids there is one row per close
     * character, each holding the text from that close to the next open, in file order. The result
     * is null when ids is null and the text has no close character.
     */
    private String[][] parseRecords(String source, int mode, int[] ids, String open, String close) {
        String[][] result = null;
        String text = null;
        int count = 0;
        int closeIndex = -1;
        switch (mode) {
            case 0:
                text = this.loader.loadString(source);
                break;
            case 1:
                text = source;
        }

        if (ids != null) {
            result = new String[ids.length][];

            for (int row = 0; row < ids.length; row++) {
                int start;
                if ((start = text.indexOf(new StringBuffer().append(open).append(ids[row]).append(close).toString())) != -1) {
                    int end;
                    // The search for the end starts one past the header's own open character, so
                    // it finds the next record's header.
                    if ((end = text.indexOf(open, start + 1)) == -1) {
                        end = text.length();
                    }

                    // The body starts after the header, whose length is the id's digit count plus
                    // two for one-character brackets, so "[12]" skips four characters.
                    StringBuffer buffer = new StringBuffer(text.substring(start + Integer.toString(ids[row]).length() + 2, end));

                    for (int pos = 0; pos < buffer.length(); pos++) {
                        char ch;
                        // Deleting a character shifts the rest left, so pos steps back to test the
                        // character that moved into its place.
                        if ((ch = buffer.charAt(pos)) == '\r' || ch == '\n') {
                            buffer.deleteCharAt(pos);
                            pos--;
                        }
                    }

                    result[row] = this.splitStrings(buffer, ',');
                }
            }
        } else if ((count = countChar(text, close.charAt(0))) > 0) {
            result = new String[count][];

            for (int row = 0; row < count; row++) {
                // closeIndex carries over between rows, so each pass moves on to the next close
                // character.
                if ((closeIndex = text.indexOf(close, closeIndex + 1)) != -1) {
                    int end;
                    if ((end = text.indexOf(open, closeIndex + 1)) == -1) {
                        end = text.length();
                    }

                    StringBuffer strBuff = new StringBuffer(text.substring(closeIndex + 1, end));
                    for (int pos = 0; pos < strBuff.length(); pos++) {
                        char ch;
                        if ((ch = strBuff.charAt(pos)) == '\r' || ch == '\n') {
                            strBuff.deleteCharAt(pos);
                            pos--;
                        }
                    }

                    result[row] = this.splitStrings(strBuff, ',');
                }
            }
        }

        return result;
    }

    /**
     * Selects records the same way as parseRecords but splits each body into ints. An empty ids
     * array gives an empty table rather than null.
     */
    public final int[][] parseIntTable(String source, int mode, int[] ids, String open, String close) {
        int[][] result = null;
        String text = null;
        int count = 0;
        int closeIndex = -1;
        switch (mode) {
            case 0:
                text = this.loader.loadString(source);
                break;
            case 1:
                text = source;
        }

        if (ids != null) {
            result = new int[ids.length][];

            for (int row = 0; row < ids.length; row++) {
                // header length grows with the number of digits in the id
                int offset = 3;

                // Adds one for each extra digit: 123 becomes 12 and then 1, leaving offset 5, the
                // length of "[123]".
                for (int rest = ids[row]; rest >= 10; offset++) {
                    rest /= 10;
                }

                int start;
                if ((start = text.indexOf(new StringBuffer().append(open).append(ids[row]).append(close).toString())) != -1) {
                    int end;
                    if ((end = text.indexOf(open, start + 1)) == -1) {
                        end = text.length();
                    }

                    StringBuffer buffer = new StringBuffer(text.substring(start + offset, end));

                    for (int pos = 0; pos < buffer.length(); pos++) {
                        char ch;
                        if ((ch = buffer.charAt(pos)) == '\r' || ch == '\n') {
                            buffer.deleteCharAt(pos);
                            pos--;
                        }
                    }

                    result[row] = this.splitInts(buffer, ',');
                }
            }
        } else if ((count = countChar(text, close.charAt(0))) > 0) {
            result = new int[count][];

            for (int row = 0; row < count; row++) {
                if ((closeIndex = text.indexOf(close, closeIndex + 1)) != -1) {
                    int end;
                    if ((end = text.indexOf(open, closeIndex + 1)) == -1) {
                        end = text.length();
                    }

                    StringBuffer strBuff = new StringBuffer(text.substring(closeIndex + 1, end));
                    for (int pos = 0; pos < strBuff.length(); pos++) {
                        char ch;
                        if ((ch = strBuff.charAt(pos)) == '\r' || ch == '\n') {
                            strBuff.deleteCharAt(pos);
                            pos--;
                        }
                    }

                    result[row] = this.splitInts(strBuff, ',');
                }
            }
        }

        return result;
    }

    /**
     * Selects records the same way as parseRecords, with byte values. It returns null at once when
     * BattleCanvas.checkSeedA0() is true, and an empty ids array also gives null.
     */
    private byte[][] parseByteTable(String source, int mode, int[] ids, String open, String close) {
        if(BattleCanvas.checkSeedA0()) return null;
        byte[][] result = null;
        String text = null;
        int count = 0;
        int closeIndex = -1;
        switch (mode) {
            case 0:
                text = this.loader.loadString(source);
                break;
            case 1:
                text = source;
        }

        if (ids != null) {
            if (ids.length > 0) {
                result = new byte[ids.length][];

                for (int row = 0; row < ids.length; row++) {
                    int start;
                    if ((start = text.indexOf(new StringBuffer().append(open).append(ids[row]).append(close).toString())) != -1) {
                        int end;
                        if ((end = text.indexOf(open, start + 1)) == -1) {
                            end = text.length();
                        }

                        // The fixed 3 skips a header such as "[4]" with a one-digit id and
                        // one-character brackets.
                        StringBuffer buffer = new StringBuffer(text.substring(start + 3, end));

                        for (int pos = 0; pos < buffer.length(); pos++) {
                            char ch;
                            if ((ch = buffer.charAt(pos)) == '\r' || ch == '\n') {
                                buffer.deleteCharAt(pos);
                                pos--;
                            }
                        }

                        result[row] = this.splitBytes(buffer, ',');
                    }
                }
            }
        } else if ((count = countChar(text, close.charAt(0))) > 0) {
            result = new byte[count][];

            for (int row = 0; row < count; row++) {
                if ((closeIndex = text.indexOf(close, closeIndex + 1)) != -1) {
                    int end;
                    if ((end = text.indexOf(open, closeIndex + 1)) == -1) {
                        end = text.length();
                    }

                    StringBuffer strBuff = new StringBuffer(text.substring(closeIndex + 1, end));
                    for (int pos = 0; pos < strBuff.length(); pos++) {
                        char ch;
                        if ((ch = strBuff.charAt(pos)) == '\r' || ch == '\n') {
                            strBuff.deleteCharAt(pos);
                            pos--;
                        }
                    }

                    result[row] = this.splitBytes(strBuff, ',');
                }
            }
        }

        return result;
    }

    /**
     * Selects records the same way as parseRecords, with short values. As in parseByteTable, an
     * empty ids array gives null.
     */
    private short[][] parseShortTable(String source, int mode, int[] ids, String open, String close) {
        short[][] result = null;
        String text = null;
        int count = 0;
        int closeIndex = -1;
        switch (mode) {
            case 0:
                text = this.loader.loadString(source);
                break;
            case 1:
                text = source;
        }

        if (ids != null) {
            if (ids.length > 0) {
                result = new short[ids.length][];

                for (int row = 0; row < ids.length; row++) {
                    // The header length is 3 for ids 0 to 9 and 4 for 10 and up, so "[15]" is
                    // skipped whole; ids need at most two digits.
                    int offset = ids[row] >= 10 ? 4 : 3;
                    int start;
                    if ((start = text.indexOf(new StringBuffer().append(open).append(ids[row]).append(close).toString())) != -1) {
                        int end;
                        if ((end = text.indexOf(open, start + 1)) == -1) {
                            end = text.length();
                        }

                        StringBuffer buffer = new StringBuffer(text.substring(start + offset, end));

                        for (int pos = 0; pos < buffer.length(); pos++) {
                            char ch;
                            if ((ch = buffer.charAt(pos)) == '\r' || ch == '\n') {
                                buffer.deleteCharAt(pos);
                                pos--;
                            }
                        }

                        result[row] = this.splitShorts(buffer, ',');
                    }
                }
            }
        } else if ((count = countChar(text, close.charAt(0))) > 0) {
            result = new short[count][];

            for (int row = 0; row < count; row++) {
                if ((closeIndex = text.indexOf(close, closeIndex + 1)) != -1) {
                    int end;
                    if ((end = text.indexOf(open, closeIndex + 1)) == -1) {
                        end = text.length();
                    }

                    StringBuffer strBuff = new StringBuffer(text.substring(closeIndex + 1, end));
                    for (int pos = 0; pos < strBuff.length(); pos++) {
                        char ch;
                        if ((ch = strBuff.charAt(pos)) == '\r' || ch == '\n') {
                            strBuff.deleteCharAt(pos);
                            pos--;
                        }
                    }

                    result[row] = this.splitShorts(strBuff, ',');
                }
            }
        }

        return result;
    }

    /**
     * Makes one string per separator from the text before it, and text after the last separator is
     * dropped, so "a,b,c" gives {"a","b"}. A space, carriage return or line feed moves the start
     * of the current field forward, which drops blanks at the front of a field.
     */
    private String[] splitStrings(StringBuffer buffer, char separator) {
        String[] parts = new String[countBufferChar(buffer, separator)];
        int count = 0;
        int start = 0;

        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == separator) {
                char[] chars = new char[i - start];
                buffer.getChars(start, i, chars, 0);
                start = i;
                parts[count++] = new String(chars);
                start++;
            } else if (buffer.charAt(i) == ' ' || buffer.charAt(i) == '\r' || buffer.charAt(i) == '\n') {
                start++;
            }
        }

        return parts;
    }

    /**
     * Makes one int per separator, and trailing text without a separator is ignored, so "1,2,3"
     * gives {1,2}. Line breaks move the field start as in splitStrings but spaces do not, so a
     * blank inside a field throws NumberFormatException. An empty field throws as well.
     */
    private int[] splitInts(StringBuffer buffer, char separator) {
        int[] values = new int[countBufferChar(buffer, separator)];
        int count = 0;
        int start = 0;

        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == separator) {
                char[] chars = new char[i - start];
                buffer.getChars(start, i, chars, 0);
                start = i;
                values[count++] = Integer.parseInt(new String(chars));
                start++;
            } else if (buffer.charAt(i) == '\r' || buffer.charAt(i) == '\n') {
                start++;
            }
        }

        return values;
    }

    /**
     * Makes one byte per separator with no blank skipping. Each value must lie in -128..127, or
     * Byte.parseByte throws.
     */
    private byte[] splitBytes(StringBuffer buffer, char separator) {
        byte[] values = new byte[countBufferChar(buffer, separator)];
        int count = 0;
        int start = 0;

        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == separator) {
                char[] chars = new char[i - start];
                buffer.getChars(start, i, chars, 0);
                start = i;
                values[count++] = Byte.parseByte(new String(chars));
                start++;
            }
        }

        return values;
    }

    /**
     * Makes one short per separator with no blank skipping. Each value must lie in -32768..32767,
     * or Short.parseShort throws.
     */
    private short[] splitShorts(StringBuffer buffer, char separator) {
        short[] values = new short[countBufferChar(buffer, separator)];
        int count = 0;
        int start = 0;

        for (int i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == separator) {
                char[] chars = new char[i - start];
                buffer.getChars(start, i, chars, 0);
                start = i;
                values[count++] = Short.parseShort(new String(chars));
                start++;
            }
        }

        return values;
    }

    /**
     * Used to size arrays before records are parsed.
     */
    private static int countChar(String str, char chr) {
        int count = 0;

        for (int i = 0; i < str.length(); ++i) {
            if (str.charAt(i) == chr) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Gives each split helper its exact output length.
     */
    private static int countBufferChar(StringBuffer buffer, char chr) {
        int count = 0;

        for (int i = 0; i < buffer.length(); ++i) {
            if (buffer.charAt(i) == chr) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Loop counter used by loadRobots; after a successful run it holds the number of description
     * records.
     */
    public int index;
    /**
     * Number of sections in the last robot text buildRobots parsed, which is the first dimension
     * of robotData.
     */
    public int robotCount;
    /**
     * Two values from the level header, set by loadLevel.
     */
    public int[] cursorStart;
    /**
     * Two by two bytes from the level header, filled row by row by loadLevel.
     */
    public byte[][] relations;
    /**
     * Both this and weights stay null until initDefaults runs past its early return.
     */
    public byte[] offsets;
    public int[] weights;
    /**
     * First field of the label record read by loadVariants kind 0; labelB is the same for kind 1.
     */
    public String labelA;
    public String labelB;
    /**
     * Raw text from loadText.
     */
    public String resourceText;
    /**
     * One value per brace marker, from loadDigits.
     */
    public int[] digits;
    /**
     * digits.length by the '[' count; every digit's row shares the same row arrays.
     */
    public int[][][] animFrames;
    /**
     * Set by loadLevel and replaced by loadVariants kind 2. It is null for a level whose header
     * has a block count of 0.
     */
    public int[][] blockTable;
    /**
     * One row per frame id of the current level, from loadLevel.
     */
    public int[][] frameTable;
    public int[] palette;
    /**
     * The caller's array from loadScene, kept by reference.
     */
    public byte[] frameFlags;
    /**
     * For each robot and unit, 47 ints laid out by buildRobots; -1 in field 0 marks an empty unit.
     */
    public int[][][] robotData;
    /**
     * Rows loaded by loadVariants kind 0; altVariants holds those of kind 1.
     */
    public int[][] variants;
    public int[][] altVariants;
    /**
     * Rows 0, 1 and 2 of the type table, from loadTypeTables, together with the next two fields.
     */
    public byte[] levelMultipliers;
    public byte[] damageFactors;
    public short[] shortValues;
    /**
     * Whole tables from loadMapSets; baseBytes is only the first record of its file.
     */
    public byte[][] aiTypes;
    public byte[][] actionOptions;
    public byte[] baseBytes;
    /**
     * Tiles cut by loadBigMap in row-major order; tileWidth and tileHeight are their shared size.
     */
    public Image[] bigMapTiles;
    public int tileWidth;
    public int tileHeight;

    /**
     * mapSize[0] times mapSize[1] cell bytes from loadMapInfo.
     */
    public byte[] mapCells;
    /**
     * Grid whose row and column counts come from the map info text.
     */
    public short[][] tileCodes;
    /**
     * Extra rows of varying length, or null when the map declares none.
     */
    public byte[][] mapExtra;
    public byte[] mapSize;
    /**
     * Used for most reads; loadLevel, loadScene and loadText go through ResourceLoader.instance
     * instead.
     */
    private ResourceLoader loader;

    /**
     * Only stores the loader; every data field stays null or 0 until its load method runs.
     */
    public GameDataLoader(ResourceLoader resourceLoader) {
        this.loader = resourceLoader;
    }
}
