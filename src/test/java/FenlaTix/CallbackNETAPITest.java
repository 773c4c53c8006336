/*
 * Drives the network callback API through the native library against a NetPrinter on the loopback
 * address, which listens on a free main port and on port 4000. Each test registers a fresh
 * CallbackNETAPI and printer, opens by IP and port, and checks the return codes (0 or -1) and the
 * bytes passed each way.
 */
package FenlaTix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import printers.NetPrinter;

@RunWith(RobolectricTestRunner.class)
public class CallbackNETAPITest {
    private static final CallbackLibraryNET library = CallbackLibraryNET.INSTANCE;
    private CallbackNETAPI api;
    private NetPrinter printer;

    @Before
    public void register() throws Exception {
        api = new CallbackNETAPI();
        library.callBackOpenNET(api);
        printer = new NetPrinter();
    }

    @After
    public void unplug() throws Exception {
        printer.close();
    }

    private static int open(int port) {
        // setString writes the 9 ASCII characters plus a terminating zero, well inside the 16
        // bytes.
        Memory ip = new Memory(16);
        ip.setString(0, "127.0.0.1");
        return library.callBackOpenNETPrinter(ip, port);
    }

    /** Reads on the pipe into a buffer of the given length, and returns what came or null. */
    private static byte[] read(int pipe, int length) {
        IntByReference read = new IntByReference();
        Pointer data = new Memory(length);
        if (library.callBackNETReadData(pipe, data, length, read) != 0) {
            return null;
        }
        // Only read.getValue() bytes are kept, so a read that fills less than length returns a
        // shorter array.
        return data.getByteArray(0, read.getValue());
    }

    @Test
    public void opensSendsReadsBothPipesAndCloses() throws Exception {
        assertEquals(0, open(printer.main.number()));

        byte[] receipt = new byte[10000];
        new Random(4).nextBytes(receipt);
        Memory data = new Memory(receipt.length);
        data.write(0, receipt, 0, receipt.length);
        IntByReference written = new IntByReference();
        assertEquals(0, library.callBackNETSendData(data, receipt.length, written));
        assertEquals(10000, written.getValue());
        // received waits up to five seconds, since the printer's thread collects the bytes in the
        // background.
        assertArrayEquals(receipt, printer.main.received(10000));

        byte[] status = new byte[50];
        new Random(5).nextBytes(status);
        // The zero byte must come through the reads unchanged.
        status[3] = 0;
        printer.main.reply(status);
        // Reads of 10 and then 40 bytes split the 50 queued bytes in order, with none lost between
        // them.
        assertArrayEquals(Arrays.copyOf(status, 10), read(0, 10));
        assertArrayEquals(Arrays.copyOfRange(status, 10, 50), read(0, 40));
        printer.port4000.reply(new byte[] {0x12, 0x10});
        // Pipe 4 reads from the port 4000 connection; 2 bytes arrive for a 32-byte buffer.
        assertArrayEquals(new byte[] {0x12, 0x10}, read(4, 32));

        assertEquals(0, library.callBackNETClosePort());
    }

    @Test
    public void failsWithoutAPrinterOrAReply() throws Exception {
        int closedPort;
        // Binding to port 0 picks a free port, and closing it leaves nothing listening there, so
        // the open is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertEquals(-1, open(closedPort));

        assertEquals(0, open(printer.main.number()));
        assertEquals(0, library.callBackNETSetTimeout(100, 50));
        long start = System.currentTimeMillis();
        assertNull(read(0, 32));
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 50 && waited < 4000);
        assertEquals(0, library.callBackNETClosePort());
    }
}
