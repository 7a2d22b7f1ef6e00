/*
 * Serializes the focused editor's state into a little-endian body under opcode 0x0D: two ints,
 * three strings written by PacketCodec, then two more ints. encode leaves the first five bytes
 * free, fills the body after them and hands the buffer to splitIntoFrames, whose frames it
 * returns. If the fields outgrow the allocation, the overflow is logged and encode returns null.
 */
package veldevik.com.wireboard.packet;

import android.util.Log;

import veldevik.com.wireboard.PacketCodec;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The focused editor, out: ime options, input type, hint, package, text, cursor and field id.
 */
public class SendSession extends Packet {
    private int imeOptions;
    private int inputType;
    private String hint;
    private String packageName;
    private String text;
    private int cursor;
    private int fieldId;

    public SendSession(byte version, int imeOptions, int inputType, String hint, String packageName, String text, int cursor, int fieldId) {
        super((byte)0x0D, version);
        this.imeOptions = imeOptions;
        this.inputType = inputType;
        this.hint = hint;
        this.packageName = packageName;
        this.text = text;
        this.cursor = cursor;
        this.fieldId = fieldId;
    }

    @Override
    public ByteBuffer[] encode() {
        // The 32 fixed bytes cover the five reserved header bytes and the four ints (21 bytes).
        // Each string adds whatever PacketCodec.stringSize reports for it.
        ByteBuffer buffer = ByteBuffer.allocate(32 + PacketCodec.stringSize(hint) + PacketCodec.stringSize(packageName) + PacketCodec.stringSize(text)).order(ByteOrder.LITTLE_ENDIAN);

        try {
            buffer.position(5); // skip 5 bytes for incomplete header - will be written later.

            // The order of these writes is the layout of the body. Swapping any two changes the
            // bytes every receiver reads.
            buffer.putInt(imeOptions);
            buffer.putInt(inputType);
            PacketCodec.writeString(hint, buffer);
            PacketCodec.writeString(packageName, buffer);
            PacketCodec.writeString(text, buffer);
            buffer.putInt(cursor);
            buffer.putInt(fieldId);

            return splitIntoFrames(buffer, opcode);

        } catch (BufferOverflowException ex) {
            Log.e(LOG_TAG, "Buffer Overflow while writing packet");
        }

        // Reached only after an overflow, so callers get null instead of frames.
        return null;
    }
}
