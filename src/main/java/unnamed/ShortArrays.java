/*
 * Reads text resources into arrays of lines, and builds arrays for callers: a short array filled
 * with one value, and a list of points along a straight line. readLines reads the resource byte by
 * byte through readLine, which collects bytes up to a newline and turns them into a String with
 * decodeUtf.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class ShortArrays {

    public static String[] readLines(String path) {
        Vector lines = new Vector();
        InputStream in = GameCanvas.instance.getClass().getResourceAsStream(path);
        String line = null;

        // A missing resource makes getResourceAsStream return null, so readLine fails at once,
        // returns null, and the result is an empty array. An undecodable line also ends reading
        // early.
        do {
            line = ShortArrays.readLine(in);

            if (line != null) {
                lines.addElement(line);
            }
        } while (line != null);

        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException e) {
        }

        String[] result = new String[lines.size()];

        for (int i = 0; i < result.length; ++i) {
            result[i] = (String) lines.elementAt(i);
        }

        return result;
    }

    /**
     * Returns the next line without its terminator, "" for an empty line, and null at end of
     * stream. Any exception, such as a missing resource, also returns null.
     */
    private static String readLine(InputStream in) {
        try {
            // ByteArrayOutputStream 初始化
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int c = 0;

            while((c = in.read()) != -1 && c != '\n') {
                // Carriage returns are dropped wherever they appear, so CRLF and LF endings read
                // the same.
                if (c != '\r') {
                    byteArrayOutputStream.write(c);
                }
            }

            byteArrayOutputStream.close();
            byte[] bytes = byteArrayOutputStream.toByteArray();
            // A file ending in a newline yields no extra empty line, because the next call reads
            // -1 at once with no bytes and returns null.
            String str = (bytes.length > 0) ? decodeUtf(bytes) : ((c != -1) ? "" : null);
            return str;
        } catch (Exception ex) {
            return null;
        }
    }


    private static String decodeUtf(byte[] bytes) {
        if (bytes == null) {
            return null;
        } else {
            try {
                // prefix the length so that readUTF can decode the bytes
                int length = bytes.length;
                byte[] framed = new byte[length + 2];
                framed[0] = (byte) (length >>> 8);
                framed[1] = (byte) length;
                System.arraycopy(bytes, 0, framed, 2, length);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(framed);
                DataInputStream dataStream = new DataInputStream(byteStream);
                String text = dataStream.readUTF();
                return text;
            } catch (Exception ex) {
                return null;
            }
        }
    }

    public static short[] filled(int length, short value) {
        short[] array = new short[length];

        for (int i = 0; i < array.length; ++i) {
            array[i] = value;
        }

        return array;
    }

    public static final int[][] buildPath(int x1, int y1, int x2, int y2) {
        // One point per 4 units of the longer axis distance. steps is a divisor below, so the
        // endpoints must lie at least 4 apart on some axis.
        int steps = Math.abs(x2 - x1) > Math.abs(y2 - y1) ? Math.abs(x2 - x1) : Math.abs(y2 - y1);
        steps >>= 2;
        int endY = y2;
        int endX = x2;
        int startY = y1;
        int startX = x1;
        // keeps the slope division away from a zero horizontal distance
        if (x1 == endX) {
            endX--;
        }
        int slope;
        int intercept;
        int[][] points;

        // The longer axis is stepped evenly and the other coordinate is computed from the line.
        // For (0,0) to (40,20), steps is 10, stepX 4, slope 32768 and intercept 0, so point 1 is
        // (4, 2).
        if (Math.abs(endX - startX) > Math.abs(endY - startY)) {
            int stepX = (endX - startX) / steps;
            points = new int[steps + 1][2];
            // slope and intercept in 16.16 fixed point
            slope = 65536 * (endY - startY) / (endX - startX);
            intercept = endY * 65536 - slope * endX;

            for (int i = 0; i < points.length; ++i) {
                points[i][0] = startX + stepX * i;
                // Products with 65536 must fit in an int, which bounds the usable coordinate
                // range.
                points[i][1] = (slope * points[i][0] + intercept) / 65536;
            }

            // Integer steps can fall short of the end, so both endpoints are pinned. With dx 42
            // and 10 steps, point 10 would sit at 40 and is set to 42.
            points[0][0] = startX;
            points[0][1] = startY;
            points[points.length - 1][0] = endX;
            points[points.length - 1][1] = endY;
            return points;
        }

        int stepY = (endY - startY) / steps;
        points = new int[steps + 1][2];
        slope = 65536 * (endY - startY) / (endX - startX);
        intercept = endY * 65536 - slope * endX;

        for (int i = 0; i < points.length; ++i) {
            points[i][1] = startY + stepY * i;
            points[i][0] = (points[i][1] * 65536 - intercept) / slope;
        }

        points[0][0] = startX;
        points[0][1] = startY;
        points[points.length - 1][0] = endX;
        points[points.length - 1][1] = endY;
        return points;
    }
}
