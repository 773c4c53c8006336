/*
 * Drives the Bluetooth callback API through the native library against Robolectric's shadow
 * Bluetooth socket. Each test registers a fresh CallbackBluetoothAPI, opens by address and checks
 * the return codes (0 or -1). The test reads the API's mDevice and mSocket fields to see which
 * device was opened and to reach the socket's shadow streams.
 */
package RenbeVex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.DataInputStream;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class CallbackBluetoothAPITest {
    private static final CallbackLibraryBLT library = CallbackLibraryBLT.INSTANCE;
    private CallbackBluetoothAPI api;

    @Before
    public void register() {
        api = new CallbackBluetoothAPI();
        library.callBackOpenBLT(api);
    }

    private static Pointer string(String value) {
        // The size is one byte per character plus the terminating zero, which holds for the ASCII
        // addresses used here.
        Memory memory = new Memory(value.length() + 1);
        memory.setString(0, value);
        return memory;
    }

    @Test
    public void opensSendsReadsAndCloses() throws Exception {
        assertEquals(0, library.callBackOpenBLTPrinter(string("BT|00:11:22:33:AA:BB")));
        // The BT| prefix is not kept in the device address.
        assertEquals("00:11:22:33:AA:BB", api.mDevice.getAddress());
        // What the API writes appears on getOutputStreamSink, and the bytes written to
        // getInputStreamFeeder are what it reads.
        ShadowBluetoothSocket printer = Shadow.extract(api.mSocket);

        byte[] receipt = new byte[2500];
        new Random(3).nextBytes(receipt);
        // The pipe to the printer holds 1024 bytes, so the printer reads beside the send.
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            byte[] bytes = new byte[receipt.length];
            try {
                // readFully blocks until all 2500 bytes have arrived, and the test waits at most
                // ten seconds for it.
                new DataInputStream(printer.getOutputStreamSink()).readFully(bytes);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return bytes;
        });
        Memory data = new Memory(receipt.length);
        data.write(0, receipt, 0, receipt.length);
        IntByReference written = new IntByReference();
        assertEquals(0, library.callBackBLTSendData(data, receipt.length, written));
        assertEquals(2500, written.getValue());
        assertArrayEquals(receipt, received.get(10, TimeUnit.SECONDS));

        // The zero byte in the middle must come back in the read like any other byte.
        byte[] status = {'O', 0, (byte) 0x9C, 'K'};
        printer.getInputStreamFeeder().write(status);
        IntByReference read = new IntByReference();
        Memory reply = new Memory(status.length);
        assertEquals(0, library.callBackBLTReadData(reply, status.length, read));
        assertEquals(4, read.getValue());
        assertArrayEquals(status, reply.getByteArray(0, 4));

        assertEquals(0, library.callBackBLTClosePort());
    }

    @Test
    public void refusesABadAddressAndTimesOutWithoutAReply() {
        // An address with only three groups is refused, and no socket is left behind.
        assertEquals(-1, library.callBackOpenBLTPrinter(string("BT|00:11:22")));
        assertNull(api.mSocket);

        // An address without the BT| prefix is accepted too.
        assertEquals(0, library.callBackOpenBLTPrinter(string("00:11:22:33:AA:BB")));
        assertEquals(0, library.callBackBLTSetTimeout(100, 50));
        IntByReference read = new IntByReference();
        long start = System.currentTimeMillis();
        // Nothing was fed, so the read gives up after at least 50 ms and under 4 s, and reports 0
        // bytes.
        assertEquals(-1, library.callBackBLTReadData(new Memory(32), 32, read));
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 50 && waited < 4000);
        assertEquals(0, read.getValue());
    }
}
