/*
 * Launches the app under Robolectric, with a StandInApiServer as backend, and prints what
 * MainActivity loaded and how its bridge answers a copilotStatus message. The keystore class and
 * the server must both exist before the activity is built, because the saved base URL is read when
 * it starts.
 */
package br.com.obrevex.copilot;

import android.app.Application;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.obrevex.copilot.standin.AndroidKeyStoreStandIn;
import br.com.obrevex.copilot.standin.StandInApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start command (`mvn -B -q test -Dtest=AppStart`): does the host's part (keystore stand-in,
 * stand-in API server on loopback, base URL setting), launches MainActivity and prints the URL its
 * WebView loaded and the bridge's reply to a copilotStatus message.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreStandIn.install();
        StandInApiServer server = StandInApiServer.start(0);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // The base URL is saved before buildActivity, so the activity picks it up during
            // setup.
            new CopilotSessionStore(app).saveApiBaseUrl(server.baseUrl());
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The WebView is taken as the first child of the content view.
            WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            System.out.println("MainActivity loaded: " + ((ShadowWebView) Shadow.extract(web)).getLastLoadedUrl());
            System.out.println("copilotStatus reply: " + MainActivityTest.send(activity, new MainActivityTest.Replies(),
                    "{\"type\":\"copilotStatus\",\"requestId\":\"start\"}"));
        } finally {
            // Closed in finally so a failed launch still frees the server.
            server.close();
        }
    }
}
