/*
 * Exercises SocketStream framing over a real loopback TCP connection: one end frames a packet with
 * beginBlock, writeBytes and finish, and the other polls processBlock until a whole packet has
 * arrived. Both ends get the same seed through initIsaac, so the receiver's decodeOpcode recovers
 * the sender's opcode even though the raw first byte usually differs. The second test checks that
 * a packet longer than the receiving buffer is never returned and that the next flushBuffer
 * throws.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class FramingTest {

    static void send(SocketStream stream, int opcode, byte[] data) throws IOException {
        stream.beginBlock(opcode);
        stream.writeBytes(data, 0, data.length);
        stream.finish();
    }

    // The packet's length, with its opcode still scrambled in block[0].
    static int receive(SocketStream stream, byte[] block) throws InterruptedException {
        // Polls up to 500 times with 10 ms pauses, about five seconds; returning 0 makes the
        // caller's length assertion fail.
        for (int tries = 0; tries < 500; tries++) {
            int length = stream.processBlock(block);
            if (length > 0)
                return length;
            Thread.sleep(10);
        }
        return 0;
    }

    @Test
    void packetsOfBothLengthFormsPassBothWaysWithScrambledOpcodes() throws Exception {
        // Port 0 takes any free port; the client connects before accept, so accept returns at once
        // on this single thread.
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket accepted = listener.accept()) {
            SocketStream client = new SocketStream(socket);
            SocketStream server = new SocketStream(accepted);
            int[] seed = {11, 22, 33, 44};
            client.initIsaac(seed);
            server.initIsaac(seed);
            // 5000 bytes holds the largest packet here, 400 data bytes plus the opcode.
            byte[] block = new byte[5000];
            int scrambled = 0;
            // 0 to 158 data bytes take a one-byte length; 159 and more, two bytes.
            for (int size : new int[] {0, 1, 158, 159, 400}) {
                byte[] data = new byte[size];
                for (int i = 0; i < size; i++)
                    data[i] = (byte) (i * 7 + size);
                SocketStream[][] directions = {{client, server}, {server, client}};
                for (SocketStream[] pair : directions) {
                    // Sizes 0, 1, 158, 159 and 400 give opcodes 1, 2, 159, 160 and 1.
                    int opcode = 1 + size % 200;
                    send(pair[0], opcode, data);
                    int length = receive(pair[1], block);
                    // The length counts the opcode byte, so even an empty packet gives 1 and ends
                    // the polling.
                    assertEquals(size + 1, length);
                    if ((block[0] & 0xff) != opcode)
                        scrambled++;
                    assertEquals(opcode, pair[1].decodeOpcode(block[0] & 0xff));
                    assertArrayEquals(data, Arrays.copyOfRange(block, 1, length));
                }
            }
            // Ten packets are sent; up to two may keep their raw opcode byte by chance.
            assertTrue(scrambled >= 8);
        }
    }

    @Test
    void aPacketLargerThanTheBlockIsAnError() throws Exception {
        try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket socket = new Socket(InetAddress.getLoopbackAddress(), listener.getLocalPort());
             Socket accepted = listener.accept()) {
            SocketStream client = new SocketStream(socket);
            SocketStream server = new SocketStream(accepted);
            // 300 data bytes plus the opcode make 301, more than the 100-byte block used below.
            send(client, 5, new byte[300]);
            Thread.sleep(200);
            assertEquals(0, server.processBlock(new byte[100]));
            IOException error = assertThrows(IOException.class, () -> server.flushBuffer(0));
            assertNotEquals(-1, error.getMessage().indexOf("exceeds"));
        }
    }
}
