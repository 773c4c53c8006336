/*
 * JNA callback shape through which native code asks Java for log file paths.
 */
package CallBackLog;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public interface LogInterface extends Callback {
    int OpenTest(Pointer szINIPath, Pointer szFilePath, IntByReference logPathIniLen, IntByReference logPathLen);
}
