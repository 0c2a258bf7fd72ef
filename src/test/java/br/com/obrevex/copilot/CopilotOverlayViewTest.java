/*
 * Robolectric tests for the Overfly card. One test renders two draft cards through
 * CopilotCardPreviewRenderer and checks that each comes back as a PNG data URL whose pixel width
 * is a fixed dp width scaled by the screen density. The other test builds a CopilotOverlayView
 * from an evaluation plus a config, then searches the view tree by text or content description to
 * check the figures, their colours, the risk pill and the close callback. The only shared state is
 * the application context and density captured in setUp.
 */
package br.com.obrevex.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CopilotOverlayViewTest {
  private Application context;
  /**
   * Used to turn dp widths into pixels as Math.round(dp * density); at density 1.5 a 320 dp card
   * is expected to be 480 px wide.
   */
  private float density;

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    density = context.getResources().getDisplayMetrics().density;
  }

  @Test
  public void previewRendersHorizontalDarkAndVerticalLightDrafts() throws Exception {
    JSONObject horizontal = CopilotCardPreviewRenderer.render(context,
        new JSONObject().put("valueCents", 1850).put("hourRateCents", 4500)
            .put("kmRateCents", 205));
    // The vertical draft combines a null km rate, an "empty" decision status, the light theme and
    // the risk flag in one card, but only the image, width and height are asserted.
    JSONObject vertical = CopilotCardPreviewRenderer.render(context,
        new JSONObject().put("valueCents", 1850).put("kmRateCents", JSONObject.NULL)
            .put("decisionStatus", "empty").put("overflyTheme", "light")
            .put("overflyLayout", "vertical").put("risk", true));

    assertTrue(horizontal.getString("image").startsWith("data:image/png;base64,"));
    // The width depends on the layout, 320 dp horizontal and 176 dp vertical, while the height
    // depends on content, so it is only required to be positive.
    assertEquals(Math.round(320 * density), horizontal.getInt("width"));
    assertTrue(horizontal.getInt("height") > 0);
    assertTrue(vertical.getString("image").startsWith("data:image/png;base64,"));
    assertEquals(Math.round(176 * density), vertical.getInt("width"));
    assertTrue(vertical.getInt("height") > 0);
  }

  @Test
  public void cardShowsFiguresInStatusColoursRiskPillAndClose() {
    List<View> dismissed = new ArrayList<>();
    // The close callback's argument is collected so the test can check which view triggered the
    // dismissal and that it fired once.
    CopilotOverlayView card = new CopilotOverlayView(context, dismissed::add);
    // Amount profit mode and the light theme come from the config, not from the evaluation.
    card.showEvaluation(
        new OverflyEvaluation(1850, 5550, null, 4.9, "good", "empty", "bad", "attention",
            "Atenção", "both", false, false, false, "bell", false, "not_configured", 6.0, 20,
            "99", 80, 1200, "none", "dark", "horizontal", ""),
        new LocalOverflyConfig("hour-km", 5000, 4000, 250, 180, 4.5, 4.3, true, true, true,
            "bell", false, 0, null, 50.0, null, "amount", "light", "horizontal", ""));
    AppAppearance.Palette light = AppAppearance.palette("light");

    // Cents are shown with a comma decimal: 1850 becomes "R$ 18,50" and 5550 becomes "55,50", and
    // the missing third figure renders as "—" in the muted colour.
    assertNotNull(findByText(card, "R$ 18,50"));
    assertEquals(light.green, findByText(card, "55,50").getCurrentTextColor());
    assertEquals(light.muted, findByText(card, "—").getCurrentTextColor());
    assertEquals(ContextCompat.getColor(context, R.color.obrevex_amber),
        findByText(card, "Atenção").getCurrentTextColor());
    // The check is on the label's parent, so the whole rating row is hidden rather than just the
    // label.
    assertEquals(View.GONE, ((View) findByText(card, "Nota").getParent()).getVisibility());
    assertNotNull(findByText(card, "6,0 km · 20 min"));
    assertNotNull(findByText(card, "Lucro R$ 12,00"));

    RiskAddressAlert alert = new RiskAddressAlert(Arrays.asList(
        new RiskAddressMatch("destination", "destino", "Rua A", "mercado", false)));
    card.setRiskAreaAlert(alert);
    // The pill is looked up by the formatter's own output, so the assertion does not depend on the
    // alert wording.
    RiskAlertOverlayView pill = findByText(card, RiskAlertTextFormatter.format(alert));
    assertEquals(View.VISIBLE, pill.getVisibility());
    card.setRiskAreaAlert(null);
    assertEquals(View.GONE, pill.getVisibility());
    // After clearing, no TextView in the tree carries the alert text at all, not just a hidden
    // one.
    assertNull(findByText(card, RiskAlertTextFormatter.format(alert)));

    View close = findByDescription(card, "Fechar");
    // performClick returns true only when a click listener is attached, so this also proves the
    // close control is wired.
    assertTrue(close.performClick());
    assertEquals(Arrays.asList(close), dismissed);
  }

  @SuppressWarnings("unchecked")
  private static <T extends TextView> T findByText(View view, String text) {
    if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
      return (T) view;
    }
    // The instanceof test sits in the loop condition, so leaf views run zero iterations.
    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
      T found = findByText(((ViewGroup) view).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  private static View findByDescription(View root, String description) {
    ArrayList<View> found = new ArrayList<>();
    // Matches content descriptions by case-insensitive containment, and get(0) throws when nothing
    // matches.
    root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    return found.get(0);
  }
}
