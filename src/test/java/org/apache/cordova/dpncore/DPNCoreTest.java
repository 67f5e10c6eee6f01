/*
 * Tests the DPNCore plugin end to end as the page uses it. launch starts MainActivity and drains
 * the main looper, and run sends an action with the bridge secret and a fresh callback id, then
 * polls the message queue until that id's callback arrives. run returns the middle of that
 * callback and keeps everything queued ahead of it in before, so tests can check answers to calls
 * they sent without waiting. Storage files are reached through LocalStorage's storage directory,
 * and every test begins with freshProcess so static state from earlier tests is gone.
 */
package org.apache.cordova.dpncore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;

import app.MainActivity;
import app.TestSupport;
import app.diag.LocalStorage;
import app.diag.VpnServiceConnection;
import app.shell.R;
import app.vpn.ServiceCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

/** The plugin as the page calls it through the bridge of a started app. */
@RunWith(RobolectricTestRunner.class)
public class DPNCoreTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private MainActivity app;
    /**
     * Counter for callback ids, so the ids within one test run c1, c2, c3 and so on.
     */
    private int n;
    /** Answers to other calls queued before the last run's own. */
    private String before;

    @Before
    public void setUp() {
        TestSupport.freshProcess();
    }

    private MainActivity launch() {
        app = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** Calls the action as the page does; returns "<ok>, <status>, [<message>]" of its one answer. */
    private String run(String action, String args) throws Exception {
        String id = "c" + ++n;
        // The first piece comes straight from the bridge call, and later pieces come from the
        // message queue every 5 ms, for up to five seconds.
        String all = "", more = app.bridge.a(app.bridge.getSecret(), "DPNCore", action, id, args);
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(5), more = app.bridge.b.e(false)) {
            if (more != null) all += more;
            // The id is matched together with its quotes, so c1 does not match inside c10.
            if (all.contains("\"" + id + "\"") || System.currentTimeMillis() > end) break;
        }
        String head = "cordova.callbackFromNative(\"" + id + "\", ";
        int at = all.indexOf(head);
        // The callback must be found and must be the last thing read, since its suffix is cut off
        // by length below.
        assertTrue(all, at >= 0 && all.endsWith(", false);"));
        before = all.substring(0, at);
        // For cordova.callbackFromNative("c1", true, 2, ["success"], false); the head is cut off
        // along with the 9 characters of ", false);", which leaves true, 2, ["success"].
        return all.substring(at + head.length(), all.length() - 9);
    }

    /**
     * Files the core uses live under LocalStorage's storage directory, and names may include
     * subfolders such as tp/.
     */
    private File stored(String name) {
        return new File(LocalStorage.getStorageDir(ctx), name);
    }

    @Test
    public void settingsRoundTrip() throws Exception {
        launch();
        assertEquals("true, 2, [\"success\"]", run("UPDATE_HTTPS_BYPASS_LIST", "[\"a.com,b.org\"]"));
        assertEquals("true, 2, [\"a.com,b.org\"]", run("GET_HTTPS_BYPASS_LIST", "[]"));
        // An empty argument list gives the generic execError failure with status 10.
        assertEquals("false, 10, [\"execError\"]", run("UPDATE_HTTPS_BYPASS_LIST", "[]"));
        assertEquals("true, 2, [\"success\"]", run("ENABLE_SSL_BYPASS", "[]"));
        assertEquals("true, 2, [{\"status\":true}]", run("GET_SSL_BYPASS_STATUS", "[]"));
        run("DISABLE_SSL_BYPASS", "[]");
        assertEquals("true, 2, [{\"status\":false}]", run("GET_SSL_BYPASS_STATUS", "[]"));
    }

    @Test
    @Config(qualifiers = "fr-rCA")
    public void informationActions() throws Exception {
        launch();
        // The fr-rCA qualifier makes the reported system language fr-CA.
        assertEquals("true, 2, [\"fr-CA\"]", run("GET_SYSTEM_LANGUAGE", "[]"));
        String r = run("GET_INSTALLED_PACKAGES", "[]");
        // substring(9) skips the 9 characters of "true, 2, " to leave the JSON array, whose one
        // string element is itself the JSON list of packages.
        JSONArray packages = new JSONArray(new JSONArray(r.substring(9)).getString(0));
        assertTrue(r, r.startsWith("true, 2,") && packages.toString().contains("\"packageName\":\"app.shell\""));
        assertEquals("true, 2, [\"true\"]", run("CHECKNETWORK", "[]"));
        // The core's reply to a backend action is a JSON string, so it arrives escaped inside the
        // array.
        assertEquals("true, 2, [\"{\\\"error\\\":false}\"]",
                run("BACKENDACTION", "[\"LogMessage\",{\"module\":\"m\",\"message\":\"hi\"}]"));
        assertEquals("false, 10, [\"Unknown action: X\"]", run("X", "[]"));
    }

    @Test
    public void startUpLogsExitPreparesStorageAndCopiesAssets() throws Exception {
        // A recorded exit with reason code 3 at time 1000 is reported at startup as reason
        // low_memory.
        shadowOf(ctx.getSystemService(ActivityManager.class)).addApplicationExitInfo(ApplicationExitInfoBuilder
                .newBuilder().setProcessName("app.shell").setReason(3).setTimestamp(1000).build());
        File dir = LocalStorage.getStorageDir(ctx);
        // A plain file where the storage directory belongs makes preparing storage fail.
        dir.getParentFile().mkdirs();
        assertTrue(dir.createNewFile()); // storage can't be prepared: the reset screen comes up
        launch();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StorageResetActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(TestSupport.coreLog().stream().anyMatch(l -> l.startsWith("event=process_start ")
                && l.endsWith(" result=recorded reason=low_memory reasonCode=3 exitAtMs=1000")));

        // Removing the blocking file lets the reset on the reset screen succeed.
        dir.delete();
        Robolectric.buildActivity(StorageResetActivity.class, next).setup().get().findViewById(R.id.reset).performClick();
        assertTrue(stored("tp/buildin-rule.json.enc").isFile()); // the reset copies what the start skipped
        // freshProcess before each relaunch makes that launch behave as a new process start
        // instead of a repeat within one process.
        TestSupport.freshProcess();
        launch();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(stored("core.key").isFile());
        File kept = stored("smart_config/rule_group/common.cfg"), changed = stored("tp/buildin-rule.json.enc");
        byte[] asset = Files.readAllBytes(changed.toPath());
        // A relaunch leaves a file that already matches its asset alone, so its timestamp stays
        // 1000, but it rewrites a file whose bytes were changed.
        assertTrue(kept.isFile() && kept.setLastModified(1000));
        Files.write(changed.toPath(), new byte[] {1});
        TestSupport.freshProcess();
        launch();
        assertEquals(1000, kept.lastModified());
        assertArrayEquals(asset, Files.readAllBytes(changed.toPath()));
    }

    @Test
    public void storageResetScreenResetsAndBackendWorksAgain() throws Exception {
        launch();
        // Deleting the key after a good start makes the next backend call fail inside the core
        // with LOCAL_STORAGE_KEY_MISSING.
        assertTrue(stored("core.key").delete());
        String setType = "[\"SetNetworkType\",{\"type\":\"wifi\"}]";
        String r = run("BACKENDACTION", setType); // the core's own storage error opens the screen
        assertTrue(r, r.startsWith("false, 10, [") && r.contains("LOCAL_STORAGE_KEY_MISSING"));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(StorageResetActivity.class.getName(), next.getComponent().getClassName());
        run("BACKENDACTION", setType); // a second call opens a second screen
        // The first screen is built from the first intent, and it becomes stale once the second
        // screen has reset storage.
        StorageResetActivity stale = Robolectric.buildActivity(StorageResetActivity.class, next).setup().get();
        StorageResetActivity screen = Robolectric.buildActivity(StorageResetActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        assertTrue(screen.<android.widget.TextView>findViewById(
                R.id.message).getText().toString().contains("(LOCAL_STORAGE_KEY_MISSING)"));
        // The value is read before the click, so the check is relative to whatever earlier tests
        // left in the same process.
        int resets = StorageResetActivity.b;
        assertTrue(screen.findViewById(R.id.reset).performClick());
        assertEquals(resets + 1, StorageResetActivity.b);
        assertTrue(screen.isFinishing());
        assertFalse(LocalStorage.getResetMarker(ctx).exists());
        assertTrue(stale.findViewById(R.id.reset).performClick()); // storage works again: it only closes
        assertTrue(stale.isFinishing());
        assertFalse(LocalStorage.getResetMarker(ctx).exists());
        assertEquals("true, 2, [\"{\\\"error\\\":false}\"]", run("BACKENDACTION", setType));
    }

    @Test
    public void secondActivityStartsOnceAndTheFirstLetsGo() throws Exception {
        // A first activity is started before launch makes a second one, and the process start is
        // still logged only once.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        launch();
        assertEquals(1, TestSupport.coreLog().stream().filter(l -> l.startsWith("event=process_start ")).count());
        // The first activity's binding is the first bound connection, and destroying that activity
        // unbinds exactly that one while the second still answers.
        Object binding = shadowOf(ctx).getBoundServiceConnections().get(0);
        first.destroy();
        assertEquals(List.of(binding), shadowOf(ctx).getUnboundServiceConnections());
        assertEquals("true, 2, [\"true\"]", run("CHECKNETWORK", "[]"));
    }

    @Test
    public void saveToDownloadsShowsToast() throws Exception {
        launch();
        // SaveToDownloads answers with the written file's absolute path, quoted as a JSON string.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "a.txt");
        assertEquals("true, 2, [" + org.json.JSONObject.quote(file.getAbsolutePath()) + "]",
                run("BACKENDACTION", "[\"SaveToDownloads\",{\"name\":\"a.txt\",\"content\":\"hi\"}]"));
        assertEquals("hi", new String(Files.readAllBytes(file.toPath())));
        // Draining the looper lets the toast appear before its text is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Saved to Downloads/a.txt", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startVpnWaitsForTheServiceThenStopVpnStops() throws Exception {
        launch(); // the service connected without a binder: g is null
        String r = run("BACKENDACTION", "[\"StartVpn\"]");
        // Before consent the start fails with VPN_CONSENT_REQUIRED and launches the consent
        // activity for a result.
        assertTrue(r, r.contains("VPN_CONSENT_REQUIRED") && shadowOf(app).getNextStartedActivityForResult() != null);
        ShadowVpnService.setPrepareResult(null); // the user consented
        String id = "c" + ++n;
        // This StartVpn is sent without polling, so its answer is still pending while StopVpn
        // runs.
        app.bridge.a(app.bridge.getSecret(), "DPNCore", "BACKENDACTION", id, "[\"StartVpn\"]");
        assertEquals("true, 2, [\"success\"]", run("BACKENDACTION", "[\"StopVpn\"]")); // drops the waiting start
        // The waiting start was answered with execError before StopVpn's own success, so it shows
        // up in before.
        assertEquals("cordova.callbackFromNative(\"" + id + "\", false, 10, [\"execError\"], false);\n", before);
        id = "c" + ++n;
        app.bridge.a(app.bridge.getSecret(), "DPNCore", "BACKENDACTION", id, "[\"StartVpn\"]");
        assertEquals("true, 2, [\"true\"]", run("CHECKNETWORK", "[]")); // StartVpn still waits
        VpnServiceConnection conn = (VpnServiceConnection) shadowOf(ctx).getBoundServiceConnections().get(0);
        // A null binder leaves the start waiting, so nothing is queued.
        conn.onServiceConnected(null, null); // connected, still without a service
        assertNull(app.bridge.b.e(false));
        List<String> calls = new ArrayList<>();
        Binder binder = new Binder();
        ServiceCallback service = new ServiceCallback() {
            public void start() { calls.add("start"); }
            public void stop() { calls.add("stop"); }
            public IBinder asBinder() { return binder; }
        };
        // Attaching the interface under this descriptor lets the binder be used in-process as the
        // tunnel service.
        binder.attachInterface(service, "org.apache.cordova.dpncore.vpn.IVpnTunnelService");
        conn.onServiceConnected(null, binder);
        // Once a binder arrives, the waiting start calls the service's start and answers success.
        assertEquals("cordova.callbackFromNative(\"" + id + "\", true, 2, [\"success\"], false);", app.bridge.b.e(false));
        assertEquals("true, 2, [\"success\"]", run("BACKENDACTION", "[\"StopVpn\"]"));
        assertEquals(List.of("start", "stop"), calls);
        conn.onServiceConnected(null, null);
        id = "c" + ++n;
        app.bridge.a(app.bridge.getSecret(), "DPNCore", "BACKENDACTION", id, "[\"StartVpn\"]");
        run("CHECKNETWORK", "[]");
        conn.core.g = service; // StopVpn comes between the two steps of a connection
        run("BACKENDACTION", "[\"StopVpn\"]");
        // The start queued before StopVpn was refused with execError.
        assertEquals("cordova.callbackFromNative(\"" + id + "\", false, 10, [\"execError\"], false);\n", before);
        // Completing the connection step after StopVpn calls stop once more and does not start, so
        // the calls end as start, stop, stop.
        conn.core.I("activity_service_connected");
        assertEquals(List.of("start", "stop", "stop"), calls);
    }
}
