package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.io.ByteArrayOutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * An app's icon, out: package name, then the PNG bytes up to the body's end.
 */
public class SendIcon extends Packet {
    private String packageName;
    private ByteArrayOutputStream image;

    public SendIcon(byte version, String packageName) {
        super((byte)0x11, version);
        this.packageName = packageName;
    }

    /**
     * The stream the caller writes the PNG into; encode sends what it holds.
     */
    public ByteArrayOutputStream buildStream() {
        image = new ByteArrayOutputStream();
        return image;
    }

    @Override
    public ByteBuffer[] encode() {
        byte[] png = image != null ? image.toByteArray() : new byte[0];
        ByteBuffer buffer = ByteBuffer.allocate(5 + PacketCodec.stringSize(packageName) + png.length).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            PacketCodec.writeString(packageName, buffer);
            buffer.put(png);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        return null;
    }
}
