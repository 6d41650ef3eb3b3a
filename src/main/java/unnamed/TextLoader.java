/*
 * load only records the shared static resource path. startLoading reads every string into
 * `strings` using a short count followed by readUTF entries. Until that cache is filled, getText
 * reopens the resource on each call. In that case it reads the 4-byte offset at index i from the
 * table after the count, seeks to it, and decodes a short-length-prefixed UTF-8 string with "\n"
 * escapes turned into newlines.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TextLoader {

    public String[] strings;

    public static String resourcePath = null;

    public final void load(String resource) {
        resourcePath = resource;
    }

    private String readString(DataInputStream s) {
        String str = null;
        try {
            byte[] data;
            // The length prefix is a short, followed by that many UTF-8 bytes.
            short length = s.readShort();
            data = new byte[length];
            s.readFully(data);
            str = new String(data, "UTF-8");
            str = unescapeNewlines(str);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    private String lookupString(int index) {
        String str = null;
        DataInputStream s = GameCanvas.openResource(TextLoader.resourcePath);
        try {
            // a 2-byte count is followed by a table of 4-byte string offsets
            int offset = 2 + (index << 2);
            s.skip(offset);
            int stringOffset = s.readInt();
            offset += 4;
            s.skip(stringOffset - offset);
            str = this.readString(s);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed in the finally block, including after a failed read.
                s.close();
            } catch (IOException e) {
            }
        }
        return str;
    }

    public final void startLoading() {
        this.strings = TextLoader.openStringArray();
    }

    private static String[] openStringArray() {
        String[] sts = null;
        InputStream i = GameCanvas.instance.getClass().getResourceAsStream(TextLoader.resourcePath);
        DataInputStream s = new DataInputStream(i);
        try {
            sts = TextLoader.readStringArray(s);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Closing is skipped when the resource was not found.
                if (i != null) {
                    s.close();
                }
            } catch (IOException e) {
            }
        }
        return sts;
    }

    public static final String[] readStringArray(DataInputStream s) throws IOException {
        String[] sts = null;
        short len;
        len = s.readShort();
        // The short count sets the array size, and each entry is read by readUTF, which uses its
        // own 2-byte length.
        sts = new String[len];
        int n0 = 0;
        for (n0 = 0; n0 < len; n0++)
            sts[n0] = s.readUTF();
        return sts;
    }

    public final String getText(int index) {
        if (this.strings != null)
            return this.strings[index];
        return this.lookupString(index);
    }

    private static String unescapeNewlines(String str) {
        StringBuffer str1 = new StringBuffer();
        int n0 = 0;
        for (n0 = 0; n0 < str.length(); n0++)
            if (str.charAt(n0) == '\\') {
                if (n0 < str.length() - 1 && str.charAt(n0 + 1) == 'n') {
                    str1.append('\n');
                    n0++;
                }
            } else
                str1.append(str.charAt(n0));
        return str1.toString();
    }
}
