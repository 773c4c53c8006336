/*
 * Answers a native callback with log locations. It builds an ini path and a log file path under
 * the app's external files directory, writes both as C strings into the caller's buffers, and
 * returns their lengths through the references.
 */
package CallBackLog;

import android.content.Context;

import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class CallbackLogAPI implements LogInterface {
    /**
     * 上下文环境
     */
    Context mContext;
    /**
     * 构造
     * @param context
     */
    public CallbackLogAPI(Context context) {
        mContext = context;
    }

    @Override
    public int OpenTest(Pointer szINIPath, Pointer szFilePath, IntByReference logPathIniLen, IntByReference logPathLen) {
        String strEnvPath = String.valueOf(mContext.getExternalFilesDir(""));
        String strIniPath =  strEnvPath + "/logs/possdk/POSSDKLogConfig.ini";
        String strFilePath = strEnvPath + "/logs/possdk/Log_Module.log";
        int nIniPathLen = strIniPath.length();
        int nFilePathLen = strFilePath.length();
        // The lengths are Java character counts. setString writes the encoded bytes plus a
        // terminating zero, so each native buffer needs room for that.
        logPathIniLen.setValue(nIniPathLen);
        logPathLen.setValue(nFilePathLen);
        szINIPath.setString(0, strIniPath);
        szFilePath.setString(0, strFilePath);
        return 0;
    }
}
