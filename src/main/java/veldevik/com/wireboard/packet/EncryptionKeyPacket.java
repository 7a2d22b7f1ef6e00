package veldevik.com.wireboard.packet;

import veldevik.com.wireboard.PacketCodec;

import java.nio.ByteBuffer;

public class EncryptionKeyPacket extends Packet {
    public static byte TYPE_PLAIN = 1;
    public static byte TYPE_SECURE = 2;

    private byte keyType;
    private byte[] iv;
    private byte[] salt;
    private byte[] proof;

    public EncryptionKeyPacket(Packet base) {
        super(base);
    }

    /**
     * Field order is key type, salt, IV, proof. Salt and IV must both be 16 bytes, and either
     * mismatch reports the IV error. The proof must be 256 bytes. keyType is not checked.
     */
    @Override
    protected void parseBody(ByteBuffer buffer) {
        keyType = buffer.get();
        salt = PacketCodec.readBytes(buffer);
        iv = PacketCodec.readBytes(buffer);

        if (iv.length != 16 || salt.length != 16) {
            error = "IV size mismatch";
            valid = false;
            return;
        }

        proof = PacketCodec.readBytes(buffer);

        if (proof.length != 256) {
            error = "Public key size mismatch";
            valid = false;
            return;
        }

        valid = true;
    }

    public byte getKeyType() { return keyType; }
    public byte[] getIv() { return iv; }
    public byte[] getSalt() { return salt; }
    public byte[] getProof() { return proof; }


}
