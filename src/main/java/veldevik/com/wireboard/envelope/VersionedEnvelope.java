/*
 * Extends a header-checked Envelope with a version byte read from the start of the body. parseBody
 * marks it valid only for versions 1 to 127, because the byte is signed and 0x80 to 0xFF read as
 * negative.
 */
package veldevik.com.wireboard.envelope;

import java.nio.ByteBuffer;

public class VersionedEnvelope extends Envelope {
    protected byte version = 0;

    public VersionedEnvelope(Envelope base){
        super(base);
    }

    protected void parseBody(ByteBuffer buffer){
        version = buffer.get();
        if(version < 1)
        {
            error = "Protocolversion unsupported";
            return;
        }
        valid = true;
    };

    @Override
    public boolean isVersioned() {
        return true;
    }

    public byte getVersion() { return version; }
}
