/*
 * JNA callback through which native code drives one Bluetooth port operation, chosen by the first
 * argument.
 */
package RenbeVex;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface BLTInterface  extends Callback {

    int OpenTest(int nNum,Pointer macAddress,Pointer szData, int nDataLength,int nWriteTimeout,int nReadTimeout,IntByReference nRealLength,int iPipeNum);

}
