/*
 * JNA binding for the network side of the shared native library. callBackOpenNET registers a
 * CallbackNETAPI as the callback, and the other methods call native open, send, pipe-selected
 * read, timeout and close functions.
 */
package FenlaTix;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface CallbackLibraryNET extends Library {
    CallbackLibraryNET INSTANCE = Native.loadLibrary("possdkshared",CallbackLibraryNET.class);
    int callBackOpenNET(CallbackNETAPI api);
    int callBackOpenNETPrinter(Pointer szNetIP,int nPort);
    int callBackNETSendData(Pointer szData, int nDataLength,IntByReference nRealLength);
    int callBackNETReadData(int iPipeNum,Pointer szData, int nDataLength,IntByReference nRealLength);
    int callBackNETSetTimeout(int nWriteTimeout,int nReadTimeout);
    int callBackNETClosePort();

}
