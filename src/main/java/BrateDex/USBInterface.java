/*
 * JNA callback type implemented by CallbackUSBAPI; native code calls callBackUSB with an operation
 * number and the buffers and lengths it uses.
 */
package BrateDex;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface USBInterface extends Callback {
    public int callBackUSB(int nNum, int nDeviceId, Pointer szData, int nDataLength, int nPortNum, int nWriteTimeout, int nReadTimeout, IntByReference nRealLength);
}
