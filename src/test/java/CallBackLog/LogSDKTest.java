/*
 * Checks that LogSDK places its config and log files under the app's external files folder, and
 * that one recodeLog call writes a single line to the log.
 */
package CallBackLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContextWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogSDKTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void pathsComeFromTheAppFolderAndRecodeLogWritesTheLog() throws Exception {
        // getPath copies out of 100-byte native buffers, so the files folder must be short,
        // as on a device; Robolectric's own is longer.
        final File filesDir = temp.getRoot();
        // Overriding getExternalFilesDir points LogSDK at the temporary folder, so the expected
        // paths can be built from it.
        LogSDK log = new LogSDK(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                return filesDir;
            }
        });
        String logs = filesDir + "/logs/possdk/";
        byte[] ini = new byte[100];
        byte[] file = new byte[100];

        assertEquals(0, log.getPath(ini, file));
        // trim drops the zero bytes left after the path in the 100-byte buffer.
        assertEquals(logs + "POSSDKLogConfig.ini", new String(ini, StandardCharsets.UTF_8).trim());
        assertEquals(logs + "Log_Module.log", new String(file, StandardCharsets.UTF_8).trim());

        log.recodeLog();
        File logFile = new File(logs + "Log_Module.log");
        assertTrue(logFile.isFile());
        // One recodeLog call must leave exactly one line.
        assertEquals(1, Files.readAllLines(logFile.toPath()).size());
    }
}
