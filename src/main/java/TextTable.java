/**
 * Holds a short table and a name list, both set by reference through setData.
 */
public final class TextTable
{
        
    public short[][] shortTable;
    public String[] names;

    public final void setData(final short[][] shortTable, final String[] names) {
        this.shortTable = shortTable;
        this.names = names;
    }
}
