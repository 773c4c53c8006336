/*
 * Drives the USB callback API through the native library against printers plugged in by the USB
 * connection shadow. Each test registers a fresh CallbackUSBAPI, then calls open, send, read,
 * timeout and close. It expects 0 on success and -1 on failure, and compares bytes with what the
 * shadow printer received or replied.
 */
package BrateDex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import printers.ShadowUsbPrinterConnection;
import printers.ShadowUsbPrinterConnection.Printer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowUsbPrinterConnection.class)
public class CallbackUSBAPITest {
    /**
     * One library instance is shared by every test, so register points its callbacks at each
     * test's new API and context.
     */
    private static final CallbackUSBLibrary library = CallbackUSBLibrary.INSTANCE;
    private final Context context = RuntimeEnvironment.getApplication();
    private CallbackUSBAPI api;

    @Before
    public void register() {
        api = new CallbackUSBAPI(context);
        library.callBackOpenUSB(api);
    }

    @Test
    public void opensSendsReadsAndCloses() {
        // The shadow puts the last argument, 0x9001, in descriptor bytes 12-13, and
        // callBackOpenPrinter(0x9001) then succeeds on this printer.
        Printer printer = ShadowUsbPrinterConnection.attach(context, 0x227D, 0x0001, "POS-80", 0x9001);
        assertEquals(0, library.callBackOpenPrinter(0x9001));
        byte[] receipt = new byte[10000];
        new Random(1).nextBytes(receipt);
        Memory data = new Memory(receipt.length);
        data.write(0, receipt, 0, receipt.length);
        IntByReference written = new IntByReference();
        assertEquals(0, library.callBackSendData(data, receipt.length, written));
        assertEquals(10000, written.getValue());
        assertArrayEquals(receipt, printer.received.toByteArray());

        byte[] status = {0x12, (byte) 0x9C, 0, 0x56};
        printer.replies.add(status);
        IntByReference read = new IntByReference();
        Memory reply = new Memory(status.length);
        // The shadow copies min(4, 4) = 4 queued bytes into the buffer, so the read reports all
        // four.
        assertEquals(0, library.callBackReadData(reply, status.length, 1, read));
        assertEquals(4, read.getValue());
        assertArrayEquals(status, reply.getByteArray(0, 4));

        assertEquals(0, library.callBackSetTimeout(100, 200));
        assertEquals(0, library.callBackClosePort());

        // With -1 the open succeeds on this POS-80 printer, and a port that was closed can be
        // opened again.
        assertEquals(0, library.callBackOpenPrinter(-1));
        assertEquals(0, library.callBackClosePort());
    }

    @Test
    public void failsWithoutAMatchingPrinterOrReply() {
        ShadowUsbPrinterConnection.attach(context, 0x1234, 0x0001, "other", 7);
        assertEquals(-1, library.callBackOpenPrinter(-1));

        Printer printer = ShadowUsbPrinterConnection.attach(context, 0x076c, 0x0002, "POS-58", 7);
        assertEquals(-1, library.callBackOpenPrinter(8));

        assertEquals(0, library.callBackOpenPrinter(7));
        IntByReference read = new IntByReference();
        // With no reply queued, the shadow's IN transfer returns -1, so the read fails and reports
        // 0 bytes.
        assertEquals(-1, library.callBackReadData(new Memory(16), 16, 1, read));
        assertEquals(0, read.getValue());
        // One failing OUT transfer makes the whole send return -1, and the shadow keeps none of
        // the 5000 bytes.
        printer.failures = 1;
        assertEquals(-1, library.callBackSendData(new Memory(5000), 5000, new IntByReference()));
        assertEquals(0, printer.received.size());
        assertEquals(0, library.callBackClosePort());
        assertEquals(-1, library.callBackOpenPrinter(8));
    }

    @Test
    public void formatsBytesAsHex() {
        // Only the first 2 bytes are formatted, as two lowercase hex digits each; a zero count
        // yields null.
        assertEquals("0aff", CallbackUSBAPI.bytesToHexString(new byte[] {0x0A, (byte) 0xFF, 0x01}, 2));
        assertNull(CallbackUSBAPI.bytesToHexString(new byte[0], 0));
    }
}
