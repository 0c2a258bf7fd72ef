package br.com.obrevex.copilot;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/** Decision card shown over the driver app (skeleton; the card issue builds it). */
final class CopilotOverlayView extends LinearLayout {
    CopilotOverlayView(Context context, View.OnClickListener onDismiss) {
        super(context);
    }

    void showEvaluation(OverflyEvaluation evaluation, LocalOverflyConfig config) { }

    void showEvaluation(OverflyEvaluation evaluation) { }

    void setRiskAreaAlert(RiskAddressAlert alert) { }
}
