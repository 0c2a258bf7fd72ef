package br.com.obrevex.copilot;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import org.json.JSONObject;

/** Quick panel over the bubble (skeleton; the bubble issue builds it). */
final class FloatingQuickPanelView extends LinearLayout {
    FloatingQuickPanelView(Context context) {
        super(context);
    }

    void _lambda$showCopilotSettings$2$br_com_obrevex_copilot_FloatingQuickPanelView(
            JSONObject config,
            EditText targetHour, EditText attentionHour, EditText targetKm, EditText attentionKm,
            EditText minRating, EditText superMultiplier, EditText fuelCost, EditText fixedCost,
            CheckBox voice, CheckBox sound, CheckBox vibration, CheckBox superEnabled,
            Spinner criteriaMode, Spinner soundProfile, Spinner profitMode, Spinner theme,
            Spinner layout) { }
}
