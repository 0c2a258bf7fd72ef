/*
 * End-to-end Robolectric tests of JourneyBubbleService and its floating quick panel against
 * StandInApiServer. setUp installs the keystore and HTTP helpers, starts the server, creates an
 * account, stores its base URL and token in CopilotSessionStore, grants overlay permission and
 * starts the service, which adds a bubble window. Each test opens the panel by clicking the
 * bubble, clicks controls by their visible label and then polls with await, because server
 * requests complete off the main thread. The helpers read the window list from
 * ShadowWindowManagerImpl, and tearDown destroys the service and closes the server so every test
 * starts from a fresh account.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obrevex.copilot.standin.AndroidKeyStoreStandIn;
import br.com.obrevex.copilot.standin.HttpPatchStandIn;
import br.com.obrevex.copilot.standin.StandInApiServer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class JourneyBubbleTest {
    private Application context;
    private StandInApiServer server;
    private StandInApiServer.Account account;
    private ServiceController<JourneyBubbleService> service;

    @Before
    public void setUp() throws Exception {
        // Installed first, before any store write or network call in setUp.
        AndroidKeyStoreStandIn.install();
        HttpPatchStandIn.install();
        context = RuntimeEnvironment.getApplication();
        server = StandInApiServer.start(0);
        account = server.createAccount("driver-1");
        // The active account is selected before the session is saved and before the service
        // starts, so both see the same account.
        AccountContextStore.setActiveAccountId(context, account.accountId);
        CopilotSessionStore session = new CopilotSessionStore(context);
        session.saveApiBaseUrl(server.baseUrl());
        session.saveAccessToken(account.accessToken);
        // Overlay permission is granted before the service starts. The last test shows that a
        // service started without it stops itself.
        ShadowSettings.setCanDrawOverlays(true);
        service = Robolectric.buildService(JourneyBubbleService.class,
                new Intent(context, JourneyBubbleService.class)).create().startCommand(0, 1);
    }

    @After
    public void tearDown() {
        service.destroy();
        server.close();
    }

    @Test
    public void journeyStartAndStopFromThePanelReachTheServer() {
        FloatingQuickPanelView panel = openPanel();
        // The before and after timestamps bracket the click, so the startedAt the server records
        // must fall inside this window.
        long before = System.currentTimeMillis();
        click(panel, "Iniciar jornada");
        long after = System.currentTimeMillis();
        assertTrue(JourneyBubbleService.isJourneyActive(context));
        assertTrue(bubble().getContentDescription().toString().startsWith("Jornada ativa"));
        // The journey reaches the server asynchronously, so the test polls instead of asserting
        // immediately.
        await(() -> server.journeys(account.accountId).length() == 1);

        click(panel, "Encerrar jornada");
        assertFalse(JourneyBubbleService.isJourneyActive(context));
        // Ending the journey updates the same record to "completed" instead of adding one, as the
        // length check below confirms.
        await(() -> "completed".equals(server.journeys(account.accountId).optJSONObject(0)
                .optString("status")));
        assertEquals(1, server.journeys(account.accountId).length());
        long startedAt = Instant.parse(server.journeys(account.accountId).optJSONObject(0)
                .optString("startedAt")).toEpochMilli();
        assertTrue(startedAt >= before && startedAt <= after);
        // The data-changed broadcast must carry the active account scope in its account_scope
        // extra, not merely be sent.
        await(() -> shadowOf(context).getBroadcastIntents().stream().anyMatch(intent ->
                JourneyBubbleService.ACTION_QUICK_DATA_CHANGED.equals(intent.getAction())
                        && AccountContextStore.activeScope(context).equals(
                                intent.getStringExtra("account_scope"))));
    }

    @Test
    public void settingsFormSavesOnTheServerAndLocallyAndRejectsBadMoney() {
        FloatingQuickPanelView panel = openPanel();
        click(panel, "Copiloto");
        // The form is built after the preferences load, so the appearance of spinners signals it
        // is ready.
        await(() -> !all(panel, Spinner.class).isEmpty());
        List<EditText> fields = all(panel, EditText.class);
        // The fields are addressed by index in tree order: field 0 is the hour target shown as
        // money, and field 2 is the km target.
        assertEquals(8, fields.size());
        assertEquals("R$ 50,00", fields.get(0).getText().toString());
        // Money is parsed with a comma decimal, so "R$ 62,50" becomes 6250 cents and "3,10"
        // becomes 310 cents, as the assertions below expect.
        fields.get(0).setText("R$ 62,50");
        fields.get(2).setText("3,10");
        List<Spinner> spinners = all(panel, Spinner.class);
        // Spinner 0 at position 2 is expected to give criteria mode "km", and spinner 3 at
        // position 1 the "light" theme.
        spinners.get(0).setSelection(2);
        spinners.get(3).setSelection(1);
        click(panel, "Salvar");
        await(() -> "Configurações do copiloto salvas.".equals(ShadowToast.getTextOfLatestToast()));
        JSONObject remote = server.config(account.accountId);
        LocalOverflyConfig local = new CopilotConfigStore(context).read();
        assertEquals(6250, remote.optInt("targetHourCents"));
        assertEquals(310, remote.optInt("targetKmCents"));
        assertEquals("km", remote.optString("criteriaMode"));
        assertEquals(6250, local.targetHourCents);
        assertEquals(310, local.targetKmCents);
        assertEquals("km", local.criteriaMode);
        assertEquals("light", local.overflyTheme);
        // The criteria version assigned by the server is copied into the local config, keeping the
        // two in step.
        assertEquals(remote.optString("criteriaVersion"), local.criteriaVersion);

        click(panel, "Copiloto");
        await(() -> !all(panel, Spinner.class).isEmpty());
        // Entering "abc" in field 1 must be rejected before any request is sent, so the PUT count
        // below stays at the single save from the first round.
        all(panel, EditText.class).get(1).setText("abc");
        click(panel, "Salvar");
        // A plain idle is enough here because the rejection toast is raised on the main thread
        // without a server round trip.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Informe um valor financeiro válido.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Collections.frequency(server.requests(), "PUT /api/copilot/preferences"));
    }

    @Test
    public void receitaLoadsTheLaunchPageAndACreatedRecordReloadsTheFigures() throws Exception {
        FloatingQuickPanelView panel = openPanel();
        click(panel, "Receita");
        // The overlay's WebView is a private field, so reflection is the only way to reach it from
        // the panel.launch object.
        Field webField = FloatingLaunchOverlay.class.getDeclaredField("web");
        webField.setAccessible(true);
        WebView web = (WebView) webField.get(panel.launch);
        String url = server.baseUrl() + "/?floating-launch=menu";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // Simulating the page start lets the test fetch the ObreVexShortcut bridge. Calling ready
        // with the account id then makes the overlay evaluate openFloatingLaunchForm("income") for
        // the Receita button.
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        Object bridge = shadowOf(web).getJavascriptInterface("ObreVexShortcut");
        bridge(bridge, "ready", String.class, account.accountId);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("openFloatingLaunchForm(\"income\")"));
        // Answering the evaluation callback with "true" is followed by the overlay's window being
        // attached.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertTrue(windows().contains(web.getParent()));

        // The metrics requests are counted before closing, so a reload shows up as a higher count.
        int loads = Collections.frequency(server.requests(), "GET /api/metrics");
        // Calling close with true removes the overlay window and triggers a fresh GET /api/metrics
        // so the panel figures reload.
        bridge(bridge, "close", boolean.class, true);
        await(() -> Collections.frequency(server.requests(), "GET /api/metrics") > loads);
        assertFalse(windows().contains(web.getParent()));
    }

    @Test
    public void launchWithoutABaseUrlTellsTheDriverWhy() {
        // With an empty base URL the launch buttons show an explanatory toast instead of opening
        // the overlay.
        new CopilotSessionStore(context).saveApiBaseUrl("");
        click(openPanel(), "Despesa");
        assertEquals("Abra o ObreVex e confirme sua sessão antes de lançar.",
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void panelFiguresShowTheServersTotalsForToday() throws Exception {
        // Entries are created through the API before the panel opens, so the panel's first load
        // must already show them.
        FloatingQuickActionsApi api = new FloatingQuickActionsApi(context,
                AccountContextStore.activeScope(context));
        long now = System.currentTimeMillis();
        api.createEntry(FloatingQuickActionsApi.entryPayload("income", 12_345, "", "", "Uber", "", now));
        api.createEntry(FloatingQuickActionsApi.entryPayload("expense", 2_000, "", "Combustível", "", "", now));
        FloatingQuickPanelView panel = openPanel();
        // 12_345 cents income minus 2_000 cents expense gives the net figure 10_345, shown as "R$
        // 103,45".
        await(() -> text(panel).contains("Receita R$ 123,45 · Despesas R$ 20,00"));
        assertTrue(text(panel).contains("Líquido R$ 103,45"));
    }

    @Test
    public void cameraButtonRecordsWithThePagesCameraAndFollowsTheRecorder() {
        String scope = AccountContextStore.activeScope(context);
        // TripRecordingServiceTest.readyDevice prepares a recording store for this scope with a
        // front-facing camera, so "front" can be chosen as preferred.
        CameraRecordingStore store = TripRecordingServiceTest.readyDevice(context, scope,
                Camera.CameraInfo.CAMERA_FACING_FRONT);
        assertTrue(store.setPreferredCamera("front"));
        FloatingQuickPanelView panel = openPanel();

        click(panel, "Gravar");
        // The camera permission activity is launched from a service context, which is why
        // FLAG_ACTIVITY_NEW_TASK is required and asserted.
        Intent camera = shadowOf(context).getNextStartedActivity();
        assertEquals(scope, camera.getStringExtra("accountScope"));
        assertTrue((camera.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Robolectric only records started activities and services, so the test builds the
        // permission activity and then the recording service from the recorded intents itself.
        Robolectric.buildActivity(CameraPermissionActivity.class, camera).setup();
        Robolectric.buildService(TripRecordingService.class,
                shadowOf(context).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("front", store.snapshot().optString("camera"));
        assertTrue(text(panel).contains("Parar gravação"));

        click(panel, "Parar gravação");
        // The trailing newline requires a line that ends exactly in "Gravar", showing the button
        // label has switched back.
        await(() -> text(panel).contains("Gravar\n"));
        // Stopping the recording leaves the panel window open.
        assertTrue(windows().contains(panel));
    }

    @Test
    public void cameraAccountAndPermissionRules() {
        FloatingQuickPanelView panel = openPanel();
        // The result broadcast is limited to this package, and its error extra is expected to
        // surface as a toast.
        context.sendBroadcast(new Intent(CameraPermissionActivity.ACTION_RESULT)
                .setPackage(context.getPackageName()).putExtra(CameraPermissionActivity.EXTRA_ERROR, "Câmera negada."));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Câmera negada.", ShadowToast.getTextOfLatestToast());

        // Signing out closes the panel and stops the bubble; without an account no journey is
        // active.
        AccountContextStore.clear(context);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(windows().contains(panel));
        // The service stops itself once no account remains active.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertFalse(JourneyBubbleService.isJourneyActive(context));

        // With overlay permission denied, a newly started service instance stops itself even
        // though an account is active.
        ShadowSettings.setCanDrawOverlays(false);
        AccountContextStore.setActiveAccountId(context, account.accountId);
        JourneyBubbleService other = Robolectric.buildService(JourneyBubbleService.class)
                .create().startCommand(0, 2).get();
        assertTrue(shadowOf(other).isStoppedBySelf());
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(WindowManager.class)))
                .getViews();
    }

    private TextView bubble() {
        for (View view : windows()) {
            // The exact class is compared, so TextView subclasses in the window list never count
            // as the bubble.
            if (view.getClass() == TextView.class) return (TextView) view;
        }
        throw new AssertionError("no bubble window");
    }

    private FloatingQuickPanelView openPanel() {
        // The panel window is expected right after the click, without idling the looper.
        bubble().performClick();
        for (View view : windows()) {
            if (view instanceof FloatingQuickPanelView) return (FloatingQuickPanelView) view;
        }
        throw new AssertionError("no panel window");
    }

    private static void click(View root, String label) {
        // The first matching label in depth-first order wins, and idling after the click runs any
        // work the click posted to the main thread. The test fails when no control has that label.
        for (TextView view : all(root, TextView.class)) {
            if (label.contentEquals(view.getText())) {
                view.performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no control " + label);
    }

    private static String text(View root) {
        StringBuilder text = new StringBuilder();
        // One line per TextView, so a label can be matched together with its line break.
        for (TextView view : all(root, TextView.class)) text.append(view.getText()).append('\n');
        return text.toString();
    }

    private static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        // Pre-order, root first, which fixes the index order that the settings test relies on for
        // its fields and spinners.
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(all(group.getChildAt(i), type));
        }
        return found;
    }

    private static void bridge(Object bridge, String name, Class<?> type, Object value) throws Exception {
        // getMethod finds only public methods, and setAccessible allows the call even when the
        // bridge class itself is not public. The bridge is invoked the way the page's JavaScript
        // would call it.
        Method method = bridge.getClass().getMethod(name, type);
        method.setAccessible(true);
        method.invoke(bridge, value);
    }

    private static void await(BooleanSupplier condition) {
        // 250 rounds with a 20 ms sleep give roughly 5 s, and the looper is idled before every
        // check so posted callbacks can change the state being polled.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException error) {
                throw new AssertionError(error);
            }
        }
        fail("condition not met in 5 s");
    }
}
