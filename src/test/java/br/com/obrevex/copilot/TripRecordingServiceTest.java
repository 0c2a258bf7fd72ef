/*
 * Tests trip camera recording under Robolectric. readyDevice grants permissions, registers one
 * camera and reports free space. startRecording opens CameraPermissionActivity and then runs the
 * service intent that activity started by hand. awaitIdle polls the store's snapshot until the
 * service has wound down. The tests cover a stop with an empty segment, an account switch after
 * data was written, and a start refused for an account that is not active.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;

@RunWith(RobolectricTestRunner.class)
public class TripRecordingServiceTest {
    private Application app;
    private String scope;
    private CameraRecordingStore store;
    private TripRecordingService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AccountContextStore.setActiveAccountId(app, "driver-1");
        // The scope of driver-1 keys the store, its media directory and its index file.
        scope = AccountContextStore.activeScope(app);
        store = readyDevice(app, scope, Camera.CameraInfo.CAMERA_FACING_BACK);
    }

    /**
     * Camera and microphone granted, one camera facing the given way and room for segments;
     * returns the account's recording store.
     */
    static CameraRecordingStore readyDevice(Application app, String scope, int facing) {
        CameraRecordingStore store = new CameraRecordingStore(app, scope);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS);
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // One camera at index 0 facing as asked, so the back-camera request finds it.
        ShadowCamera.addCameraInfo(0, info);
        // 4 GB free on the device, so the store grants a segment.
        ShadowStatFs.registerStats(store.getMediaDirectory(), 1_000_000, 1_000_000, 1_000_000);
        return store;
    }

    /** Starts through the permission activity, as the app does, and returns the running file. */
    private File startRecording() {
        Robolectric.buildActivity(CameraPermissionActivity.class,
                new Intent(app, CameraPermissionActivity.class)
                        .putExtra("accountScope", scope)
                        .putExtra("camera", "back")).setup();
        // The activity only asks for the service; Robolectric records the intent instead of
        // running it, so the test builds the service from it and delivers start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        service = Robolectric.buildService(TripRecordingService.class, started)
                .create().startCommand(0, 1).get();
        // Exactly one .mp4.part file should exist while recording: the segment in progress.
        File[] parts = store.getMediaDirectory().listFiles((dir, name) -> name.endsWith(".mp4.part"));
        assertEquals(1, parts.length);
        return parts[0];
    }

    private void awaitIdle() throws InterruptedException {
        // Stopping may finish off the test thread, so this idles the main looper and sleeps 10 ms
        // up to 500 times, about five seconds, before the final check fails.
        for (int i = 0; i < 500 && !"idle".equals(store.snapshot().optString("state")); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals("idle", store.snapshot().optString("state"));
    }

    @Test
    public void permissionActivityStartsRecordingAndStopEndsEmptySegmentAsInterrupted() throws Exception {
        File running = startRecording();
        assertTrue(CameraRecordingStore.isRecording(app));
        JSONObject snapshot = store.snapshot();
        assertEquals("active", snapshot.getString("state"));
        assertEquals("back", snapshot.getString("camera"));
        // The foreground notification must use the camera icon.
        assertEquals(R.drawable.ic_obrevex_camera,
                shadowOf(service).getLastForegroundNotification().getSmallIcon().getResId());

        TripRecordingService.stop(app);
        awaitIdle();
        assertFalse(CameraRecordingStore.isRecording(app));
        assertTrue(shadowOf(service).isForegroundStopped() && shadowOf(service).isStoppedBySelf());
        // The recorder wrote nothing: no media, one interrupted entry, nothing listed.
        assertFalse(running.exists());
        assertEquals(0, store.listAsJson().length());
        // The index file is read directly because listAsJson leaves the interrupted entry out; it
        // lives under files/camera-recordings/<scope>/camera_recordings.json.
        JSONArray index = new JSONArray(new String(Files.readAllBytes(new File(
                app.getFilesDir(), "camera-recordings/" + scope + "/camera_recordings.json").toPath()),
                StandardCharsets.UTF_8));
        assertEquals(1, index.length());
        // The entry keeps the segment's .part name.
        assertEquals(running.getName(), index.getJSONObject(0).getString("filename"));
        assertEquals("interrupted", index.getJSONObject(0).getString("status"));
    }

    @Test
    public void segmentWithDataIsListedAfterAccountChangeStopsRecording() throws Exception {
        File running = startRecording();
        try (FileOutputStream output = new FileOutputStream(running)) {
            // 2048 zero bytes make the segment non-empty; it is expected listed as valid, with the
            // .part suffix dropped and size 2048.
            output.write(new byte[2048]);
        }
        // Switching away from the recording account stops the service.
        AccountContextStore.setActiveAccountId(app, "driver-2");
        awaitIdle();
        JSONArray listed = store.listAsJson();
        assertEquals(1, listed.length());
        assertEquals(running.getName().replace(".part", ""), listed.getJSONObject(0).getString("filename"));
        assertEquals("valid", listed.getJSONObject(0).getString("status"));
        assertEquals(2048, listed.getJSONObject(0).getLong("sizeBytes"));
    }

    @Test
    public void scopeThatIsNotTheActiveAccountIsRefused() {
        try {
            // driver-2's scope is not the active driver-1's, so start throws before any service
            // intent goes out; the Portuguese message is checked word for word.
            TripRecordingService.start(app, "back", AccountContextStore.scopeForAccountId("driver-2"));
            fail();
        } catch (IllegalStateException error) {
            assertEquals("A gravação só pode ser iniciada na conta ativa.", error.getMessage());
        }
        // No service start was queued by the refused call.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
