/*
 * Stand-in for a USB receipt printer, for tests. It is a Robolectric shadow of
 * UsbDeviceConnection, registered with @Config(shadows = ShadowUsbPrinterConnection.class):
 * attach() plugs a printer in, OUT transfers are kept in the printer's received bytes (or fail
 * while failures is above zero), IN transfers are answered from the replies the test queues (-1
 * when none is queued, as a timeout would), and getRawDescriptors answers a device descriptor carrying the printer's id.
 */
package printers;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbPrinterConnection {
    /** One attached printer: what it has been sent and the replies it will give. */
    public static class Printer {
        public final UsbDevice device;
        final int id;
        public final ByteArrayOutputStream received = new ByteArrayOutputStream();
        public final ArrayDeque<byte[]> replies = new ArrayDeque<>();
        /** How many of the next OUT transfers fail, as they would on a stalled printer. */
        public int failures;

        Printer(UsbDevice device, int id) {
            this.device = device;
            this.id = id;
        }
    }

    private static final Map<String, Printer> printers = new HashMap<>();

    @RealObject private UsbDeviceConnection realConnection;

    /**
     * Attaches a printer whose interface 0 has endpoint 0 OUT, 1 IN and 2 IN, and whose device
     * descriptor holds id in bytes 12-13.
     */
    public static Printer attach(Context context, int vendorId, int productId, String productName, int id) {
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new UsbEndpoint[] {
                bulk(UsbConstants.USB_DIR_OUT | 1), bulk(UsbConstants.USB_DIR_IN | 1), bulk(UsbConstants.USB_DIR_IN | 2)});
        UsbConfiguration configuration = new UsbConfiguration(1, "printer", 0, 50);
        configuration.setInterfaces(new UsbInterface[] {intf});
        String name = "/dev/bus/usb/001/" + (printers.size() + 2);
        UsbDevice device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_PER_INTERFACE,
                0, 0, "maker", productName, "1.0", new UsbConfiguration[] {configuration}, "serial",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        Printer printer = new Printer(device, id);
        printers.put(name, printer);
        return printer;
    }

    private static UsbEndpoint bulk(int address) {
        return new UsbEndpoint(address, UsbConstants.USB_ENDPOINT_XFER_BULK, 512, 0);
    }

    @Resetter
    public static void reset() {
        printers.clear();
    }

    private Printer printer() {
        UsbDevice device = ReflectionHelpers.getField(realConnection, "mDevice");
        return printers.get(device.getDeviceName());
    }

    @Implementation
    protected byte[] getRawDescriptors() {
        Printer printer = printer();
        byte[] descriptor = new byte[18];
        descriptor[0] = 18;
        descriptor[1] = 1;
        descriptor[8] = (byte) printer.device.getVendorId();
        descriptor[9] = (byte) (printer.device.getVendorId() >> 8);
        descriptor[10] = (byte) printer.device.getProductId();
        descriptor[11] = (byte) (printer.device.getProductId() >> 8);
        descriptor[12] = (byte) printer.id;
        descriptor[13] = (byte) (printer.id >> 8);
        descriptor[17] = 1;
        return descriptor;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface intf, boolean force) {
        return true;
    }

    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        Printer printer = printer();
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            if (printer.failures > 0) {
                printer.failures--;
                return -1;
            }
            printer.received.write(buffer, 0, length);
            return length;
        }
        byte[] reply = printer.replies.poll();
        if (reply == null) {
            return -1;
        }
        int size = Math.min(length, reply.length);
        System.arraycopy(reply, 0, buffer, 0, size);
        return size;
    }
}
