/*
 * Inflates bzip2 data that is stored without its header. The header bytes are streamed in front of
 * the stored bytes, and exactly destLength decompressed bytes are read into dest.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.SequenceInputStream;
import java.io.UncheckedIOException;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

public class Decompressor {

    // The archives store their bzip2 streams without the 4-byte header.
    private static final byte[] HEADER = {'B', 'Z', 'h', '1'};

    public static void decompress(byte[] dest, int destLength, byte[] src, int srcLength, int offset) {
        try (DataInputStream in = new DataInputStream(new BZip2CompressorInputStream(new SequenceInputStream(
                new ByteArrayInputStream(HEADER), new ByteArrayInputStream(src, offset, srcLength))))) {
            // readFully fails if the data yields fewer than destLength bytes, and that failure
            // leaves as an UncheckedIOException.
            in.readFully(dest, 0, destLength);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
