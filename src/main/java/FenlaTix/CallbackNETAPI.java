/*
 * Serves native port requests over TCP, with OpenTest dispatching on an operation number to open,
 * send, read, set timeouts or close. Opening creates two sockets to the same host, one on the
 * given port and one on port 4000, and the pipe number picks which of them read and write use. All
 * operations share the stream and socket fields, so open must succeed first. Results are 0 on
 * success and -1 on failure.
 */
package FenlaTix;

import android.util.Log;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * 回调网络连接
 */
public class CallbackNETAPI implements NETInterface{
    public Socket mSocket = null;
    /**
     * Second connection, always to port 4000 on the same host. Pipe 4 reads from it, and writes
     * small payloads to it.
     */
    public Socket mSocket4000 = null;
    protected OutputStream mOutputStream = null;
    protected InputStream mInputStream = null;
    protected InputStream mInputStream4000 = null;
    protected OutputStream mOutputStream4000 = null;
    /**
     * Read timeout in milliseconds. connect sets it as the socket timeout of both sockets, and
     * read uses it as its overall polling limit.
     */
    protected int mTimeRead = 5000;
    protected int mTimeWrite = 3000;
    /**
     * Chunk size for writes to the main socket.
     */
    public static final int WRITEBYTEMAX = 4096;

    @Override
    public int OpenTest(int nNum,Pointer szNetIP,int nPort,Pointer szData, int nDataLength,int nWriteTimeout,int nReadTimeout,IntByReference nRealLength,int iPipeNum){
        int nReturn = -1;
        // The same operation numbers as the Bluetooth callback: 0 open, 1 send, 2 read, 3
        // timeouts, 4 close. Any other number returns -1.
        switch (nNum){
            case 0:
                nReturn = openPrinter(szNetIP,nPort);
                break;
            case 1:
                nReturn = sendPortData(iPipeNum,szData,nDataLength,nRealLength);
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

    public int openPrinter(Pointer szNetIP,int nPort){
        try {
            connect(szNetIP.getString(0),nPort);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
    }
    /**
     * 关闭端口
     * @return iResult
     */
    public int closePort(){
        try {
            disconnect();
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }

    }

    public int sendPortData(int iPipeNum,Pointer szData, int ilength,IntByReference nRealLength){

        try {
            write(iPipeNum,szData.getByteArray(0,ilength));
        } catch (IOException e) {
            e.printStackTrace();
            // On failure zero bytes are reported. On success the full length is reported, because
            // write either completes or throws.
            nRealLength.setValue(0);
            return -1;
        }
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
        if(nRealLen == 0){
            return -1;
        }
        return 0;
    }

    public int setPortTimeout(int nWriteTimeout,int nReadTimeout){
        mTimeWrite = nWriteTimeout;
        mTimeRead = nReadTimeout;
        try {
            // Only the main socket gets the new read timeout; the port-4000 socket keeps the value
            // set at connect. The new value also bounds later polling in read.
            mSocket.setSoTimeout(nReadTimeout);
            return 0;
        } catch (SocketException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public void connect(String szNetIP, int nPort) throws IOException  {
        try {
            // The main socket gets mTimeRead as its read timeout, so a blocking read throws
            // SocketTimeoutException once that many milliseconds pass.
            mSocket = new Socket(szNetIP,nPort);
            mSocket.setSoTimeout(mTimeRead);
            mOutputStream = mSocket.getOutputStream();
            mInputStream = mSocket.getInputStream();
            // Both connections must open. Any failure, including one on port 4000, is logged and
            // rethrown as a plain IOException, and fields set up to that point stay in place.
            mSocket4000 =  new Socket(szNetIP,4000);
            mInputStream4000 = mSocket4000.getInputStream();
            mOutputStream4000 = mSocket4000.getOutputStream();
            mSocket4000.setSoTimeout(mTimeRead);
        } catch (Exception e) {
            Log.i("Error", String.valueOf(e));
            Log.i("Error", "net connect Io Error!");
            throw new IOException();
        }
    }
    /**
     * Same hex formatting as in the Bluetooth class: two lowercase digits per byte for the first
     * len bytes, and null for a null or empty array.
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
    public int read(int iPipeNum,byte[] data) throws IOException   {
        if (data == null) {
            return 0;
        }
        // Each read takes at most 2048 bytes at once, and no more than data holds, so the rest
        // stays in the stream. Pipe 4 reads the port-4000 stream; any other pipe reads the main
        // stream.
        byte[] mTempData = new byte[2048];
        int data_len = data.length;
        int readBytes = 0;

        try{
            long tick = 0;
            long totalTick = 0;
            tick = System.currentTimeMillis();
            totalTick = tick + mTimeRead;

            // Repeats reads until some bytes arrive or mTimeRead milliseconds pass. A read that
            // hits the socket timeout ends the loop by throwing; end of stream (-1) keeps it
            // looping.
            for(;tick < totalTick ;tick = System.currentTimeMillis()){
                if(iPipeNum == 4){
                    readBytes = mInputStream4000.read(mTempData, 0, Math.min(data_len, mTempData.length));
                }else{
                    readBytes = mInputStream.read(mTempData, 0, Math.min(data_len, mTempData.length));
                }
                if (readBytes > 0){
                    break;
                }
            }

            // Example: readPortData with ilength 100 passes a 100-byte buffer. Of a 150-byte reply
            // the first 100 bytes are copied and 100 returned; an 80-byte read gives 80.
            if (readBytes > data_len){
                Log.i("read", "read fail");

                return 0;
            }else{
                System.arraycopy(mTempData, 0, data, 0 , readBytes);
                return readBytes;
            }

        }catch (SocketTimeoutException e) {
            // The timeout is rethrown as a new SocketTimeoutException. readPortData and
            // sendPortData catch it as an IOException and return -1.
            throw new SocketTimeoutException();
        } catch (Exception e) {

            throw new IOException();
        }
    }

    public void write(int iPipeNum,byte[] data) throws IOException   {
        if (data == null){
            return;
        }
        try{
            int i = 0;
            int res_len = 0;
            int mode_len = 0;
            int count = 0;
            byte[] temp_buf = null;
            byte[] res_buf = null;
            byte[] des_buf = new byte[data.length];
            Arrays.fill(des_buf, (byte)0);
            System.arraycopy(data, 0 , des_buf, 0, data.length);
            // Pipe 4 with at most 4096 bytes goes to the port-4000 stream in one write. Every
            // other case, including pipe 4 with larger data, goes to the main stream as 4096-byte
            // chunks plus a remainder; for example, 10000 bytes become two 4096-byte writes and
            // one 1808-byte write.
            if (des_buf.length <= WRITEBYTEMAX&& iPipeNum == 4){
                if(iPipeNum == 4){
                    mOutputStream4000.write(des_buf);
                    mOutputStream4000.flush();
                }else{
                    mOutputStream.write(des_buf);
                    mOutputStream.flush();
                }
            }else{
                temp_buf = new byte[WRITEBYTEMAX];
                Arrays.fill(temp_buf, (byte)0);
                mode_len = des_buf.length / WRITEBYTEMAX;
                res_len = des_buf.length % WRITEBYTEMAX;

                for(count = 0 ; count < mode_len ;count++){
                    // i is still 0 at this point, so each chunk starts at count*WRITEBYTEMAX. Each
                    // chunk is flushed before the next is copied.
                    System.arraycopy(des_buf, count*WRITEBYTEMAX + i, temp_buf, 0, WRITEBYTEMAX);
                    mOutputStream.write(temp_buf);
                    mOutputStream.flush();
                }
                if(res_len != 0){
                    res_buf = new byte[res_len];
                    for(i = 0 ; i < res_len ; i++){
                        res_buf[i] = des_buf[(mode_len*WRITEBYTEMAX + i)];
                    }
                    mOutputStream.write(res_buf);
                    mOutputStream.flush();
                }
            }
            return;
        } catch (SocketTimeoutException e) {

            throw new SocketTimeoutException();
        } catch (Exception e) {

            throw new IOException();
        }
    }

    public void disconnect() throws IOException{
        try{
            // Closes the main streams and socket, then the port-4000 ones. The first exception
            // stops the sequence and is rethrown as an IOException.
            mOutputStream.close();
            mInputStream.close();
            mSocket.close();
            mOutputStream4000.close();
            mInputStream4000.close();
            mSocket4000.close();
        }catch (Exception e){
            Log.i("Error", "wifi disconnect Io Error!");
            throw new IOException();
        }
    }

}
