/*
 * JNA binding for the Bluetooth side of the shared native library. callBackOpenBLT registers a
 * CallbackBluetoothAPI as the callback, and the other methods call native open, send, read,
 * timeout and close functions.
 */
package RenbeVex;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface CallbackLibraryBLT extends Library {
    CallbackLibraryBLT INSTANCE = Native.loadLibrary("possdkshared",CallbackLibraryBLT.class);

    int callBackOpenBLT(CallbackBluetoothAPI api);
    int callBackOpenBLTPrinter(Pointer macAddress);
    int callBackBLTSendData(Pointer szData, int nDataLength,IntByReference nRealLength);
    int callBackBLTReadData(Pointer szData, int nDataLength,IntByReference nRealLength);
    int callBackBLTSetTimeout(int nWriteTimeout,int nReadTimeout);
    int callBackBLTClosePort();
}
