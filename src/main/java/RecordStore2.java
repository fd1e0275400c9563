/*
 * Persists game data in record recordId of a MIDP RecordStore. open must come first: it sets store
 * and recordExists, and each save then either replaces that record or, on a fresh store, adds it.
 * Saves encode with DataOutputStream and leave the store open. The load methods decode with
 * DataInputStream and close the store after a successful read, so reading again needs another
 * open. Errors are printed and swallowed, leaving loads to return defaults or earlier results;
 * reset deletes a store and reopens it empty.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

public final class RecordStore2 {
    public RecordStore store;
    /**
     * MIDP numbers the first record added to a store 1, so this matches what the addRecord branch
     * creates in a new store.
     */
    public int recordId = 1;
    /**
     * Makes each save method use setRecord (true) rather than addRecord (false); only open changes
     * it.
     */
    public boolean recordExists;
    public String[] strings;
    /**
     * Ints per actor row, matching the 47 columns of Actor.rows; saveActors and loadActors also
     * take 10 rows per actor.
     */
    public int columnCount = 47;
    /**
     * Last loadInts result. It is returned as is when getRecordSize fails, and is null before any
     * load.
     */
    public int[] ints;
    /**
     * Last loadIntGrid result; it is returned unchanged when getRecord gives no data to parse.
     */
    public int[][] intGrid;

    /**
     * Returns 0 when an existing store opened, 1 when storage is full and 3 on any other store
     * error. A missing store returns 2: creation is attempted, and 2 comes back whether or not it
     * succeeds. The 0 path sets recordExists and the 2 path clears it, so saves after a fresh
     * create append the first record.
     */
    public final int open(String name) {
        try {
            store = RecordStore.openRecordStore(name, false);
            recordExists = true;
            return 0;
        } catch (javax.microedition.rms.RecordStoreFullException e) {
            return 1;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            recordExists = false;
            try {
                store = RecordStore.openRecordStore(name, true);
                return 2;
            } catch (javax.microedition.rms.RecordStoreFullException full) {
                full.printStackTrace();
                return 2;
            } catch (javax.microedition.rms.RecordStoreException ex) {
                ex.printStackTrace();
                return 2;
            }
        } catch (javax.microedition.rms.RecordStoreException e) {
            return 3;
        }
    }

    /**
     * Returns the same codes as open but never creates the store and leaves recordExists as it is.
     */
    public final int openReadOnly(String name) {
        try {
            store = RecordStore.openRecordStore(name, false);
            return 0;
        } catch (javax.microedition.rms.RecordStoreFullException e) {
            return 1;
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            return 2;
        } catch (javax.microedition.rms.RecordStoreException e) {
            return 3;
        }
    }

    public final void close() {
        try {
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each string is written by writeUTF as a 2-byte length followed by its modified UTF-8 bytes,
     * back to back. A null array saves an empty record.
     */
    public final void saveStrings(String[] array) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        if (array != null) {
            for (int i = 0; i < array.length; i++) {
                try {
                    dataStream.writeUTF(array[i]);
                } catch (IOException e) {
                    System.out.println("save  string error");
                    e.printStackTrace();
                }
            }
        }
        try {
            dataStream.close();
        } catch (IOException e) {
            System.out.println("save game dos close error");
            e.printStackTrace();
        }
        byte[] data = byteStream.toByteArray();
        try {
            if (recordExists) {
                store.setRecord(recordId, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads exactly two strings, however many were saved, and closes the store right after
     * fetching the record. An element whose readUTF fails stays null, and both do when the record
     * can't be read.
     */
    public final String[] loadStrings() {
        byte[] data = null;
        try {
            strings = new String[2];
            data = store.getRecord(recordId);
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }
        if (data == null) {
            return strings;
        }
        ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
        DataInputStream dataStream = new DataInputStream(byteStream);
        if (strings != null) {
            for (int i = 0; i < strings.length; i++) {
                try {
                    strings[i] = dataStream.readUTF();
                } catch (IOException e) {
                    System.out.println("load string error");
                    e.printStackTrace();
                }
            }
        }
        try {
            dataStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strings;
    }

    /**
     * Writes each int as 4 big-endian bytes. Nothing is stored when array is null or when
     * BattleCanvas.checkSeedA0() returns true.
     */
    public final void saveInts(int[] array) {
        ByteArrayOutputStream byteStream = null;
        if (BattleCanvas.checkSeedA0()) {
            return;
        }
        if (array != null) {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);
            for (int i = 0; i < array.length; i++) {
                try {
                    dataStream.writeInt(array[i]);
                } catch (IOException e) {
                    System.out.println("save game dos wrint int error");
                    e.printStackTrace();
                }
            }
            try {
                dataStream.close();
            } catch (IOException e) {
                System.out.println("save game dos close error");
                e.printStackTrace();
            }
            byte[] data = byteStream.toByteArray();
            try {
                if (recordExists) {
                    store.setRecord(recordId, data, 0, data.length);
                } else {
                    store.addRecord(data, 0, data.length);
                }
            } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
                e.printStackTrace();
            } catch (javax.microedition.rms.RecordStoreException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Flattens every actor into one int array: column k of row j of actor i goes to k + j×47 +
     * i×470, so actor 1, row 2, column 16 lands at 580. Each actor must have at most 10 rows of at
     * least 47 columns. Nothing is saved when BattleCanvas.checkSeedA1() returns true.
     */
    public final void saveActors(Actor[] actors) {
        if (BattleCanvas.checkSeedA1()) {
            return;
        }
        int[] array = new int[actors.length * 10 * columnCount];
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < actors[i].rows.length; j++) {
                for (int k = 0; k < columnCount; k++) {
                    array[k + j * columnCount + i * 10 * columnCount] = actors[i].rows[j][k];
                }
            }
        }
        saveInts(array);
    }

    /**
     * Uses the saveActors layout, so actors.length and each actor's row count must not exceed what
     * was saved, or the index runs past the loaded array. When no ints could be read the actors
     * stay as they are.
     */
    public final void loadActors(Actor[] actors) {
        int[] array = loadInts();
        if (array == null) {
            return;
        }
        for (int i = 0; i < actors.length; i++) {
            for (int j = 0; j < actors[i].rows.length; j++) {
                for (int k = 0; k < columnCount; k++) {
                    actors[i].rows[j][k] = array[k + j * columnCount + i * 10 * columnCount];
                }
            }
        }
    }

    /**
     * Sizes the array from the record, so a 940-byte record gives 235 ints and any bytes past a
     * multiple of 4 are dropped. If getRecordSize fails, the ints of the previous call come back,
     * or null on the first call.
     */
    public final int[] loadInts() {
        byte[] data;
        try {
            ints = new int[store.getRecordSize(recordId) / 4];
            if ((data = store.getRecord(recordId)) != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dataStream = new DataInputStream(byteStream);
                if (ints != null) {
                    for (int i = 0; i < ints.length; i++) {
                        ints[i] = dataStream.readInt();
                    }
                }
                dataStream.close();
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ints;

    }

    /**
     * Writes rows back to back as 4-byte ints with a marker between rows and no row lengths, so
     * {{1,2},{3}} becomes 1, 2, marker, 3 in 16 bytes. Values must not equal the marker, or
     * loadIntGrid splits the row there.
     */
    public final void saveIntGrid(int[][] grid) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        if (grid != null) {
            for (int i = 0; i < grid.length; i++) {
                // rows are separated by a marker value
                if (i >= 1) {
                    try {
                        dataStream.writeInt(Integer.MAX_VALUE - 1);
                    } catch (IOException e) {
                        System.out.println("save Integer.MAX_VALUE - 1 wrint int error");
                        e.printStackTrace();
                    }
                }
                for (int j = 0; j < grid[i].length; j++) {
                    try {
                        dataStream.writeInt(grid[i][j]);
                    } catch (IOException e) {
                        System.out.println("save in[][] wrint int error");
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            dataStream.close();
        } catch (IOException e) {
            System.out.println("save game dos close error");
            e.printStackTrace();
        }
        byte[] data;
        if (grid == null) {
            // A null grid is stored as a single byte, which loadIntGrid can't read as an int, so
            // it answers with {{-1}}.
            data = new byte[]{-1};
        }else{
            data = byteStream.toByteArray();
        }
        try {
            if (recordExists) {
                store.setRecord(recordId, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Writes each byte row-major with no dimensions; loadByteGrid reads back only the first four,
     * as a 2×2 grid.
     */
    public final void saveByteGrid(byte[][] grid) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        if (grid != null) {
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    try {
                        dataStream.writeByte(grid[i][j]);
                    } catch (IOException e) {
                        System.out.println("save in[][] wrint int error");
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            dataStream.close();
        } catch (IOException e) {
            System.out.println("save game dos close error");
            e.printStackTrace();
        }
        byte[] data = byteStream.toByteArray();
        try {
            if (recordExists) {
                store.setRecord(recordId, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Fills [[a,b],[c,d]] from the first four bytes a to d. With fewer than four bytes saved the
     * read throws first, the grid comes back all 0, and the store stays open.
     */
    public final byte[][] loadByteGrid() {
        byte[][] grid = new byte[2][2];
        byte[] values = null;
        try {
            values = new byte[4];
            byte[] encoded = store.getRecord(recordId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(encoded);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < values.length; i++) {
                values[i] = dataStream.readByte();
            }
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    grid[i][j] = values[i * 2 + j];
                }
            }
            dataStream.close();
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return grid;
    }

    /**
     * Writes each short as 2 bytes, row-major, with no dimensions, so the reader must supply them.
     */
    public final void saveShortGrid(short[][] grid) {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataStream = new DataOutputStream(byteStream);
        if (grid != null) {
            for (int i = 0; i < grid.length; i++) {
                for (int j = 0; j < grid[i].length; j++) {
                    try {
                        dataStream.writeShort(grid[i][j]);
                    } catch (IOException e) {
                        System.out.println("save in[][] wrint int error");
                        e.printStackTrace();
                    }
                }
            }
        }
        try {
            dataStream.close();
        } catch (IOException e) {
            System.out.println("save game dos close error");
            e.printStackTrace();
        }
        byte[] data = byteStream.toByteArray();
        try {
            if (recordExists) {
                store.setRecord(recordId, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads every short in the record, then fills a maxX × maxY grid row-major from index i×maxY +
     * j, so with maxY 3, cell [1][2] takes value 5. Fewer than maxX×maxY saved shorts throws
     * ArrayIndexOutOfBoundsException, which none of the catches here handles; extra shorts are
     * ignored.
     */
    public final short[][] loadShortGrid(int maxX, int maxY) {
        short[][] outgrid = new short[maxX][maxY];
        short[] values = null;
        try {
            values = new short[store.getRecordSize(recordId) / 2];
            byte[] encoded = store.getRecord(recordId);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(encoded);
            DataInputStream dataStream = new DataInputStream(byteStream);
            for (int i = 0; i < values.length; i++) {
                values[i] = dataStream.readShort();
            }
            for (int i = 0; i < outgrid.length; i++) {
                for (int j = 0; j < outgrid[i].length; j++) {
                    outgrid[i][j] = values[i * maxY + j];
                }
            }
            dataStream.close();
            store.closeRecordStore();
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.InvalidRecordIDException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return outgrid;
    }

    /**
     * Rebuilds the grid from the saveIntGrid format. Returns null when BattleCanvas.checkSeedA0()
     * is true or the record id is invalid, and {{-1}} when the ints can't be read.
     */
    public final int[][] loadIntGrid() {
        int length = 1;
        byte[] encoded = null;
        if (BattleCanvas.checkSeedA0()) {
            return null;
        }
        int[] values = null;
        try {
            length = store.getRecordSize(recordId) / 4;
            // A record of 1 to 3 bytes still gets one slot, so readInt runs out of data and the
            // IOException branch returns {{-1}}.
            values = new int[length == 0 ? 1 : length];
            if ((encoded = store.getRecord(recordId)) != null) {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(encoded);
                DataInputStream dataStream = new DataInputStream(byteStream);
                int rowCount = 1;
                int rowLength = 0;
                for (int i = 0; i < values.length; i++) {
                    values[i] = dataStream.readInt();
                }

                // Each marker starts one more row, so 1, 2, marker, 3 gives two rows.
                for (int i = 0; i < values.length; i++) {
                    if (values[i] == Integer.MAX_VALUE - 1) {
                        rowCount++;
                    }
                }

                intGrid = new int[rowCount][];
                int j = 0;
                // A marker closes the row counted so far, and the final value closes the last row,
                // so 1, 2, marker, 3 gives lengths 2 and 1.
                for (int i = 0; i < values.length; i++) {
                    if (values[i] != Integer.MAX_VALUE - 1) {
                        rowLength++;
                        if (i == values.length - 1) {
                            intGrid[j++] = new int[rowLength];
                        }
                    } else {
                        intGrid[j++] = new int[rowLength];
                        rowLength = 0;
                    }
                }
                // With no marker, the loop above has already made row 0 at this length; this
                // allocates it again at the same size.
                if (rowCount == 1) {
                    intGrid[0] = new int[rowLength];
                }
                int col = 0;
                int row = 0;
                int i = 0;
                // Skips each marker by advancing i past it and restarting col at 0 in the next
                // row; col++ then moves past the value just written. For 1, 2, marker, 3 this
                // fills [0][0]=1, [0][1]=2 and [1][0]=3.
                for (; i < values.length; i++, col++) {
                    if (values[i] == Integer.MAX_VALUE - 1) {
                        col = 0;
                        row++;
                        i++;
                    }
                    intGrid[row][col] = values[i];
                }
                dataStream.close();
                store.closeRecordStore();
            }
        } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
            e.printStackTrace();
        } catch (javax.microedition.rms.InvalidRecordIDException e) {
            return null;
        } catch (javax.microedition.rms.RecordStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            return new int[][]{{-1}};
        }

        return intGrid;
    }

    /**
     * MIDP refuses to delete a store that is still open, so it is closed first, unless a load
     * method has closed it already.
     */
    private void deleteStore(String name) {
        // When BattleCanvas.checkSeedA1() is true, the store is left in place.
        if (BattleCanvas.checkSeedA1()) {
            return;
        }
        try {
            try {
                store.closeRecordStore();
            } catch (javax.microedition.rms.RecordStoreNotOpenException e) {
                // already closed by a load method
            }
            RecordStore.deleteRecordStore(name);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
            System.out.println("delete RecordStore not found error");
            e.printStackTrace();
        } catch (javax.microedition.rms.RecordStoreException e) {
            System.out.println("delete RecordStore error");
            e.printStackTrace();
        }
    }

    /**
     * After the delete, open finds no store, creates it and clears recordExists, so the next save
     * adds record 1 again; if checkSeedA1() skipped the delete, the existing store opens instead.
     * open's result code is dropped.
     */
    public final void reset(String name) {
        deleteStore(name);
        open(name);
    }
}
