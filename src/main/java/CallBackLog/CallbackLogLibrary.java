/*
 * JNA binding to the shared native library: it registers the log callback, asks native code for
 * the log paths and triggers log recording.
 */
package CallBackLog;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface CallbackLogLibrary extends Library{
    CallbackLogLibrary INSTANCE = Native.loadLibrary("possdkshared",CallbackLogLibrary.class);
    int  callBackLog(CallbackLogAPI CallbackLogapi);
    int  callBackLogPath(Pointer szINIPath, Pointer szFilePath, IntByReference logPathIniLen, IntByReference logPathLen);
    int recodeLog();
}
