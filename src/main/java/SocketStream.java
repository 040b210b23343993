/*
 * Connects ByteEncoder to a socket. Reads wait until every requested byte arrives, available
 * reports what can be read without waiting, nextByte gives -1 at end of stream, and writes go
 * straight to the socket's output.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

// ByteEncoder's I/O hooks over a socket's streams.
public class SocketStream extends ByteEncoder {

    private DataInputStream in;
    private OutputStream out;

    public SocketStream(Socket socket) throws IOException {
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
    }

    public void readBlock(int length, int offset, byte[] dest) throws IOException {
        in.readFully(dest, offset, length);
    }

    public int available() throws IOException {
        return in.available();
    }

    public int nextByte() throws IOException {
        return in.read();
    }

    public void writeBuffer(byte[] data, int offset, int length) throws IOException {
        out.write(data, offset, length);
    }
}
