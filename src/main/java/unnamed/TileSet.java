/*
 * Decodes image frames from three packed resources into the images array, a batch at a time. The
 * constructor reads the index header, which gives the frame count and, when the lowest flag bit is
 * set, each frame's data offset, and it sizes the per-frame arrays. addTile marks frames in the
 * loadedBits bitmask, and each isReady call hands the work to loadNextPng or loadNextRgb. On a
 * pass's first call these load palettes and open streams, then they walk frames in rising index
 * order from lastIndex plus one, reading forward with skipBytes. Each processed frame clears its
 * bit and raises loadedCount, and when that reaches pendingCount the pass releases its streams and
 * buffers and both counters return to zero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Loads frames on demand, either as rebuilt PNG files or as palette-indexed RGB data, depending on
 * bit 1 of the index header flags. Callers mark frames with addTile and then call isReady
 * until it returns true.
 */
public final class TileSet {

    /**
     * images[i] holds frame i once decoded. Frames whose stored width is 0 are counted as loaded
     * but stay null.
     */
    protected Image[] images;
    /**
     * Static, so every TileSet shares it. It holds 11 bytes per frame, is built at the start of a
     * PNG pass and is set to null at its end.
     */
    private static byte[][] frameTable;
    /**
     * Reused for every rebuilt PNG. bufferSize, the size of the largest frame's file, is computed
     * on the first PNG pass and kept, while the buffer itself is freed at the end of each pass.
     */
    private byte[] buffer;
    private int bufferSize;

    private static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};

    /**
     * Read from the index header. Its lowest bit selects palette-indexed RGB mode, in which the
     * index file also stores the offsets.
     */
    private int flags;
    private String indexName;
    private String dataName;
    private String imageName;

    private byte[] loadedBits;

    /**
     * pendingCount is the number of requests in the current pass and loadedCount how many of them
     * are processed. A pass is complete when loadedCount reaches pendingCount.
     */
    private int pendingCount;
    private int loadedCount;
    /**
     * Each call processes at most the ceiling of pendingCount over batchSize frames. At 1 that
     * covers all pending frames, so one call can finish a pass.
     */
    private int batchSize = 1;
    /**
     * Index of the last frame read from the open data stream. -1 means no pass is running, so the
     * next isReady call reopens and reparses the resource files first.
     */
    private int lastIndex = -1;

    private int frameCount;
    /**
     * Number of the RGB data file the open stream reads. -1 makes the next frame reopen its file.
     */
    private int lastAtlas = -1;

    /**
     * PNG mode keeps each palette's stored chunk bytes here, with optional alpha chunk bytes
     * alongside. RGB mode keeps 4-byte ARGB palettes in pixelData.
     */
    private byte[][] pixelData;
    private byte[][] alphaData;
    /**
     * In PNG mode, holds the byte offset of each frame in the image file, read anew each pass. In
     * RGB mode, holds the constructor's per-frame file number and position.
     */
    private int[] offsets;

    private DataInputStream indexStream;
    private DataInputStream dataStream;

    protected short[] widths;
    protected short[] heights;

    public TileSet(String indexName, String dataName, String imageName) {
        this.indexName = indexName;
        this.dataName = dataName;
        this.imageName = imageName;
        try {
            this.indexStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.indexName).toString()));
            this.flags = this.indexStream.readInt();
            this.frameCount = this.indexStream.readShort();
            this.images = new Image[this.frameCount];
            // One bit per frame, rounded up to whole bytes: 20 frames need (20 + 7) >> 3 = 3
            // bytes.
            this.loadedBits = new byte[this.frameCount + 7 >> 3];
            this.widths = new short[this.frameCount];
            this.heights = new short[this.frameCount];
            if ((this.flags & 1) != 0) {
                this.offsets = new int[this.frameCount + 1];
                for (int i = 0; i < this.offsets.length; ++i) {
                    this.offsets[i] = this.indexStream.readInt();
                }
            }
            this.indexStream.close();
            this.indexStream = null;
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public final void addTile(int i) {
        int byteIndex = i >> 3;
        int bitIndex = i & 7;
        // Only a clear bit counts, so a frame requested twice in one pass adds one to
        // pendingCount. Frame 13, for example, lives in byte 1, bit 5.
        if ((this.loadedBits[byteIndex] >> bitIndex & 1) == 0) {
            this.loadedBits[byteIndex] |= 1 << bitIndex;
            ++this.pendingCount;
        }
    }

    /**
     * Drops all images and requests and sets lastIndex to -1, so the next request starts a fresh
     * pass that reopens the files.
     */
    public final void clear() {
        for (int j = this.images.length - 1; j >= 0; --j) {
            this.images[j] = null;
        }
        for (int j = this.loadedBits.length - 1; j >= 0; --j) {
            this.loadedBits[j] = 0;
        }
        this.lastAtlas = -1;
        this.lastIndex = -1;
        this.loadedCount = 0;
        this.pendingCount = 0;
    }

    public final boolean isReady() {
        // True at once when nothing is pending, including straight after a pass ends and resets
        // both counters.
        if (this.loadedCount >= this.pendingCount) {
            return true;
        }
        if ((this.flags & 1) == 0) {
            return loadNextPng();
        }
        return loadNextRgb();
    }

    private boolean loadNextPng() {
        boolean done = false;
        try {
            // First call of a pass: load the palette file, the frame table and the image file's
            // offset table, then size the buffer.
            if (this.lastIndex == -1) {
                DataInputStream stream;
                // The data file holds a short palette count, then for each palette a short length
                // and its bytes, and a short alpha length and its bytes. A zero alpha length
                // leaves that alpha entry null.
                short paletteCount = (stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.dataName).toString()))).readShort();
                this.pixelData = new byte[paletteCount][];
                this.alphaData = new byte[paletteCount][];
                for (int i = 0; i < paletteCount; ++i) {
                    this.pixelData[i] = new byte[stream.readShort()];
                    stream.readFully(this.pixelData[i]);
                    short alphaLength;
                    if ((alphaLength = stream.readShort()) > 0) {
                        this.alphaData[i] = new byte[alphaLength];
                        stream.readFully(this.alphaData[i]);
                    }
                }
                stream.close();
                System.gc();
                Thread.sleep(50L);
                (this.indexStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.indexName).toString()))).skipBytes(4);
                // The reopened index stream has skipped the 4-byte flags, so the next short is the
                // frame count, followed by one 11-byte entry per frame.
                short tableSize;
                TileSet.frameTable = new byte[tableSize = this.indexStream.readShort()][];
                for (int i = 0; i < tableSize; ++i) {
                    TileSet.frameTable[i] = new byte[11];
                    this.indexStream.readFully(TileSet.frameTable[i]);
                }
                this.indexStream.close();
                this.indexStream = null;
                System.gc();
                // The image file starts with a short count and that many int offsets. The stream
                // then stays just after this table, and the first skip of a pass measures from
                // offsets[0].
                this.dataStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.imageName).toString()));
                this.offsets = new int[this.dataStream.readShort()];
                for (int i = 0; i < this.offsets.length; ++i) {
                    this.offsets[i] = this.dataStream.readInt();
                }
                // Computed only once per TileSet. offsets needs one more entry than the table,
                // since frame i's data spans offsets[i] to offsets[i+1].
                if (this.bufferSize == 0) {
                    for (int i = 0; i < tableSize; ++i) {
                        short paletteIndex = (short)((TileSet.frameTable[i][9] & 0xFF) << 8 | (TileSet.frameTable[i][10] & 0xFF));
                        int dataLength = this.offsets[i + 1] - this.offsets[i];
                        int requiredSize;
                        // 61 bytes: signature, IHDR chunk, PLTE and IDAT chunk headers and the IEND chunk
                        if ((requiredSize = 61 + this.pixelData[(int)paletteIndex].length + dataLength + (this.alphaData[paletteIndex] == null ? 0 : (this.alphaData[paletteIndex].length + 8))) > this.bufferSize) {
                            // A frame with a 100-byte palette, 500 data bytes and a 20-byte alpha
                            // entry needs 61 + 100 + 500 + 28 = 689 bytes.
                            this.bufferSize = requiredSize;
                        }
                    }
                }
                this.buffer = new byte[this.bufferSize];
            }
            int processed = 0;
            int batchLimit = (this.pendingCount + this.batchSize - 1) / this.batchSize;
            // Resumes just after the last frame read, so a pass continues where the previous call
            // stopped, and frames are taken in rising order.
            for (int i = this.lastIndex + 1; i < this.frameCount; ++i) {
                int byteIndex = i >> 3;
                int bitIndex = i & 7;
                if ((this.loadedBits[byteIndex] >> bitIndex & 1) != 0) {
                    short width;
                    // Entry bytes 0-1 are the width, 2-3 the height, 4 goes into the header, 5-8
                    // fill the header's CRC slot and 9-10 pick the palette. A zero width counts
                    // the frame as loaded without reading its data.
                    if ((width = (short)((TileSet.frameTable[i][0] & 0xFF) << 8 | (TileSet.frameTable[i][1] & 0xFF))) == 0) {
                        this.loadedBits[byteIndex] &= (byte) ~(1 << bitIndex);
                        ++processed;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                        continue;
                    }
                    if (this.images[i] == null && width != 0) {
                        // The stream sits at the start of frame lastIndex + 1, so skipping
                        // offsets[i] - offsets[lastIndex + 1] bytes reaches frame i. With
                        // lastIndex 2 and i 5, it skips frames 3 and 4.
                        if (i > this.lastIndex + 1) {
                            this.dataStream.skipBytes(this.offsets[i] - this.offsets[this.lastIndex + 1]);
                        }
                        this.lastIndex = i;
                        short height = (short)((TileSet.frameTable[i][2] & 0xFF) << 8 | (TileSet.frameTable[i][3] & 0xFF));
                        this.widths[i] = width;
                        this.heights[i] = height;
                        int initialOffset = 8;
                        byte colorType = TileSet.frameTable[i][4];
                        byte strip = (byte)(TileSet.frameTable[i][5] & 0xFF);
                        int size = strip << 24 | (TileSet.frameTable[i][6] & 0xFF) << 16 | (TileSet.frameTable[i][7] & 0xFF) << 8 | (TileSet.frameTable[i][8] & 0xFF);
                        short index = (short)((TileSet.frameTable[i][9] & 0xFF) << 8 | (TileSet.frameTable[i][10] & 0xFF));
                        int offset = this.offsets[i + 1] - this.offsets[i];
                        int crc = 0;
                        // Rebuild a complete PNG file in the buffer from the stored chunks
                        System.arraycopy(TileSet.PNG_SIGNATURE, 0, this.buffer, 0, 8);
                        int pos = initialOffset;
                        writeInt(this.buffer, pos, 13);
                        pos += 4;
                        writeInt(this.buffer, pos, 1229472850);
                        pos += 4;
                        writeInt(this.buffer, pos, width);
                        pos += 4;
                        writeInt(this.buffer, pos, height);
                        pos += 4;
                        // The byte from entry position 4 fills the header's bit-depth slot,
                        // followed by fixed colour-type, compression, filter and interlace bytes.
                        this.buffer[pos++] = colorType;
                        this.buffer[pos++] = 3;
                        this.buffer[pos++] = 0;
                        this.buffer[pos++] = 0;
                        this.buffer[pos++] = 0;
                        // Entry bytes 5-8 land in the header chunk's CRC slot, so the table
                        // supplies that checksum ready-made.
                        writeInt(this.buffer, pos, size);
                        pos += 4;
                        // Each stored palette entry ends with its 4-byte CRC, so the chunk length
                        // written is 4 less than the array, which is copied whole.
                        writeInt(this.buffer, pos, this.pixelData[index].length - 4);
                        pos += 4;
                        writeInt(this.buffer, pos, 1347179589);
                        pos += 4;
                        System.arraycopy(this.pixelData[index], 0, this.buffer, pos, this.pixelData[index].length);
                        pos += this.pixelData[index].length;
                        if (this.alphaData[index] != null) {
                            writeInt(this.buffer, pos, this.alphaData[index].length - 4);
                            pos += 4;
                            writeInt(this.buffer, pos, 1951551059);
                            pos += 4;
                            System.arraycopy(this.alphaData[index], 0, this.buffer, pos, this.alphaData[index].length);
                            pos += this.alphaData[index].length;
                        }
                        // The frame's span in the image file includes its trailing CRC, so the
                        // data chunk length is 4 less than the bytes read.
                        writeInt(this.buffer, pos, offset - 4);
                        pos += 4;
                        writeInt(this.buffer, pos, 1229209940);
                        pos += 4;
                        this.dataStream.readFully(this.buffer, pos, offset);
                        pos += offset;
                        // crc is 0 here and serves as the empty closing chunk's length, followed
                        // by that chunk's type and fixed CRC.
                        writeInt(this.buffer, pos, crc);
                        pos += 4;
                        writeInt(this.buffer, pos, 1229278788);
                        pos += 4;
                        writeInt(this.buffer, pos, -1371381630);
                        pos += 4;
                        this.images[i] = Image.createImage(this.buffer, 0, pos);
                        this.loadedBits[byteIndex] &= (byte) ~(1 << bitIndex);
                        ++processed;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                        // Stopping here keeps lastIndex at this frame, so the next call resumes
                        // after it with the stream already in place.
                        if (processed >= batchLimit) {
                            break;
                        }
                    } else {
                        // Frames already decoded in an earlier pass are counted without reading,
                        // and the next skip covers their bytes.
                        this.loadedBits[byteIndex] &= (byte) ~(1 << bitIndex);
                        ++processed;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                    }
                }
            }
            if (done) {
                // End of pass: release everything the next pass rebuilds and rewind the counters,
                // so the next isReady starts a fresh pass.
                TileSet.frameTable = null;
                this.dataStream.close();
                this.dataStream = null;
                this.buffer = null;
                this.pixelData = null;
                this.alphaData = null;
                this.offsets = null;
                this.lastIndex = -1;
                this.loadedCount = 0;
                this.pendingCount = 0;
            }
        } catch (Exception ex) {
            // A failure leaves done false, so isReady keeps reporting not ready.
            ex.printStackTrace();
        }
        System.gc();
        return done;
    }

    private boolean loadNextRgb() {
        boolean done = false;
        try {
            // A pass's first call reads only the palettes. Data files are opened lazily below as
            // frames need them.
            if (this.lastIndex == -1) {
                DataInputStream stream;
                short paletteCount = (stream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.dataName).toString()))).readShort();
                this.pixelData = new byte[paletteCount][];
                for (int i = 0; i < paletteCount; ++i) {
                    this.pixelData[i] = new byte[stream.readShort()];
                    stream.readFully(this.pixelData[i]);
                }
                stream.close();
            }
            int processed = 0;
            int batchLimit = (this.pendingCount + this.batchSize - 1) / this.batchSize;
            for (int i = this.lastIndex + 1; i < this.frameCount; ++i) {
                int byteIndex = i >> 3;
                int bitIndex = i & 7;
                if ((this.loadedBits[byteIndex] >> bitIndex & 1) != 0) {
                    if (this.images[i] != null) {
                        this.loadedBits[byteIndex] &= (byte) ~(1 << bitIndex);
                        ++processed;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                        continue;
                    } else {
                        // the upper bits of an offset select the data file, the lower 20 bits the position in it
                        int atlas;
                        // An offset of 0x00300040 gives file 3, opened as imageName followed by 3,
                        // and a skip of 0x40 = 64 bytes into it.
                        if ((atlas = this.offsets[i] >> 20) != this.lastAtlas) {
                            this.lastAtlas = atlas;
                            if (this.dataStream != null) {
                                this.dataStream.close();
                            }
                            (this.dataStream = new DataInputStream(this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.imageName).append(atlas).toString()))).skipBytes(this.offsets[i] & 0xFFFFF);
                        } else if (i > this.lastIndex + 1) {
                            // Within the same file, the skip measures from frame lastIndex + 1,
                            // where the stream stopped.
                            this.dataStream.skipBytes(this.offsets[i] - this.offsets[this.lastIndex + 1]);
                        }
                        this.lastIndex = i;
                        short width;
                        // Each frame record is a short width, a short height and a short palette
                        // index, then one palette index byte per pixel. A zero width counts the
                        // frame as loaded with no image.
                        if ((width = this.dataStream.readShort()) == 0) {
                            this.loadedBits[byteIndex] &= (byte) ~(1 << bitIndex);
                            ++processed;
                            ++this.loadedCount;
                            if (this.loadedCount >= this.pendingCount) {
                                done = true;
                                break;
                            }
                            continue;
                        }
                        short height = this.dataStream.readShort();
                        short paletteIndex = this.dataStream.readShort();
                        byte[] palette = this.pixelData[paletteIndex];
                        this.widths[i] = width;
                        this.heights[i] = height;
                        int pixelCount = width * height;
                        int[] pixels = new int[pixelCount];
                        // each pixel is an index into a palette of 4-byte ARGB entries
                        for (int j = 0; j < pixelCount; ++j) {
                            pixels[j] = 0;
                            int colorOffset;
                            // Pixel byte 3 gives offset 12, and palette bytes 12 to 15 become the
                            // alpha, red, green and blue bytes of the ARGB value.
                            pixels[j] |= (palette[colorOffset = this.dataStream.read() << 2] & 0xFF) << 24;
                            pixels[j] |= (palette[colorOffset + 1] & 0xFF) << 16;
                            pixels[j] |= (palette[colorOffset + 2] & 0xFF) << 8;
                            pixels[j] |= (palette[colorOffset + 3] & 0xFF);
                        }
                        this.images[i] = Image.createRGBImage(pixels, width, height, true);
                        this.loadedBits[byteIndex] &= (byte) ~(1 << bitIndex);
                        ++processed;
                        ++this.loadedCount;
                        if (this.loadedCount >= this.pendingCount) {
                            done = true;
                            break;
                        }
                        if (processed >= batchLimit) {
                            break;
                        }
                    }
                }
            }
            if (done) {
                // offsets is kept, because in this mode only the constructor fills it. The data
                // stream is open only when this pass read a frame.
                if (this.dataStream != null) {
                    this.dataStream.close();
                }
                this.dataStream = null;
                this.lastAtlas = -1;
                this.pixelData = null;
                this.alphaData = null;
                this.lastIndex = -1;
                this.loadedCount = 0;
                this.pendingCount = 0;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        System.gc();
        return done;
    }

    /**
     * Writes value big-endian at pos, so 13 becomes 0, 0, 0, 13. pos is a local copy, so callers
     * advance their own position by 4.
     */
    private static void writeInt(byte[] buf, int pos, int value) {
        byte[] array = buf;
        int num = pos;
        pos = num + 1;
        array[num] = (byte)(value >> 24);
        array = buf;
        num = pos;
        pos = num + 1;
        array[num] = (byte)(value >> 16);
        array = buf;
        num = pos;
        pos = num + 1;
        array[num] = (byte)(value >> 8);
        array = buf;
        num = pos;
        array[num] = (byte)value;
    }
}
