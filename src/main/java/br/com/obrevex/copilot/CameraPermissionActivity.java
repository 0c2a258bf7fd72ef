package br.com.obrevex.copilot;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import java.util.ArrayList;

/**
 * Asks for camera, microphone and (API 33+) notification permissions, then starts recording for
 * the account scope it was given. It reports the outcome exactly once via ACTION_RESULT.
 */
public final class CameraPermissionActivity extends Activity {
    static final String ACTION_RESULT = "br.com.obrevex.copilot.camera.PERMISSION_RESULT";
    static final String EXTRA_ERROR = "error";
    private static final int REQUEST_CAMERA = 4819;
    private String accountScope;
    private String camera;
    private boolean permissionPending;
    private boolean resumed;
    private boolean completed;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        accountScope = getIntent().getStringExtra("accountScope");
        camera = getIntent().getStringExtra("camera");
        // Abort before any permission prompt if the caller's scope is not the currently active
        // account.
        if (!validAccount()) {
            finishFlow("A conta mudou. Reabra os atalhos na conta correta.");
            return;
        }
        // After recreation while the system dialog is still open, this stops a second request from
        // being made.
        permissionPending = state != null && state.getBoolean("permissionPending");
        // With permissions already granted, onPostResume alone starts recording.
        if (permissionPending || TripRecordingService.hasRecordingPermissions(this)) return;
        final ArrayList<String> requested = new ArrayList<>();
        for (String permission : new String[] {
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO
        }) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requested.add(permission);
            }
        }
        // POST_NOTIFICATIONS exists only from API 33, so older devices never request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            requested.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        permissionPending = true;
        requestPermissions(requested.toArray(new String[0]), REQUEST_CAMERA);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        resumed = true;
        // Starting only when resumed keeps the service start out of the window where the activity
        // is being paused or recreated.
        startIfReady();
    }

    @Override
    protected void onPause() {
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        state.putBoolean("permissionPending", permissionPending);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(requestCode, permissions, grants);
        if (requestCode != REQUEST_CAMERA || completed) return;
        permissionPending = false;
        if (!TripRecordingService.hasRecordingPermissions(this)) {
            finishFlow("Para gravar, autorize câmera e microfone nas permissões do ObreVex.");
            return;
        }
        // Posted so startIfReady runs after the current callback. If the activity is not resumed
        // yet, onPostResume retries it.
        getWindow().getDecorView().post(this::startIfReady);
    }

    private boolean validAccount() {
        return AccountContextStore.isValidScope(accountScope)
                && accountScope.equals(AccountContextStore.activeScope(this));
    }

    private void startIfReady() {
        if (completed || permissionPending || !resumed) return;
        // Checked again because the account can change while the permission dialog is showing.
        if (!validAccount()) {
            finishFlow("A conta mudou antes de iniciar a gravação.");
            return;
        }
        try {
            // If a recording is already running, no second one starts, but the flow still reports
            // success.
            if (!CameraRecordingStore.isRecording(this)) {
                TripRecordingService.start(this, camera, accountScope);
            }
            finishFlow("");
        } catch (RuntimeException error) {
            finishFlow(error.getMessage() == null
                    ? "Não foi possível iniciar a câmera."
                    : error.getMessage());
        }
    }

    /**
     * An empty message means success. The completed flag guarantees a single broadcast and finish,
     * whichever path arrives first.
     */
    private void finishFlow(String errorMessage) {
        if (completed) return;
        completed = true;
        sendBroadcast(new Intent(ACTION_RESULT)
                .setPackage(getPackageName())
                .putExtra("accountScope", accountScope)
                .putExtra(EXTRA_ERROR, errorMessage));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() { finishFlow("A autorização da câmera foi cancelada."); }
}
