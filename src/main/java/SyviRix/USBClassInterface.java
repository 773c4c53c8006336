/*
 * JNA callback type implemented by CallbackUSBClass; native code calls callBackUSBClass with an
 * operation number plus the name, split flag, buffers and timeouts.
 */
package SyviRix;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface USBClassInterface extends Callback {
    public int callBackUSBClass(int nNum, Pointer szName, int nIsSplitStatus, Pointer szData, int nDataLength, int nPortNum, int nWriteTimeout, int nReadTimeout, IntByReference nRealLength);
}
