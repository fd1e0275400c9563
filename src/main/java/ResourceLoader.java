/*
 * Reads bundled resources through BattleCanvas.openResource into a byte array, rearranges the bits
 * of every byte with swapBits, and turns the result into an Image or a UTF-8 string. A failure
 * while reading ends as null rather than an exception.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    /**
     * Shared instance; the class keeps no instance state, so one object serves all callers.
     */
    public static ResourceLoader instance = new ResourceLoader();

    public final Image loadImage(String path) throws IOException {
        byte[] data = null;
        try {
            data = this.readResource(path);
        } catch (Exception e) {
            return null;
        }
        if (data == null) {
            return null;
        }
        return Image.createImage(data, 0, data.length);
    }

    public final String loadString(String path) {
        byte[] data = this.readResource(path);
        try {
            // Drops the first three bytes. A null read or fewer than three bytes throws inside the
            // try and ends as null after the message.
            return new String(data, 3, data.length - 3, "UTF-8");
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("ResourceLoader's load_Str() Exception! ").append(e).toString());
            return null;
        }
    }

    private byte[] readResource(String path) {
        byte[] result = null;
        int length = 0;
        try {
            InputStream is = BattleCanvas.openResource(this.getClass(), path);
            DataInputStream dis = new DataInputStream(is);
            length = dis.available();
            if (length == 0) {
                // available() gave no size: count the bytes, then reopen the resource
                length = 0;
                while (dis.read() != -1) {
                    ++length;
                }
                dis.close();
                is = BattleCanvas.openResource(this.getClass(), path);
                dis = new DataInputStream(is);
            }
            if (length > 0) {
                byte[] buffer = new byte[length];
                dis.readFully(buffer);
                result = swapBits(buffer);
            }
            dis.close();
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    // swaps bits 0-2 with bits 3-5 of every byte
    private static byte[] swapBits(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            // Bits 6 and 7 stay. Example: 0x0A (00 001 010) becomes 0x11 (00 010 001). The array
            // is changed in place and returned.
            data[i] = (byte) ((data[i] & 192) | ((data[i] >> 3) & 7) | ((data[i] & 7) << 3));
        }
        return data;
    }
}
