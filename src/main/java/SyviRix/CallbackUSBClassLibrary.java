/*
 * Binds the native possdkshared library through JNA: each method maps to the native function of
 * the same name, and callBackOpenUSBClass hands a CallbackUSBClass callback to native code.
 */
package SyviRix;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * 回调函数接口
 */
public interface CallbackUSBClassLibrary extends Library {
    /**
     * Loaded once, when the interface is first initialised.
     */
    CallbackUSBClassLibrary INSTANCE =
            Native.loadLibrary("possdkshared", CallbackUSBClassLibrary.class);

    public int callBackOpenUSBClass(CallbackUSBClass CallbackUSB);

    int callBackUsbClassOpenPrinter(Pointer szName, int nIsSplitStatus);

    int callBackUsbClassSendData(Pointer szData, int nDataLength, IntByReference nRealLength);

    int callBackUsbClassReadData(Pointer szData, int nDataLength, int nPortNum, IntByReference nRealLength);

    int callBackUsbClassSetTimeout(int nWriteTimeout, int nReadTimeout);

    int callBackUsbClassClosePort();

}
