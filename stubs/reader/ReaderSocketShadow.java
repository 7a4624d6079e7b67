package reader;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the phone's RFCOMM socket: as on a phone, reading a link that the reader has ended
 * throws an IOException; it never returns -1. A connect to a reader that refuses it throws and
 * leaves the socket open, for the app to close.
 */
@Implements(BluetoothSocket.class)
public class ReaderSocketShadow extends ShadowBluetoothSocket {
    public boolean refused;

    @Implementation
    @Override
    protected void connect() throws IOException {
        if (refused) {
            throw new IOException("the reader refused the link");
        }
        super.connect();
    }

    @Implementation
    @Override
    protected InputStream getInputStream() {
        // One-byte read() still gives -1 at the end; a phone's throws.
        return new FilterInputStream(super.getInputStream()) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int read = super.read(buffer, offset, length);
                if (read < 0) {
                    throw new IOException("the link has ended");
                }
                return read;
            }
        };
    }
}
