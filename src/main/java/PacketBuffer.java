/**
 * Reads values in order from a byte array, moving offset past each one. Wider values are decoded
 * by FileArchive at the offset where they started.
 */
public class PacketBuffer {

    public byte[] data;
    public int offset;

    public PacketBuffer(byte[] data) {
        this.data = data;
    }

    public int readUnsignedByte() {
        return data[offset++] & 0xff;
    }

    public int readUnsignedShort() {
        offset += 2;
        return FileArchive.readUnsignedShort(data, offset - 2);
    }

    public int readInt() {
        offset += 4;
        return FileArchive.readInt(data, offset - 4);
    }
}
