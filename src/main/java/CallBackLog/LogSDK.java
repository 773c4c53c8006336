/*
 * Wraps the native log functions. Construction registers a CallbackLogAPI so that native path
 * requests are answered from the app directory; getPath then copies those paths into caller
 * arrays, and recodeLog forwards to native code.
 */
package CallBackLog;

import android.content.Context;

import com.sun.jna.Memory;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

public class LogSDK {
/**
 * 日志回調接口
 */
    CallbackLogAPI callbackLogAPI;
    /**
     * 構造
     * @param context  上下文
     */
    public LogSDK(Context context){
        callbackLogAPI = new CallbackLogAPI(context);
        CallbackLogLibrary.INSTANCE.callBackLog(callbackLogAPI);
    }
    /**
     * 获取日志文件路径
     * @param strINIPath  ini路径
     * @param strFilePath  log路径
     * @return 0
     */
    public int getPath(byte[] strINIPath, byte[] strFilePath){
        Pointer szINIPath = new Memory(100);
        Pointer szFilePath = new Memory(100);
        IntByReference intByReferenceINI = new IntByReference();
        IntByReference intByReferenceFile = new IntByReference();
        CallbackLogLibrary.INSTANCE.callBackLogPath(szINIPath,szFilePath,intByReferenceINI,intByReferenceFile);
        int logPathIniLen = intByReferenceINI.getValue();
        int logPathLen = intByReferenceFile.getValue();
        // Copies exactly the reported lengths out of the 100-byte native buffers. Each target
        // array must hold at least that many bytes, or arraycopy throws.
        System.arraycopy(szINIPath.getByteArray(0,100),0,strINIPath,0,logPathIniLen);
        System.arraycopy(szFilePath.getByteArray(0,100),0,strFilePath,0,logPathLen);

        return 0;
    }
    /**
     * 日志记录
     * @return 0
     */
    public int recodeLog(){
        CallbackLogLibrary.INSTANCE.recodeLog();
        return 0;
    }
}
