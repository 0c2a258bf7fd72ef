/*
 * Renders an offer card preview off-screen from a JSON draft and returns it as a PNG data URI
 * together with its pixel size. The draft's fields fill an OverflyEvaluation, and missing fields
 * take fixed defaults; a fresh CopilotOverlayView then displays that evaluation, with an optional
 * risk alert added. The view is measured at the overlay width for the chosen layout, laid out,
 * drawn into a bitmap and encoded. Measuring must come before layout and layout before drawing, or
 * the view has no size to draw into.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Base64;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

final class CopilotCardPreviewRenderer {
    static JSONObject render(Context context, JSONObject draft) throws JSONException {
        // The callback passed here discards any value it receives.
        CopilotOverlayView card =
                new CopilotOverlayView(context, value -> {
                });
        // An explicit JSON null for rating or distanceKm gives null, while an absent key gives 4.9
        // or 9.0. Integer fields go through nullableInt, so for them absent and null both give
        // null. The literal false flags and the bell and not_configured strings are never taken
        // from the draft.
        OverflyEvaluation evaluation =
                new OverflyEvaluation(
                        nullableInt(draft, "valueCents"),
                        nullableInt(draft, "hourRateCents"),
                        nullableInt(draft, "kmRateCents"),
                        draft.has("rating") && draft.isNull("rating")
                                ? null
                                : draft.optDouble("rating", 4.9d),
                        draft.optString("hourStatus", "good"),
                        draft.optString("kmStatus", "good"),
                        draft.optString("ratingStatus", "good"),
                        draft.optString("decisionStatus", "good"),
                        draft.optString("decisionLabel", "Boa"),
                        draft.optString("cardMode", "both"),
                        false,
                        false,
                        false,
                        "bell",
                        false,
                        "not_configured",
                        draft.has("distanceKm") && draft.isNull("distanceKm")
                                ? null
                                : draft.optDouble("distanceKm", 9.0d),
                        nullableInt(draft, "durationMinutes"),
                        draft.optString("platform", "99"),
                        nullableInt(draft, "profitPercent"),
                        nullableInt(draft, "profitCents"),
                        draft.optString("overflyProfitMode", "none"),
                        draft.optString("overflyTheme", "dark"),
                        draft.optString("overflyLayout", "horizontal"));
        card.showEvaluation(evaluation);
        // The alert is attached only when the draft's risk flag is true, and it always holds one
        // pickup match with fixed street text.
        if (draft.optBoolean("risk", false)) {
            card.setRiskAreaAlert(
                    new RiskAddressAlert(
                            Collections.singletonList(
                                    new RiskAddressMatch(
                                            "pickup",
                                            "embarque",
                                            "Rua das Flores",
                                            "Rua das Flores",
                                            true))));
            // Skips drawable transitions, so the bitmap shows their end state and not a
            // mid-animation frame.
            card.jumpDrawablesToCurrentState();
        }

        float density = context.getResources().getDisplayMetrics().density;
        // Converts the dp width to pixels and rounds it. For example, 300 dp at density 2.625 is
        // 787.5, which rounds to 788.
        int width = Math.round(("vertical".equals(evaluation.overflyLayout)
                        ? OfferNotificationService.OVERLAY_WIDTH_VERTICAL_DP
                        : OfferNotificationService.OVERLAY_WIDTH_HORIZONTAL_DP)
                * density);
        // The width is exact but the height is unspecified, so the card picks its own height; that
        // height then sizes both the layout and the bitmap.
        card.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, width, card.getMeasuredHeight());

        Bitmap bitmap =
                Bitmap.createBitmap(width, card.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        try (ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            card.draw(new Canvas(bitmap));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
            return new JSONObject()
                    .put(
                            "image",
                            "data:image/png;base64,"
                                    + Base64.encodeToString(
                                            buffer.toByteArray(), Base64.NO_WRAP))
                    .put("width", bitmap.getWidth())
                    .put("height", bitmap.getHeight());
        } catch (IOException error) {
            // Closing the byte buffer is declared to throw IOException, and such a failure
            // surfaces as an unchecked exception.
            throw new IllegalStateException("Não foi possível gerar a prévia.", error);
        } finally {
            // Runs on both success and failure, after the PNG bytes have already been copied into
            // the result.
            bitmap.recycle();
        }
    }

    /**
     * Absent keys and JSON null both give null. Any other value goes through optInt, which yields
     * 0 when the value cannot be read as a number.
     */
    private static Integer nullableInt(JSONObject json, String key) {
        return json.has(key) && !json.isNull(key) ? json.optInt(key) : null;
    }
}
