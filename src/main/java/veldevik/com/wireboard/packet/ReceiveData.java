/*
 * Carries a file offer, either decoded from a received body or built for sending. parseBody reads
 * the fields in the same order encode writes them: name and MIME type as codec strings, then the
 * size and the file id.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A file offer, both ways: name, MIME type, size (8) and file id (4). The receiver answers with an
 * ExtendedPacket for that id.
 */
public class ReceiveData extends Packet {
    private String fileName;
    private String mimeType;
    private long size;
    private int fileId;

    public ReceiveData(byte version, String fileName, String mimeType, long size, int fileId) {
        super((byte)0x32, version);
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.size = size;
        this.fileId = fileId;
    }

    public ReceiveData(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        fileName = PacketCodec.readString(buffer);
        mimeType = PacketCodec.readString(buffer);
        size = buffer.getLong();
        fileId = buffer.getInt();
        valid = true;
    }

    @Override
    public ByteBuffer[] encode() {
        // 17 counts the 5 header bytes skipped below, the 8-byte size and the 4-byte id; the
        // strings add whatever PacketCodec.stringSize reports for each.
        ByteBuffer buffer = ByteBuffer.allocate(17 + PacketCodec.stringSize(fileName) + PacketCodec.stringSize(mimeType)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            PacketCodec.writeString(fileName, buffer);
            PacketCodec.writeString(mimeType, buffer);
            buffer.putLong(size);
            buffer.putInt(fileId);

            // Long names can make the body exceed one frame; splitIntoFrames then emits fragments
            // that the receiver rejoins.
            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        // Callers get null when the writes overflow the allocated buffer.
        return null;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getFileSize() {
        return size;
    }

    public int getFileId() {
        return fileId;
    }
}
