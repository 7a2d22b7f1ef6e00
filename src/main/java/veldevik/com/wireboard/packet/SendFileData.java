package veldevik.com.wireboard.packet;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * A chunk of file data, both ways: file id (4), offset (8), then the bytes up to the body's end.
 */
public class SendFileData extends Packet {
    private int fileId;
    private long offset;
    private byte[] data = new byte[0];

    public SendFileData(byte version, int fileId, long offset) {
        super((byte)0x22, version);
        this.fileId = fileId;
        this.offset = offset;
    }

    public SendFileData(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        fileId = buffer.getInt();
        offset = buffer.getLong();
        data = new byte[buffer.remaining()];
        buffer.get(data);
        valid = true;
    }

    /**
     * The most data bytes that still fit one frame next to the 12 fixed bytes.
     */
    public int getPayloadSize() {
        return maxPayloadSize() - 12;
    }

    /**
     * Reads up to length bytes as this packet's data and returns how many were read; fewer only at
     * the end of the stream or on a read error.
     */
    public int readFrom(InputStream in, int length) {
        byte[] buffer = new byte[length];
        int read = 0;
        try {
            while (read < length) {
                int n = in.read(buffer, read, length - read);
                if (n < 0) break;
                read += n;
            }
        } catch (IOException e) {
            Log.w(LOG_TAG, "Error while reading file data - " + e.getMessage());
        }
        data = read == length ? buffer : Arrays.copyOf(buffer, read);
        return read;
    }

    @Override
    public ByteBuffer[] encode() {
        ByteBuffer buffer = ByteBuffer.allocate(17 + data.length).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            buffer.putInt(fileId);
            buffer.putLong(offset);
            buffer.put(data);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }

    public int getFileId() {
        return fileId;
    }

    public long getOffset() {
        return offset;
    }

    public byte[] getData() {
        return data;
    }
}
