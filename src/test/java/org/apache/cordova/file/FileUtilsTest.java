/*
 * Robolectric test of the File plugin's read actions, sent from the page through the activity's
 * bridge. It writes a two-byte file, reads it as text, data URL, array buffer and binary string,
 * then asks for a missing file, and compares every queued page callback in a single string.
 */
package org.apache.cordova.file;

import static org.junit.Assert.*;

import app.MainActivity;
import app.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Reading a file from the page. */
@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void readsTextDataUrlBuffersAndReportsMissingFile() throws Exception {
        MainActivity act = Robolectric.buildActivity(MainActivity.class).setup().get();
        File f = new File(act.getCacheDir(), "a.txt");
        // 'h' then 0xE9, which is é in ISO-8859-1 but is not a complete UTF-8 sequence; base64 of
        // 0x68 0xE9 is "aOk=".
        Files.write(f.toPath(), new byte[] {'h', (byte) 0xE9});
        // The array is left open so that each call can append its remaining arguments and the
        // closing bracket.
        String p = "[\"" + f + "\"";
        act.appView.a.exec("File", "readAsText", "1", p + ", \"ISO-8859-1\"]");
        act.appView.a.exec("File", "readAsDataURL", "2", p + "]");
        act.appView.a.exec("File", "readAsArrayBuffer", "3", p + "]");
        // As a binary string each byte becomes one char, so 0xE9 gives é, the same as the
        // ISO-8859-1 text.
        act.appView.a.exec("File", "readAsBinaryString", "4", p + "]");
        // The trailing "x" names a file that doesn't exist; the failure carries the code 1.
        act.appView.a.exec("File", "readAsText", "5", "[\"" + f + "x\", \"UTF-8\"]");
        // All five answers come back in call order, one line each, ending without a newline.
        assertEquals("cordova.callbackFromNative(\"1\", true, 2, [\"h\u00e9\"], false);\n"
                + "cordova.callbackFromNative(\"2\", true, 2, [\"data:text\\/plain;base64,aOk=\"], false);\n"
                + "cordova.callbackFromNative(\"3\", true, 2, [cordova.base64ToArrayBuffer(\"aOk=\")], false);\n"
                + "cordova.callbackFromNative(\"4\", true, 2, [\"h\u00e9\"], false);\n"
                + "cordova.callbackFromNative(\"5\", false, 7, [1], false);", act.bridge.b.e(false));
    }
}
