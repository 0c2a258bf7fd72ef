package br.com.obrevex.copilot;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/** Dashcam recorder (skeleton; the dashcam issue builds it). */
public final class TripRecordingService extends Service {
    static boolean hasRecordingPermissions(Context context) {
        return false;
    }

    static void start(Context context, String camera, String accountScope) {
        throw new IllegalStateException("Gravação indisponível.");
    }

    static void stop(Context context) { }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
