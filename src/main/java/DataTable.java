/*
 * Holds the game's integer, byte, short, name and image tables given to load, and hands out row
 * copies. load builds a fresh outer byte array but fills it with the caller's own rows. getByteRow
 * and getIntRow therefore return new arrays that callers can change without touching the stored
 * tables.
 */
import javax.microedition.lcdui.Image;

public final class DataTable{
    public int[][] intTable;
    public byte[][] byteTable;
    public String[] names;
    public short[][] shortTable;
    public Image[] images;

    public final void load(int[][] intTable, byte[][] byteTable,
                           String[] stringArray, String[] names, short[][] shortTable, Image[] images, String[][] stringArray3, int[][] intArray){
        this.intTable = intTable;
        this.byteTable = new byte[byteTable.length][byteTable[0].length];
        byte b = 0;
        while(b < byteTable.length){
            this.byteTable[b] = byteTable[b];
            b++;
        }
        this.names = names;
        this.shortTable = shortTable;
        this.images = images;
    }

    public final byte[] getByteRow(final int type){
        final byte[] row = new byte[this.byteTable[type].length];
        byte b = 0;
        while (b <= row.length - 1) {
            row[b] = this.byteTable[type][b];
            ++b;
        }
        return row;
    }

    public final int[] getIntRow(final int type) {
        // Copies exactly the first seven entries of the row; a shorter row throws
        // ArrayIndexOutOfBoundsException.
        final int[] row = new int[7];
        for (int i = 0; i < row.length; ++i) {
            row[i] = this.intTable[type][i];
        }
        return row;
    }
}
