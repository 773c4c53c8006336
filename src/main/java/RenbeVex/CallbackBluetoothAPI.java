/*
 * Serves native port requests over a Bluetooth RFCOMM link, with OpenTest dispatching on an
 * operation number to open, send, read, set timeouts or close. The connection lives in shared
 * fields, so open must succeed before send, read or close can use the socket streams. Writes go
 * out in chunks with pauses, and reads poll until data arrives or the read timeout passes. Every
 * operation reports 0 on success or -1 on failure to the native caller.
 */
package RenbeVex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 回调蓝牙连接
 */
public class CallbackBluetoothAPI implements BLTInterface {
    public BluetoothAdapter mAdapter = null;
    public BluetoothDevice mDevice = null;
    public BluetoothSocket mSocket = null;
    public InputStream mInputStream = null;
    public OutputStream mOutputStream = null;
    /**
     * Timeouts are in milliseconds. Only write and read consult them, and setPortTimeout replaces
     * both.
     */
    protected int mTimeRead = 5000;
    protected int mTimeWrite = 3000;
    /**
     * Chunk size in bytes for write; larger payloads are sent in pieces of this size.
     */
    public static final int WRITEBYTEMAX = 1024;
    private byte[] mTempData = null;
    private int mReadbyte = 0;
    public Boolean mBExceptionBoolean = false;

    public static final UUID uuid = UUID
            .fromString("00001101-0000-1000-8000-00805F9B34FB");

    public CallbackBluetoothAPI() {
        mAdapter = BluetoothAdapter.getDefaultAdapter();

    }

    @Override
    public int OpenTest(int nNum,Pointer macAddress,Pointer szData, int nDataLength,int nWriteTimeout,int nReadTimeout,IntByReference nRealLength,int iPipeNum){
        // Operation numbers are 0 open, 1 send, 2 read, 3 set timeouts and 4 close. Any other
        // number falls through and returns -1.
        int nReturn = -1;
        switch (nNum){
            case 0:
                nReturn = openPrinter(macAddress);
                break;
            case 1:
                nReturn = sendPortData(szData,nDataLength,nRealLength);
                break;
            case 2:
                nReturn = readPortData(iPipeNum,szData,nDataLength,nRealLength);
                break;
            case 3:
                nReturn = setPortTimeout(nWriteTimeout,nReadTimeout);
                break;
            case 4:
                nReturn = closePort();
                break;
            default:
                break;
        }
        return nReturn;
    }

    public int openPrinter(Pointer macAddress){
        String mac = macAddress.getString(0);

        // An address given as prefix|MAC is reduced to the part after the bar. Strings with no
        // bar, or with more than one, are checked as they stand.
        String[] macAdd = mac.split("\\|");
        if(macAdd.length == 2){
            mac = macAdd[1];
        }
        if (BluetoothAdapter.checkBluetoothAddress(mac) == false){
            return -1;
        }
        try {
            connect(mac);
            return 0;

        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int closePort(){
        try {
            disconnect();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public int sendPortData(Pointer szData, int ilength,IntByReference nRealLength){
        try {
            write(szData.getByteArray(0,ilength));
        } catch (IOException e) {
            return -1;
        }
        // The whole requested length is reported as sent, because write either sends every byte or
        // throws.
        nRealLength.setValue(ilength);
        return 0;
    }

    public int readPortData(int iPipeNum,Pointer szData, int ilength,IntByReference nRealLength) {
        byte [] szTempData = new byte[ilength];
        Arrays.fill(szTempData, (byte)0);
        int nRealLen = 0;
        try {
            nRealLen = read(iPipeNum,szTempData);
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

        // The native buffer holds ilength bytes; they are written back as received, zero-filled
        // past the reply.
        szData.write(0,szTempData,0,ilength);
        nRealLength.setValue(nRealLen);
        // A read that returns no bytes, for example once the timeout expires, is reported as
        // failure even though the length was already set to 0.
        if(nRealLen == 0){
            return -1;
        }
        return 0;
    }

    public int setPortTimeout(int nWriteTimeout,int nReadTimeout){
        mTimeWrite = nWriteTimeout;
        mTimeRead = nReadTimeout;
        return 0;
    }


    public void connect(String macAddress) throws IOException {
        // Turns Bluetooth on when it is off, before looking up the device.
        if(!mAdapter.isEnabled()){
            mAdapter.enable();
        }
        mDevice = mAdapter.getRemoteDevice(macAddress);
        mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(uuid);
        // The streams are taken before connect(). Any failure in this sequence reaches openPrinter
        // as an IOException, which it turns into -1.
        mInputStream = mSocket.getInputStream();
        mOutputStream = mSocket.getOutputStream();
        mSocket.connect();
    }

    public void write(byte[] data) throws IOException {
        if (data == null){
            throw new IOException();
        }
        int i = 0;
        int res_len = 0;
        int mode_len = 0;
        int count = 0;
        long tick = 0;
        long totalTick = 0;
        byte[] temp_buf = null;
        byte[] res_buf = null;

        int nBytesToWrite = data.length;
        tick = System.currentTimeMillis();
        totalTick = tick + mTimeWrite;

        byte[] des_buf = new byte[nBytesToWrite];
        Arrays.fill(des_buf, (byte)0);
        System.arraycopy(data, 0 , des_buf, 0, nBytesToWrite);

        // Example: 2500 bytes give two 1024-byte chunks, each preceded by a 100 ms sleep, then a
        // 452-byte remainder. Payloads of 1024 bytes or less go out in one write.
        if (des_buf.length > WRITEBYTEMAX){
            temp_buf = new byte[WRITEBYTEMAX];
            Arrays.fill(temp_buf, (byte)0);
            mode_len = des_buf.length / WRITEBYTEMAX;
            res_len = des_buf.length % WRITEBYTEMAX;

            for(count = 0 ; count < mode_len ;count++){
                // i is still 0 at this point, so each chunk starts at count*WRITEBYTEMAX.
                System.arraycopy(des_buf, (count*WRITEBYTEMAX + i), temp_buf,  0 , WRITEBYTEMAX);
                try {
                    Thread.sleep(100);
                    mOutputStream.write(temp_buf);
                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i("write", "bluetooth write Io Error!");
                    temp_buf = null;
                    des_buf = null;

                    throw new IOException();
                } catch (InterruptedException e) {
                    // An interrupted sleep is reported as an IOException, the same as a stream
                    // failure.
                    throw new IOException();
                }
            }
            if (res_len != 0){
                res_buf = new byte[res_len];
                for(i = 0 ; i < res_len ; i++){
                    res_buf[i] = des_buf[(mode_len*WRITEBYTEMAX +i)];
                }
                try {
                    mOutputStream.write(res_buf);
                } catch (IOException e) {
                    e.printStackTrace();
                    temp_buf = null;
                    res_buf = null;
                    des_buf = null;
                    throw new IOException();
                }
            }
        }else{

            try {
                mOutputStream.write(des_buf);

            } catch (IOException e) {
                e.printStackTrace();
                temp_buf = null;
                res_buf = null;
                des_buf = null;

                throw new IOException();
            }

        }
    }

    public void disconnect() throws IOException {
        try {
            // Closes the streams and then the socket. If open never succeeded, these fields are
            // null and the resulting exception surfaces as an IOException.
            mOutputStream.close();
            mInputStream.close();
            mSocket.close();
            return;
        } catch (Exception e) {
            Log.i("Error", "bluetooth disconnect Io Error!");
            throw new IOException();
        }
    }

    public int read(int iPipeNum,byte[] data) throws IOException {
        if (data == null){
            return 0;
        }
        // Counts the bytes already buffered. For pipe 5 with data waiting, the wait below is
        // skipped; otherwise available() is polled until data appears or mTimeRead milliseconds
        // pass.
        int data_len=  mInputStream.available();

        if(iPipeNum == 5 && data_len > 0 ){

        }else{
            long tick = 0;
            long totalTick = 0;
            tick = System.currentTimeMillis();
            totalTick = tick + mTimeRead;
            for(;tick < totalTick ;tick = System.currentTimeMillis()){
                data_len=  mInputStream.available();
                if (data_len >  0){
                    break;
                }
            }
        }

        // Example: with a 9-byte buffer and 20 bytes available, exactly 9 are read. With 4
        // available, read(data) fills up to the whole buffer. With none available, 0 is returned
        // without blocking.
        int nRealLen = 0;
        if(data_len > data.length){
            nRealLen=mInputStream.read(data, 0, data.length);
        }

        if (data_len <= data.length && data_len > 0){
            nRealLen= mInputStream.read(data);
        }
        return nRealLen;
    }

    /**
     * Formats the first len bytes as two-digit lowercase hex, so {0x0A, 0xFF} gives 0aff. Returns
     * null for a null or empty array; a len beyond the array length throws.
     */
    public static String bytesToHexString(byte[] src, int len) {
        StringBuilder stringBuilder = new StringBuilder("");
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < len; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }
}
