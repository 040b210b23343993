/*
 * Produces 32-bit values from the ISAAC cipher, keyed with the seed ints at four key bytes per
 * int.
 */
import org.bouncycastle.crypto.engines.ISAACEngine;
import org.bouncycastle.crypto.params.KeyParameter;

public class IsaacRandom {

    private ISAACEngine engine = new ISAACEngine();
    private byte[] zeros = new byte[4];
    private byte[] output = new byte[4];

    public IsaacRandom(int[] seed) {
        byte[] key = new byte[seed.length * 4];
        for (int i = 0; i < key.length; i++)
            key[i] = (byte) (seed[i / 4] >> 24 - i % 4 * 8);
        engine.init(true, new KeyParameter(key));
    }

    // The next 32 bits of ISAAC's key stream.
    public int nextInt() {
        // Encrypting zeros yields the key stream itself.
        engine.processBytes(zeros, 0, 4, output, 0);
        return FileArchive.readInt(output, 0);
    }
}
