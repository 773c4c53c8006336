/*
 * Lets native code drive an attached USB device through Android's USB host API. callBackUSB
 * receives an operation number and dispatches to open, send, read, set-timeout and close helpers
 * built on connect, write, read and disconnect. connect scans the attached devices for a fixed set
 * of vendor ids, takes either the first match or the one whose device descriptor value equals the
 * requested id, and keeps it in des_dev with an open connection in connection. write and read then
 * use interface 0 of des_dev, with endpoint 0 for writes, the endpoint indexed by the port number
 * for reads, and the timeouts stored by callBackSetTimeout.
 */
package BrateDex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class CallbackUSBAPI implements USBInterface {
    private Context mActivity;
    private UsbDevice device = null;
    /**
     * Device chosen by connect; read and write use its interface 0 and return early while it is
     * null.
     */
    private UsbDevice des_dev = null;
    /**
     * Open connection to des_dev, null before connect succeeds and after disconnect; connect also
     * uses it briefly while probing candidates by id.
     */
    private UsbDeviceConnection connection = null;
    public UsbManager mUsbManager;
    private static final String ACTION_USB_PERMISSION ="com.android.example.USB_PERMISSION";
    private boolean mPermissionRequestPending;
    public UsbAccessory mAccessory;
    private PendingIntent mPermissionIntent;
    /**
     * Largest single bulk transfer made by write; longer buffers are sent in chunks of this size.
     */
    private static final int WRITEBYTEMAX = 4096;
    /**
     * Timeouts in milliseconds passed to every bulkTransfer in write and read; callBackSetTimeout
     * overwrites both.
     */
    private int nWriteTime = 3000;
    private int nReadTime = 5000;

    public CallbackUSBAPI(Context activity){
        mActivity = activity;
    }

    /**
     * Called from native code through JNA: nNum 0 opens, 1 sends, 2 reads, 3 sets timeouts and 4
     * closes, and any other value returns -1 without doing anything. Only the arguments used by
     * the chosen operation are read.
     */
    @Override
    public int callBackUSB(int nNum, int nDeviceId, Pointer szData, int nDataLength, int nPortNum, int nWriteTimeout, int nReadTimeout, IntByReference nRealLength) {
        int nReturn = -1;
        // nNum selects the operation requested by the native library
        switch (nNum){
            case 0:
                nReturn = callBackOpenPrinter(nDeviceId);
                break;
            case 1:
                nReturn = callBackSendData(szData, nDataLength, nRealLength);
                break;
            case 2:
                nReturn = callBackReadData(szData, nDataLength, nPortNum, nRealLength);
                break;
            case 3:
                nReturn = callBackSetTimeout(nWriteTimeout, nReadTimeout);
                break;
            case 4:
                nReturn = callBackClosePort();
                break;
            default:
                break;
        }
        return nReturn;
    }

    /**
     * Returns 0 when connect found and opened a device and -1 when it threw; the exception is
     * printed, not passed to native code.
     */
    public int callBackOpenPrinter( int nDeviceId){
        try {
            connect(nDeviceId);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    public int callBackSendData( Pointer szData, int nDataLength,  IntByReference nRealLength){
        // Copies exactly nDataLength bytes out of native memory before writing; nRealLength
        // receives write's result, which is -1 when no connection is open or a transfer fails, and
        // the method then returns -1.
        int nWriteLength  = write(szData.getByteArray(0, nDataLength));
        nRealLength.setValue(nWriteLength);
        if (nWriteLength < 0)
            return -1;
        return 0;
    }

    public int callBackReadData(Pointer szData, int nDataLength, int nPortNum, IntByReference nRealLength){
        // The native buffer holds nDataLength bytes; they are written back as read, zero-filled
        // past the reply.
        byte[] szTempData = new byte[nDataLength];
        // read returns the number of bytes it copied into szTempData, or 0 when there was nothing
        // to copy.
        Arrays.fill(szTempData, (byte)0);
        int nReadLength = read(szTempData,nPortNum);
        szData.write(0, szTempData, 0, nDataLength);
        // nRealLength is set even when it is 0, before -1 is returned, so a failed transfer and an
        // empty reply look the same to the caller.
        nRealLength.setValue(nReadLength);
        if (nReadLength == 0)
            return -1;
        return 0;
    }

    /**
     * Stored without range checks and used from the next bulkTransfer on; nothing already in
     * progress is affected.
     */
    public int callBackSetTimeout(int nWriteTimeout, int nReadTimeout){
        nWriteTime = nWriteTimeout;
        nReadTime = nReadTimeout;
        return 0;
    }

    /**
     * Also returns 0 when no connection was open, since disconnect then does nothing.
     */
    public int callBackClosePort(){
        try {
            disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Registered by connect only on the path that probes by id; on the permission broadcast it
     * stores the reported device in the shared device field and clears mPermissionRequestPending.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                    }
                    mPermissionRequestPending = false;
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)) {
                UsbAccessory accessory = intent.getParcelableExtra(UsbManager.EXTRA_ACCESSORY);
                if ((accessory != null) && (accessory.equals(mAccessory)))
                {
                }
            }
        }
    };

    /**
     * With nDeviceId -1 the first listed-vendor device is taken; otherwise each candidate is
     * opened, its descriptor value compared with nDeviceId and the probe connection closed either
     * way. Throws IOException when nothing is chosen or the final open returns null; on success
     * connection stays open until disconnect.
     */
    public void connect(int nDeviceId) throws IOException{
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);
        // Reset so a device chosen by an earlier call cannot survive a scan that finds nothing.
        des_dev = null;
        HashMap<String,UsbDevice> device_list = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = device_list.values().iterator();
        while(deviceIterator.hasNext()){
            device = deviceIterator.next();
            // 0x154f must match as both vendor and product id; the other three values match on
            // vendor id alone.
            if( (device.getVendorId() == 0x154f && device.getProductId()== 0x154f) || device.getVendorId() == 0x03F0 || device.getVendorId() == 0x227D || device.getVendorId() == 0x076c )
            {
                if( nDeviceId == -1 ){
                    des_dev = device;
                    break;
                }
                else{
                    // For every candidate probed, the receiver is registered and permission is
                    // requested before openDevice is called.
                    mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    mActivity.registerReceiver(mUsbReceiver, filter);
                    mUsbManager.requestPermission(device, mPermissionIntent);
                    connection = mUsbManager.openDevice(device);
                    if( connection == null )
                    {
                        Log.i("Error", "no usb device found");
                        throw new IOException();
                    }
                    else{
                        // The raw descriptors begin with the USB device descriptor, whose bytes 12
                        // and 13 hold bcdDevice; for example bytes 0x34 and 0x12 give 52 + 18*256
                        // = 4660.
                        byte[] descriptors = connection.getRawDescriptors();
                        // Little-endian 16-bit value from bytes 12 and 13.
                        int nID = (descriptors[12]&0xFF)+(descriptors[13]&0xFF)*256;
                        if( nDeviceId == nID )
                        {
                            // A match closes the probe connection as well; des_dev is reopened
                            // once after the loop.
                            connection.close();
                            connection = null;
                            des_dev = device;
                            break;
                        }
                        else{
                            connection.close();
                            connection = null;
                        }
                    }
                }
            }
        }

        // des_dev stays null when no listed vendor is attached or, with an id, when no descriptor
        // value matched.
        if(device == null || des_dev == null)
        {
            Log.i("Error", "no usb device found");
            throw new IOException();
        }

        // One open for both the first-match and the id path; this connection is the one read,
        // write and disconnect use.
        connection = mUsbManager.openDevice(des_dev);
        if( null == connection ){
            Log.i("Error","usb connection is null");
            throw new IOException();
        }
    }

    /**
     * Bulk-reads up to data.length bytes from endpoint PortNum of interface 0 and returns how many
     * were copied into data, or 0 for a null buffer, no chosen device, a failed transfer or an
     * empty reply. Bytes of data past the returned count are left as they were.
     */
    public int read(byte[] data, int PortNum){
        int read_size = 0 ;
        if (data == null || des_dev == null || (connection == null && (PortNum > 0 && PortNum < 3))){
            return 0;
        }

        // claimInterface with force true detaches a kernel driver bound to interface 0 if needed,
        // and is done before each read.
        UsbInterface intf = des_dev.getInterface(0);
        UsbEndpoint endpoint = intf.getEndpoint(PortNum);
        connection.claimInterface(intf, true);

        // Reading into a scratch buffer leaves data untouched when the transfer fails.
        byte[] temp_buf = new byte[data.length];
        if (PortNum == 1) {
            read_size = connection.bulkTransfer(endpoint, temp_buf, data.length, nReadTime);
        } else {
            read_size = connection.bulkTransfer(endpoint, temp_buf, data.length, nReadTime);
            read_size = connection.bulkTransfer(endpoint, temp_buf, data.length, nReadTime);
        }

        Log.i("read111","PortNum:" + PortNum );
        // read_size is used as the length, so a failed transfer's -1 logs an empty string.
        Log.i("read111",bytesToHexString(temp_buf, read_size));
        if( read_size > 0 ){
            System.arraycopy(temp_buf, 0, data, 0, read_size);
            return read_size;
        }else{
            Log.i("read","read fail");
            return 0;
        }
    }

    /**
     * Writes to endpoint 0 of interface 0 in chunks of at most WRITEBYTEMAX; the return value is
     * the total of all transfers, or -1 as soon as one fails.
     */
    public int write( byte[] data ){

        int write_size = 0 ;
        int i,res_len,mode_len,count;
        res_len = mode_len = count = i = 0;
        byte[] temp_buf = null;

        // This -1 matches the result of a failed transfer, so callBackSendData reports both the
        // same way.
        if (des_dev == null || connection == null || data == null)
            return -1;

        UsbInterface intf = des_dev.getInterface(0);
        UsbEndpoint endpoint = intf.getEndpoint(0);
        connection.claimInterface(intf, true);

        // Zero-filled copy of data with the same length; the chunks below are taken from it.
        byte[] des_buf = new byte[data.length];
        Arrays.fill(des_buf,(byte)0);
        System.arraycopy(data, 0, des_buf, 0, data.length);

        // Example: 10000 bytes give mode_len 2 full chunks of 4096 and res_len 1808 sent in a
        // third transfer; exactly 4096 bytes take the single-transfer branch.
        if( des_buf.length > WRITEBYTEMAX ){
            temp_buf = new byte[WRITEBYTEMAX];
            Arrays.fill(temp_buf,(byte)0);
            mode_len = des_buf.length/WRITEBYTEMAX;
            res_len = des_buf.length%WRITEBYTEMAX;
            for ( count = 0;count < mode_len; count++ ){
                // i is still 0 here, so each chunk starts at WRITEBYTEMAX*count.
                System.arraycopy(des_buf, (WRITEBYTEMAX*count)+i, temp_buf, 0, WRITEBYTEMAX);
                int nChunk = connection.bulkTransfer(endpoint, temp_buf, temp_buf.length,nWriteTime);
                if (nChunk < 0)
                    return -1;
                write_size += nChunk;
            }
            if ( res_len != 0){
                // The tail reuses temp_buf and only its first res_len bytes are sent, so bytes
                // left over from the previous chunk are not transmitted.
                for ( i = 0; i < res_len ; i++ )
                    temp_buf[i] = des_buf[(WRITEBYTEMAX*mode_len)+i];
                int nChunk = connection.bulkTransfer(endpoint, temp_buf, res_len, nWriteTime);
                if (nChunk < 0)
                    return -1;
                write_size += nChunk;
            }
        }else{
            // Up to 4096 bytes go in one transfer whose result, -1 on failure, is returned
            // directly.
            write_size = connection.bulkTransfer(endpoint, des_buf, data.length, nWriteTime);
        }
        return write_size;
    }


    /**
     * Lower-case hex, two digits per byte with no separators, of the first len bytes; null for a
     * null or empty array, and a len above src.length throws ArrayIndexOutOfBoundsException.
     * Example: {0x0A, 0xFF} with len 2 gives "0aff".
     */
    public static String bytesToHexString(byte[] src, int len){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            // Masking keeps negative bytes from sign-extending; without it (byte)0xFF would print
            // as "ffffffff".
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * Closes the open connection and unregisters the receiver when connect registered it; does
     * nothing when no connection is open. Any exception is logged and replaced by a plain
     * IOException.
     */
    public void disconnect() throws IOException{
        try{
            if( connection != null ){
                connection.close();
                connection = null;
                // Only the open-by-id path registers the receiver, and sets mPermissionIntent.
                if (mPermissionIntent != null) {
                    mPermissionIntent = null;
                    mActivity.unregisterReceiver(mUsbReceiver);
                }
            }
        }catch(Exception e){
            Log.i("Error","usb disconnect Io Error!");
            throw new IOException();
        }
    }
}
