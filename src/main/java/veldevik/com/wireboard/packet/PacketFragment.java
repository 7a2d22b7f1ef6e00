package veldevik.com.wireboard.packet;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * One slice of a body too long for a single frame, as splitIntoFrames writes it: message id,
 * fragment number and count (4 bytes each), the real opcode, then the slice.
 */
public class PacketFragment extends Packet {
    private int messageId;
    private int fragmentNo;
    private int count;
    private byte realOpcode;
    private byte[] slice;

    public PacketFragment(Packet base) {
        super(base);
    }

    @Override
    protected void parseBody(ByteBuffer buffer) {
        messageId = buffer.getInt();
        fragmentNo = buffer.getInt();
        count = buffer.getInt();
        realOpcode = buffer.get();
        slice = new byte[buffer.remaining()];
        buffer.get(slice);
        valid = true;
    }

    /**
     * Joins the slices of one message, in fragment order, and decodes the whole body under the
     * real opcode.
     */
    public static Packet join(List<PacketFragment> parts, byte version) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (PacketFragment part : parts) {
            body.write(part.slice, 0, part.slice.length);
        }
        return new Packet(parts.get(0).realOpcode, body.size()).decode(body.toByteArray(), version);
    }

    public int getMessageId() {
        return messageId;
    }

    public int getFragmentNo() {
        return fragmentNo;
    }

    public int getCount() {
        return count;
    }
}
