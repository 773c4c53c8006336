/*
 * Binds the native possdkshared library through JNA: each method maps to the native function of
 * the same name, and callBackOpenUSB hands a CallbackUSBAPI callback to native code.
 */
package BrateDex;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface CallbackUSBLibrary extends Library{
    /**
     * Loaded once, when the interface is first initialised.
     */
    CallbackUSBLibrary INSTANCE =
            Native.loadLibrary("possdkshared", CallbackUSBLibrary.class);

    public int callBackOpenUSB(CallbackUSBAPI CallbackUSB);

    int callBackOpenPrinter(int nDeviceId);

    int callBackSendData(Pointer szData, int nDataLength, IntByReference nRealLength);

    int callBackReadData(Pointer szData, int nDataLength, int nPortNum, IntByReference nRealLength);

    int callBackSetTimeout(int nWriteTimeout, int nReadTimeout);

    int callBackClosePort();
}
