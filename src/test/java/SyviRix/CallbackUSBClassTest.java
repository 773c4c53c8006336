package SyviRix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbManager;

import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.nio.charset.StandardCharsets;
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
public class CallbackUSBClassTest {
    private static final CallbackUSBClassLibrary library = CallbackUSBClassLibrary.INSTANCE;
    private static final byte[] FRAMED = {0x05, 1, 0, 3, (byte) 0x9C, 'O', 'K'};
    private final Context context = RuntimeEnvironment.getApplication();
    private Printer first;
    private Printer second;
    private CallbackUSBClass api;

    @Before
    public void attachTwoPrinters() {
        api = new CallbackUSBClass(context);
        library.callBackOpenUSBClass(api);
        first = ShadowUsbPrinterConnection.attach(context, 0x227D, 0x0001, "POS-80", 1);
        second = ShadowUsbPrinterConnection.attach(context, 0x03F0, 0x0002, "POS-58", 2);
    }

    private static int open(String name, int split) {
        Memory szName = new Memory(name.length() + 1);
        szName.setString(0, name);
        return library.callBackUsbClassOpenPrinter(szName, split);
    }

    private static String read(Printer printer, byte[] reply) {
        printer.replies.add(reply);
        IntByReference length = new IntByReference();
        Memory data = new Memory(reply.length);
        assertEquals(0, library.callBackUsbClassReadData(data, reply.length, 1, length));
        return new String(data.getByteArray(0, length.getValue()), StandardCharsets.ISO_8859_1);
    }

    @Test
    public void opensByNameSendsReadsSplitReplyAndCloses() {
        for (Printer printer : new Printer[] {first, second}) {
            assertEquals(0, open(printer.device.getProductName(), 1));
            byte[] receipt = new byte[5000];
            new Random(2).nextBytes(receipt);
            Memory data = new Memory(receipt.length);
            data.write(0, receipt, 0, receipt.length);
            IntByReference written = new IntByReference();
            assertEquals(0, library.callBackUsbClassSendData(data, receipt.length, written));
            assertEquals(5000, written.getValue());
            assertArrayEquals(receipt, printer.received.toByteArray());

            assertEquals("OK", read(printer, FRAMED));
            assertEquals(0, library.callBackUsbClassSetTimeout(100, 200));
            assertEquals(0, library.callBackUsbClassClosePort());
        }
    }

    @Test
    public void choosesThePrinterAndKeepsHeadersAsTheCallerAsks() {
        assertEquals(-1, library.callBackUsbClassSendData(new Memory(1), 1, new IntByReference()));
        assertEquals(-1, open("POS-76", 1));

        Printer firstMatch = first.device.equals(
                context.getSystemService(UsbManager.class).getDeviceList().values().iterator().next())
                ? first : second;
        assertEquals(0, open("USBCLASS", 0));
        assertEquals(new String(FRAMED, StandardCharsets.ISO_8859_1), read(firstMatch, FRAMED));
        assertEquals(0, library.callBackUsbClassClosePort());

        assertEquals(0, open("POS-80", 1));
        assertEquals("\u0006OK", read(first, new byte[] {0x06, 'O', 'K'}));
        assertEquals(0, library.callBackUsbClassClosePort());
    }
}
