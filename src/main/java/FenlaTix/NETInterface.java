/*
 * JNA callback through which native code requests one TCP port operation, selected by the first
 * argument.
 */
package FenlaTix;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

/**
 * 回调网络接口
 */
public interface NETInterface extends Callback {
    int OpenTest(int nNum,Pointer szNetIP,int nPort,Pointer szData, int nDataLength,int nWriteTimeout,int nReadTimeout,IntByReference nRealLength,int iPipeNum);
}
