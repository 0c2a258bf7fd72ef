/*
 * Wraps the settings form's inputs into one Runnable, so that saving can be posted or scheduled
 * and performed later by FloatingQuickPanelView.saveCopilotSettings. The constructor only stores
 * the references. run() forwards them unchanged, so the panel reads the widgets' values when run()
 * executes, not when the Runnable is built.
 */
package br.com.obrevex.copilot;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.json.JSONObject;

/**
 * Runnable that hands the settings form's captured fields to the panel's saveCopilotSettings
 * method.
 */
final class SaveCopilotSettings implements Runnable {
    /**
     * Receives the call in run(). The instance holds a reference to this panel for as long as the
     * Runnable is queued.
     */
    private final FloatingQuickPanelView panel;
    /**
     * Passed through untouched. Whether the panel reads or changes it is decided by
     * saveCopilotSettings, not here.
     */
    private final JSONObject config;
    private final CheckBox voice;
    private final CheckBox sound;
    private final CheckBox vibration;
    private final CheckBox superEnabled;
    private final Spinner criteriaMode;
    private final Spinner soundProfile;
    private final Spinner profitMode;
    private final Spinner theme;
    private final Spinner layout;
    /**
     * The widgets are stored as views, not as their text or checked state. Edits made after
     * construction but before run() are therefore what gets saved.
     */
    private final EditText targetHour;
    private final EditText attentionHour;
    private final EditText targetKm;
    private final EditText attentionKm;
    private final EditText minRating;
    private final EditText superMultiplier;
    private final EditText fuelCost;
    private final EditText fixedCost;

    /**
     * Arguments are one panel, one JSONObject, eight EditTexts, four CheckBoxes and five Spinners.
     * run() passes them on in this order, which must match the parameters of the panel's
     * saveCopilotSettings.
     */
    SaveCopilotSettings(FloatingQuickPanelView panel, JSONObject config, EditText targetHour, EditText attentionHour, EditText targetKm, EditText attentionKm, EditText minRating, EditText superMultiplier, EditText fuelCost, EditText fixedCost, CheckBox voice, CheckBox sound, CheckBox vibration, CheckBox superEnabled, Spinner criteriaMode, Spinner soundProfile, Spinner profitMode, Spinner theme, Spinner layout) {
        this.panel = panel;
        this.config = config;
        this.targetHour = targetHour;
        this.attentionHour = attentionHour;
        this.targetKm = targetKm;
        this.attentionKm = attentionKm;
        this.minRating = minRating;
        this.superMultiplier = superMultiplier;
        this.fuelCost = fuelCost;
        this.fixedCost = fixedCost;
        this.voice = voice;
        this.sound = sound;
        this.vibration = vibration;
        this.superEnabled = superEnabled;
        this.criteriaMode = criteriaMode;
        this.soundProfile = soundProfile;
        this.profitMode = profitMode;
        this.theme = theme;
        this.layout = layout;
    }

    /**
     * Any change to the panel method's parameter list or order must be mirrored in both the
     * constructor and this call. Every parameter is either a JSONObject or a widget type, so a
     * swapped pair of the same type still compiles but saves into the wrong field.
     */
    @Override
    public final void run() {
        // Runs on whatever thread the Runnable is posted to. This class adds no threading of its
        // own.
        this.panel.saveCopilotSettings(this.config, this.targetHour, this.attentionHour, this.targetKm, this.attentionKm, this.minRating, this.superMultiplier, this.fuelCost, this.fixedCost, this.voice, this.sound, this.vibration, this.superEnabled, this.criteriaMode, this.soundProfile, this.profitMode, this.theme, this.layout);
    }
}
