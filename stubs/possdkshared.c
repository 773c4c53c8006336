/*
 * Stand-in for the maker's native printer library, possdkshared, which can't be had here.
 * It exports the functions that the JNA interfaces declare. Each family keeps the callback that
 * Java registers, and every port function calls it with the operation number that the Java
 * dispatcher switches on (0 open, 1 send, 2 read, 3 set timeouts, 4 close), its own arguments
 * in the matching slots and 0/NULL in the rest. While no callback is registered they return -1.
 */
#include <errno.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define OPEN 0
#define SEND 1
#define READ 2
#define TIMEOUT 3
#define CLOSE 4
#define LOG_PATH_MAX 512

typedef int (*usb_callback)(int nNum, int nDeviceId, char *szData, int nDataLength, int nPortNum,
                            int nWriteTimeout, int nReadTimeout, int *nRealLength);
typedef int (*usb_class_callback)(int nNum, char *szName, int nIsSplitStatus, char *szData,
                                  int nDataLength, int nPortNum, int nWriteTimeout,
                                  int nReadTimeout, int *nRealLength);
typedef int (*blt_callback)(int nNum, char *macAddress, char *szData, int nDataLength,
                            int nWriteTimeout, int nReadTimeout, int *nRealLength, int iPipeNum);
typedef int (*net_callback)(int nNum, char *szNetIP, int nPort, char *szData, int nDataLength,
                            int nWriteTimeout, int nReadTimeout, int *nRealLength, int iPipeNum);
typedef int (*log_callback)(char *szINIPath, char *szFilePath, int *logPathIniLen, int *logPathLen);

static usb_callback usb;
static usb_class_callback usb_class;
static blt_callback blt;
static net_callback net;
static log_callback log_paths;

/* USB by device id */
int callBackOpenUSB(usb_callback callback) { usb = callback; return 0; }

int callBackOpenPrinter(int nDeviceId)
{
    return usb ? usb(OPEN, nDeviceId, NULL, 0, 0, 0, 0, NULL) : -1;
}

int callBackSendData(char *szData, int nDataLength, int *nRealLength)
{
    return usb ? usb(SEND, 0, szData, nDataLength, 0, 0, 0, nRealLength) : -1;
}

int callBackReadData(char *szData, int nDataLength, int nPortNum, int *nRealLength)
{
    return usb ? usb(READ, 0, szData, nDataLength, nPortNum, 0, 0, nRealLength) : -1;
}

int callBackSetTimeout(int nWriteTimeout, int nReadTimeout)
{
    return usb ? usb(TIMEOUT, 0, NULL, 0, 0, nWriteTimeout, nReadTimeout, NULL) : -1;
}

int callBackClosePort(void)
{
    return usb ? usb(CLOSE, 0, NULL, 0, 0, 0, 0, NULL) : -1;
}

/* USB by product name */
int callBackOpenUSBClass(usb_class_callback callback) { usb_class = callback; return 0; }

int callBackUsbClassOpenPrinter(char *szName, int nIsSplitStatus)
{
    return usb_class ? usb_class(OPEN, szName, nIsSplitStatus, NULL, 0, 0, 0, 0, NULL) : -1;
}

int callBackUsbClassSendData(char *szData, int nDataLength, int *nRealLength)
{
    return usb_class ? usb_class(SEND, NULL, 0, szData, nDataLength, 0, 0, 0, nRealLength) : -1;
}

int callBackUsbClassReadData(char *szData, int nDataLength, int nPortNum, int *nRealLength)
{
    return usb_class ? usb_class(READ, NULL, 0, szData, nDataLength, nPortNum, 0, 0, nRealLength)
                     : -1;
}

int callBackUsbClassSetTimeout(int nWriteTimeout, int nReadTimeout)
{
    return usb_class ? usb_class(TIMEOUT, NULL, 0, NULL, 0, 0, nWriteTimeout, nReadTimeout, NULL)
                     : -1;
}

int callBackUsbClassClosePort(void)
{
    return usb_class ? usb_class(CLOSE, NULL, 0, NULL, 0, 0, 0, 0, NULL) : -1;
}

/* Bluetooth */
int callBackOpenBLT(blt_callback callback) { blt = callback; return 0; }

int callBackOpenBLTPrinter(char *macAddress)
{
    return blt ? blt(OPEN, macAddress, NULL, 0, 0, 0, NULL, 0) : -1;
}

int callBackBLTSendData(char *szData, int nDataLength, int *nRealLength)
{
    return blt ? blt(SEND, NULL, szData, nDataLength, 0, 0, nRealLength, 0) : -1;
}

int callBackBLTReadData(char *szData, int nDataLength, int *nRealLength)
{
    return blt ? blt(READ, NULL, szData, nDataLength, 0, 0, nRealLength, 0) : -1;
}

int callBackBLTSetTimeout(int nWriteTimeout, int nReadTimeout)
{
    return blt ? blt(TIMEOUT, NULL, NULL, 0, nWriteTimeout, nReadTimeout, NULL, 0) : -1;
}

int callBackBLTClosePort(void)
{
    return blt ? blt(CLOSE, NULL, NULL, 0, 0, 0, NULL, 0) : -1;
}

/* TCP */
int callBackOpenNET(net_callback callback) { net = callback; return 0; }

int callBackOpenNETPrinter(char *szNetIP, int nPort)
{
    return net ? net(OPEN, szNetIP, nPort, NULL, 0, 0, 0, NULL, 0) : -1;
}

int callBackNETSendData(char *szData, int nDataLength, int *nRealLength)
{
    return net ? net(SEND, NULL, 0, szData, nDataLength, 0, 0, nRealLength, 0) : -1;
}

int callBackNETReadData(int iPipeNum, char *szData, int nDataLength, int *nRealLength)
{
    return net ? net(READ, NULL, 0, szData, nDataLength, 0, 0, nRealLength, iPipeNum) : -1;
}

int callBackNETSetTimeout(int nWriteTimeout, int nReadTimeout)
{
    return net ? net(TIMEOUT, NULL, 0, NULL, 0, nWriteTimeout, nReadTimeout, NULL, 0) : -1;
}

int callBackNETClosePort(void)
{
    return net ? net(CLOSE, NULL, 0, NULL, 0, 0, 0, NULL, 0) : -1;
}

/* Log */
int callBackLog(log_callback callback) { log_paths = callback; return 0; }

int callBackLogPath(char *szINIPath, char *szFilePath, int *logPathIniLen, int *logPathLen)
{
    return log_paths ? log_paths(szINIPath, szFilePath, logPathIniLen, logPathLen) : -1;
}

/* Creates every folder above the file named by path. */
static int make_parent_dirs(const char *path)
{
    char dir[LOG_PATH_MAX];
    char *p;

    snprintf(dir, sizeof dir, "%s", path);
    for (p = dir + 1; *p; p++) {
        if (*p != '/')
            continue;
        *p = '\0';
        if (mkdir(dir, 0777) != 0 && errno != EEXIST)
            return -1;
        *p = '/';
    }
    return 0;
}

int recodeLog(void)
{
    char ini_path[LOG_PATH_MAX] = {0};
    char file_path[LOG_PATH_MAX] = {0};
    int ini_len = 0, file_len = 0;
    char stamp[32];
    time_t now = time(NULL);
    FILE *log;

    if (!log_paths || log_paths(ini_path, file_path, &ini_len, &file_len) != 0)
        return -1;
    if (file_len <= 0 || file_len >= LOG_PATH_MAX || make_parent_dirs(file_path) != 0)
        return -1;
    log = fopen(file_path, "a");
    if (!log)
        return -1;
    strftime(stamp, sizeof stamp, "%Y-%m-%d %H:%M:%S", localtime(&now));
    fprintf(log, "%s possdkshared log recorded\n", stamp);
    return fclose(log) == 0 ? 0 : -1;
}
