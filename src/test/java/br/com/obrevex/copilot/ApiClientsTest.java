/*
 * Runs the API clients against a StandInApiServer, reached through the saved base URL setting,
 * under Robolectric. setUp installs the keystore class, starts the server, creates driver-1 and
 * makes it the active account. It then stores the server's base URL and the account's access
 * token, so the clients authenticate through CopilotSessionStore. The tests cover three things:
 * that the server evaluation agrees with LocalOverflyEvaluator, that an expired token is refreshed
 * once while the account is unchanged, and that the base URL setting is normalized or falls back.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.webkit.CookieManager;

import br.com.obrevex.copilot.standin.AndroidKeyStoreStandIn;
import br.com.obrevex.copilot.standin.StandInApiServer;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's API clients against the stand-in server, pointed at it by the base URL setting. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientsTest {
    private Context context;
    private StandInApiServer server;
    private StandInApiServer.Account account;
    private CopilotSessionStore session;

    /**
     * The keystore class is installed before any session store is built, because the token is
     * saved through CopilotSessionStore right after.
     */
    @Before
    public void setUp() throws IOException {
        AndroidKeyStoreStandIn.install();
        context = RuntimeEnvironment.getApplication();
        server = StandInApiServer.start(0);
        account = server.createAccount("driver-1");
        AccountContextStore.setActiveAccountId(context, account.accountId);
        session = new CopilotSessionStore(context);
        session.saveApiBaseUrl(server.baseUrl());
        session.saveAccessToken(account.accessToken);
    }

    @After
    public void tearDown() {
        // Each test gets its own server and account, so the request log and tokens never carry
        // over between tests.
        server.close();
    }

    @Test
    public void serverEvaluationMatchesTheLocalEvaluatorWithTheAccountsConfig() throws Exception {
        FloatingQuickActionsApi api = new FloatingQuickActionsApi(context, AccountContextStore.activeScope(context));
        // The preferences are changed on the server first, and refresh() then pulls them into the
        // local store, so both evaluators see the same account config.
        api.updateCopilotPreferences(new JSONObject()
                .put("criteriaMode", "all").put("fuelCostPerKmExactCents", 50.0).put("overflyProfitMode", "percent"));
        assertTrue(new CopilotConfigStore(context).refresh());
        OfferNotification offer = new OfferNotification(1500, 6.0, 20, 4.9, "event-1", "Uber");

        OverflyEvaluation local = LocalOverflyEvaluator.evaluate(offer, new CopilotConfigStore(context).read());
        OverflyEvaluation remote = CopilotApiClient.evaluate(session.getApiBaseUrl(), session.getSessionCookie(), offer);

        // Asserting parity before the individual fields means a mismatch fails here, whatever the
        // remote values are.
        assertEquals(EvaluationParity.Result.MATCH, EvaluationParity.compare(local, remote));
        assertEquals("standin-2", remote.criteriaVersion);
        assertEquals("attention", remote.decisionStatus);
        assertEquals(Integer.valueOf(80), remote.profitPercent);
        try {
            // A session cookie the server does not know must surface as UnauthorizedException, not
            // as a generic IOException.
            CopilotApiClient.evaluate(server.baseUrl(), "session=unknown", offer);
            fail();
        } catch (CopilotApiClient.UnauthorizedException expected) {
            assertEquals("Sessão expirada ou inválida.", expected.getMessage());
        }
    }

    @Test
    public void expiredAccessTokenIsRefreshedOnceAndAChangedAccountFails() throws Exception {
        // The refresh token is given as a cookie for the server's URL. An expired access token
        // alone is not enough to recover without it.
        CookieManager.getInstance().setCookie(server.baseUrl(), "obrevex_refresh_token=" + account.refreshToken);
        server.expireAccessToken(account.accessToken);
        FloatingQuickActionsApi api = new FloatingQuickActionsApi(context, AccountContextStore.activeScope(context));

        assertEquals("standin-1", api.getCopilotConfig().getJSONObject("config").getString("criteriaVersion"));
        assertNotEquals(account.accessToken, session.getAccessToken());
        assertTrue(session.getAccessToken().startsWith("at_"));
        List<String> requests = server.requests();
        // Only the last three requests are compared: one config call fails, one refresh runs, then
        // a single retry. A second refresh or retry would change this list.
        assertEquals(List.of("GET /api/copilot/config", "POST /api/auth/refresh", "GET /api/copilot/config"),
                requests.subList(requests.size() - 3, requests.size()));

        // The api instance was built for driver-1's scope. Once another account is active, the
        // same instance must refuse with an IOException rather than use the stored session.
        AccountContextStore.setActiveAccountId(context, "driver-2");
        try {
            api.getCopilotConfig();
            fail();
        } catch (IOException expected) {
            assertTrue(expected.getMessage().startsWith("A conta mudou."));
        }
    }

    @Test
    public void apiBaseUrlIsTheStoredSettingOrTheFixedUrl() {
        // The trailing slash is dropped when the stored value is read back.
        session.saveApiBaseUrl("http://127.0.0.1:8080/");
        assertEquals("http://127.0.0.1:8080", session.getApiBaseUrl());
        session.clearApiBaseUrl();
        assertEquals("https://app.service.example", session.getApiBaseUrl());
    }
}
