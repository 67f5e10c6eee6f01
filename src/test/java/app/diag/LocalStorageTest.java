/*
 * Exercises LocalStorage's stored error code, the reset action and error mapping against the
 * Robolectric application's files, starting from freshProcess.
 */
package app.diag;

import static org.junit.Assert.*;

import android.content.Context;

import app.TestSupport;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The storage rules DPNCore and the reset screen rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalStorageTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    @Test
    public void storedErrorsResetsAndMapping() throws Exception {
        LocalStorage.errorCode = "stored";
        // While an error code is stored, prepareStorage returns it without creating the storage
        // directory.
        assertEquals("stored", LocalStorage.prepareStorage(ctx));
        assertFalse(LocalStorage.getStorageDir(ctx).exists());
        LocalStorage.errorCode = null;
        assertNull(LocalStorage.prepareStorage(ctx));
        File key = new File(LocalStorage.getStorageDir(ctx), "core.key");
        // A reset that finds no marker (another caller finished it) leaves storage as it is.
        assertNull(LocalStorage.runStorageAction(ctx, "ResetAndroidStorage"));
        // The key file made by the successful prepare is kept, and isBlocked still reports true.
        assertTrue(key.isFile() && LocalStorage.isBlocked());

        assertEquals("other", LocalStorage.mapStorageError("other"));
        assertNull(LocalStorage.errorCode);
        // A readonly database message maps to the LOCAL_STORAGE_READ_ONLY error JSON, unblocks
        // storage and is stored, so the next prepareStorage returns that same string instance.
        String ro = LocalStorage.mapStorageError("{\"message\":\"attempt to write a readonly database\"}");
        assertEquals(LocalStorage.errorJson("LOCAL_STORAGE_READ_ONLY"), ro);
        assertFalse(LocalStorage.isBlocked());
        assertSame(ro, LocalStorage.prepareStorage(ctx));
    }
}
