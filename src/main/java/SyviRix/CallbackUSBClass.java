/*
 * Lets native code drive an attached USB device through Android's USB host API. callBackUSBClass
 * receives an operation number and dispatches to open, send, read, set-timeout and close helpers
 * built on connect, write, read and disconnect. connect takes the first attached device from a
 * fixed vendor list, also requiring a matching product name unless the release's major version is
 * 1 to 4 or the name is USBCLASS, opens it and stores the split flag. write sends to endpoint 0 of
 * interface 0 in chunks of at most 4096 bytes, and read strips a 5-byte header from replies
 * starting with 0x05 when the split flag is set.
 */
package SyviRix;

import android.annotation.TargetApi;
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
import android.os.Build;
import android.util.Log;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class CallbackUSBClass implements USBClassInterface {
    private Context mActivity;
    private UsbDevice device = null;
    private UsbDevice des_dev = null;
    private UsbDeviceConnection connection = null;
    public UsbManager mUsbManager;
    private static final String ACTION_USB_PERMISSION ="com.android.example.USB_PERMISSION";
    private String mDecode_type = null;
    private boolean mPermissionRequestPending;
    public UsbAccessory mAccessory;
    private PendingIntent mPermissionIntent;
    /**
     * Set by connect from nIsSplitStatus; nonzero makes read drop the first 5 bytes of replies
     * longer than 5 bytes that start with 0x05.
     */
    private int nIsSplit = 0;

    /**
     * Largest single bulk transfer made by write; longer buffers are sent in chunks of this size.
     */
    private static final int WRITEBYTEMAX = 4096;
    /**
     * Timeouts in milliseconds passed to every bulkTransfer; callBackUsbClassSetTimeout overwrites
     * both.
     */
    private int nWriteTime = 3000;
    private int nReadTime = 5000;

    public CallbackUSBClass(Context activity){
        mActivity = activity;
    }

    /**
     * Called from native code through JNA: nNum 0 opens by the name in szName, 1 sends, 2 reads, 3
     * sets timeouts and 4 closes, and any other value returns -1. Only the arguments used by the
     * chosen operation are read.
     */
    @Override
    public int callBackUSBClass(int nNum, Pointer szName, int nIsSplitStatus, Pointer szData, int nDataLength, int nPortNum, int nWriteTimeout, int nReadTimeout, IntByReference nRealLength) {
        int nReturn = -1;

        // nNum selects the operation requested by the native library
        switch (nNum){
            case 0:
                nReturn = callBackUsbClassOpenPrinter(szName, nIsSplitStatus);
                break;
            case 1:
                nReturn = callBackUsbClassSendData(szData, nDataLength, nRealLength);
                break;
            case 2:
                nReturn = callBackUsbClassReadData(szData, nDataLength, nPortNum, nRealLength);
                break;
            case 3:
                nReturn = callBackUsbClassSetTimeout(nWriteTimeout, nReadTimeout);
                break;
            case 4:
                nReturn = callBackUsbClassClosePort();
                break;
            default:
                break;
        }
        return nReturn;
    }

    /**
     * szName is read as a NUL-terminated string from native memory; returns -1 when connect
     * throws.
     */
    public int callBackUsbClassOpenPrinter(Pointer szName, int nIsSplitStatus){
        String name = szName.getString(0);
        Log.d("callBackOpenPrinter",name);
        try {
            connect(name, nIsSplitStatus);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * nRealLength receives write's result, which is -1 when no connection is open or any transfer
     * fails.
     */
    public int callBackUsbClassSendData( Pointer szData, int nDataLength,  IntByReference nRealLength){
        int nWriteLength  = write(szData.getByteArray(0, nDataLength));
        nRealLength.setValue(nWriteLength);
        if (nWriteLength < 0)
            return -1;
        return 0;
    }

    /**
     * nPortNum is not used here: the read always goes to endpoint 1 of interface 0. Returns -1
     * when read copied no bytes, with nRealLength still set to 0.
     */
    public int callBackUsbClassReadData(Pointer szData, int nDataLength,int nPortNum, IntByReference nRealLength){
        byte[] szTempData = new byte[nDataLength];
        Arrays.fill(szTempData, (byte)0);
        int nReadLength = read(szTempData,1);
        // The native buffer holds nDataLength bytes; they are written back as read, zero-filled
        // past the reply.
        szData.write(0, szTempData, 0, nDataLength);
        nRealLength.setValue(nReadLength);
        if (nReadLength == 0)
            return -1;
        return 0;
    }

    /**
     * Stored without range checks and used from the next bulkTransfer on.
     */
    public int callBackUsbClassSetTimeout(int nWriteTimeout, int nReadTimeout){
        nWriteTime = nWriteTimeout;
        nReadTime = nReadTimeout;
        return 0;
    }

    /**
     * Also returns 0 when no connection was open, since disconnect then does nothing.
     */
    public int callBackUsbClassClosePort(){
        try {
            disconnect();
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * Registered by connect before each permission request; on the permission broadcast it stores
     * the reported device in the shared device field and clears mPermissionRequestPending.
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
     * Takes the first qualifying device, registers the receiver, requests permission, opens the
     * device and stores nIsSplitStatus. Throws IOException when openDevice returns null or no
     * device qualified.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void connect(String szName, int nIsSplitStatus) throws IOException{
        mUsbManager = (UsbManager) mActivity.getSystemService(Context.USB_SERVICE);

        // The major version, the part of the release before the first dot; releases 1 to 4 take
        // the first-match path.
        String currentRelease = Build.VERSION.RELEASE;
        // Example: "4.4.2" gives "4" and takes the first-match path, while "10" stays "10" and is
        // not taken for "1".
        String majorVersion = currentRelease.split("\\.")[0];
        HashMap<String,UsbDevice> deviceList = mUsbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()){
            device = deviceIterator.next();
            // Vendor 0x154f also needs product id 0x1300; the other vendor ids match on their own.
            if( (device.getVendorId() == 0x154f && device.getProductId()== 0x1300) ||
                    device.getVendorId() == 0x03F0 || device.getVendorId() == 0x227D || device.getVendorId() == 0x076c || device.getVendorId() == 0x03f0){
                // On this path the first listed-vendor device is taken whatever its name.
                if(majorVersion.equals("4") || majorVersion.equals("3") || majorVersion.equals("2") || majorVersion.equals("1") || szName.equals("USBCLASS") ){
                    mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
                    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                    mActivity.registerReceiver(mUsbReceiver, filter);
                    mUsbManager.requestPermission(device, mPermissionIntent);

                    des_dev = device;

                    connection = mUsbManager.openDevice(des_dev);
                    if( null == connection ){
                        Log.i("Error","usb connection is null");
                        throw new IOException();
                    }
                    // Stored only after the open succeeds, so a failed open keeps the earlier
                    // split setting.
                    nIsSplit = nIsSplitStatus;
                    break;
                }else{
                    // getProductName needs API 21, which the TargetApi annotation covers; this
                    // branch runs only when the major version is not 1 to 4.
                    String currName = device.getProductName();
                    if (szName.equals(currName)){
                        mPermissionIntent = PendingIntent.getBroadcast(mActivity, 0, new Intent(ACTION_USB_PERMISSION), 0);
                        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
                        mActivity.registerReceiver(mUsbReceiver, filter);
                        mUsbManager.requestPermission(device, mPermissionIntent);

                        des_dev = device;
                        connection = mUsbManager.openDevice(des_dev);
                        if( null == connection ){
                            Log.i("Error","usb connection is null");
                            throw new IOException();
                        }
                        nIsSplit = nIsSplitStatus;
                        break;
                    }
                    device = null;
                }
            } else {
                // Clearing device for non-matching entries, here and for a name that differs,
                // makes the check after the loop fail when nothing matched.
                device = null;
            }
        }

        // With a non-empty device list, device is non-null here only when the loop broke on a
        // match.
        if(device == null)
        {
            Log.i("Error", "no usb device found");
            throw new IOException();
        }
    }


    /**
     * Lower-case hex of the whole array, two digits per byte; null for a null or empty array.
     * Example: {0x01, 0xAB} gives "01ab".
     */
    public static String bytesToHexString(byte[] src){
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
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
     * Bulk-reads up to data.length bytes from endpoint PortNum of interface 0 and returns the
     * count copied into data, or 0 for a null buffer, no device, a failed transfer or an empty
     * reply.
     */
    public int read(byte[] data, int PortNum){
        int read_size = 0 ;
        if (data == null || des_dev == null || (connection == null && (PortNum > 0 && PortNum < 3))){
            return 0;
        }

        UsbInterface intf = des_dev.getInterface(0);
        UsbEndpoint endpoint = intf.getEndpoint(PortNum);
        // claimInterface with force true detaches a kernel driver bound to interface 0 if needed.
        connection.claimInterface(intf, true);

        // Scratch buffer, so data is untouched when nothing usable arrives; its first byte stays 0
        // after a failed transfer.
        byte[] temp_buf = new byte[data.length];
        if (PortNum == 1) {
            read_size = connection.bulkTransfer(endpoint, temp_buf, data.length, nReadTime);
        } else {
            read_size = connection.bulkTransfer(endpoint, temp_buf, data.length, nReadTime);
            read_size = connection.bulkTransfer(endpoint, temp_buf, data.length, nReadTime);
        }

        if( read_size > 0 && nIsSplit == 0 ){
            System.arraycopy(temp_buf, 0, data, 0, read_size);
            return read_size;
        }else{
            // Reached with nIsSplit set or after a failed transfer; a reply not starting with 0x05
            // is passed through whole.
            if( temp_buf[0]!=0x05 && read_size>0 ){
                System.arraycopy(temp_buf, 0, data, 0, read_size);
                return read_size;
            }else{
                // split mode: drop the 5-byte header
                if( read_size > 5 ){
                    // Example: a 9-byte reply starting with 0x05 copies bytes 5 to 8 into data and
                    // returns 4.
                    System.arraycopy(temp_buf, 5, data, 0, read_size-5);
                    return read_size-5;
                }else if( read_size > 0 && read_size <6 ){
                    System.arraycopy(temp_buf, 0, data, 0, read_size);
                    return read_size;
                }
            }
            Log.i("read","read fail");
            return 0;
        }
    }

    /**
     * Sends data to endpoint 0 of interface 0, in 4096-byte chunks plus a final partial chunk when
     * it is longer than 4096 bytes; -1 when there is no device, connection or data.
     */
    public int write( byte[] data ){
        int write_size = 0 ;
        int i,res_len,mode_len,count;
        res_len = mode_len = count = i = 0;
        byte[] temp_buf = null;

        if (des_dev == null || connection == null || data == null)
            return -1;

        UsbInterface intf = des_dev.getInterface(0);
        UsbEndpoint endpoint = intf.getEndpoint(0);
        connection.claimInterface(intf, true);

        byte[] des_buf = new byte[data.length];
        Arrays.fill(des_buf,(byte)0);
        System.arraycopy(data, 0, des_buf, 0, data.length);

        // Example: 10000 bytes give 2 full chunks and a 1808-byte tail; exactly 4096 bytes go in
        // one transfer.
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
                // The tail reuses temp_buf and only its first res_len bytes are sent.
                for ( i = 0; i < res_len ; i++ )
                    temp_buf[i] = des_buf[(WRITEBYTEMAX*mode_len)+i];
                int nChunk = connection.bulkTransfer(endpoint, temp_buf, res_len, nWriteTime);
                if (nChunk < 0)
                    return -1;
                write_size += nChunk;
            }
        }else{
            write_size = connection.bulkTransfer(endpoint, des_buf, data.length, nWriteTime);
        }
        // The total bytes written by all transfers, or -1 as soon as one fails.
        return write_size;
    }

    /**
     * Closes the open connection and unregisters the receiver connect registered; any exception is
     * logged and replaced by a plain IOException. Does nothing when no connection is open.
     */
    public void disconnect() throws IOException{
        try{
            if( connection != null ){
                connection.close();
                connection = null;
                mActivity.unregisterReceiver(mUsbReceiver);
            }
        }catch(Exception e){
            Log.i("Error","usb disconnect Io Error!");
            throw new IOException();
        }
    }

    /**
     * Upper-case hex of the first length bytes, clamped to the array size; {0x0a, 0xff} with
     * length 5 gives "0AFF". A null array throws NullPointerException and a negative length throws
     * NegativeArraySizeException from the StringBuffer.
     */
    public static String bytesToHexString(byte[] bArray, int length) {
        if(bArray.length < length){
            length = bArray.length;
        }
        StringBuffer sb = new StringBuffer(length);
        String sTemp;
        for (int i = 0; i < length; i++) {
            sTemp = Integer.toHexString(0xFF & bArray[i]);
            if (sTemp.length() < 2)
                sb.append(0);
            sb.append(sTemp.toUpperCase());
        }
        return sb.toString();
    }
}
