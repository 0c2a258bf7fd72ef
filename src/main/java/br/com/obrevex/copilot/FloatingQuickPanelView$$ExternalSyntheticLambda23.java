package br.com.obrevex.copilot;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Runnable that forwards the captured panel state to the panel's showCopilotSettings lambda
 * method.
 */
public final /* synthetic */ class FloatingQuickPanelView$$ExternalSyntheticLambda23 implements Runnable {
    public final /* synthetic */ FloatingQuickPanelView f$0;
    public final /* synthetic */ JSONObject f$1;
    public final /* synthetic */ CheckBox f$10;
    public final /* synthetic */ CheckBox f$11;
    public final /* synthetic */ CheckBox f$12;
    public final /* synthetic */ CheckBox f$13;
    public final /* synthetic */ Spinner f$14;
    public final /* synthetic */ Spinner f$15;
    public final /* synthetic */ Spinner f$16;
    public final /* synthetic */ Spinner f$17;
    public final /* synthetic */ Spinner f$18;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ EditText f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ EditText f$9;

    /**
     * Arguments are one panel, one JSONObject, eight EditTexts, four CheckBoxes and five Spinners.
     * They are stored in f$0..f$18 in that order. run() passes them by number, so the order must
     * match the target method's signature.
     */
    public /* synthetic */ FloatingQuickPanelView$$ExternalSyntheticLambda23(FloatingQuickPanelView floatingQuickPanelView, JSONObject jSONObject, EditText editText, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, EditText editText7, EditText editText8, CheckBox checkBox, CheckBox checkBox2, CheckBox checkBox3, CheckBox checkBox4, Spinner spinner, Spinner spinner2, Spinner spinner3, Spinner spinner4, Spinner spinner5) {
        this.f$0 = floatingQuickPanelView;
        this.f$1 = jSONObject;
        this.f$2 = editText;
        this.f$3 = editText2;
        this.f$4 = editText3;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = editText6;
        this.f$8 = editText7;
        this.f$9 = editText8;
        this.f$10 = checkBox;
        this.f$11 = checkBox2;
        this.f$12 = checkBox3;
        this.f$13 = checkBox4;
        this.f$14 = spinner;
        this.f$15 = spinner2;
        this.f$16 = spinner3;
        this.f$17 = spinner4;
        this.f$18 = spinner5;
    }

    @Override
    public final void run() {
        // Runs on whatever thread the Runnable is posted to. This class adds no threading of its
        // own.
        this.f$0._lambda$showCopilotSettings$2$br_com_obrevex_copilot_FloatingQuickPanelView(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18);
    }
}
