/*
 * Drives a small multi-screen panel inside the bubble's window. open reads the active account
 * scope, prepares a launch overlay and builds the main screen; close marks the panel closed and
 * destroys the overlay. Screens swap by clearing body and filling it again, so the main screen, a
 * loading text and the settings form never coexist. Network and storage work runs on one shared
 * background thread, and each result is posted back to the main thread, where it is dropped if the
 * panel closed or the account scope changed in the meantime. The settings form round-trips the
 * server's copilot config: its values are put into fields and spinners, parsed back, sent to the
 * server, and stored locally once the server answers.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Quick panel shown over the bubble: today's figures, journey start/stop, launch forms, copilot
 * settings, dashcam and diagnostic capture. Built in code; the bubble service opens and closes it.
 */
final class FloatingQuickPanelView extends LinearLayout {
    /**
     * Static and single-threaded, so loads and saves from every panel instance run one after
     * another in the order they were submitted.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    private static final Locale BRAZIL = Locale.forLanguageTag("pt-BR");
    /**
     * Values and labels are parallel arrays: the spinner shows the label at an index and the form
     * saves the value at the same index, so each pair must keep the same order and length.
     */
    private static final String[] CRITERIA_MODES = {
            "none", "hour", "km", "rating", "hour-km", "hour-rating", "km-rating", "all"};
    private static final String[] CRITERIA_LABELS = {
            "Sem critério", "R$/hora", "R$/km", "Nota", "R$/hora + R$/km", "R$/hora + nota",
            "R$/km + nota", "Todos"};
    private static final String[] SOUND_PROFILES = {"bell", "soft", "pulse"};
    private static final String[] SOUND_LABELS = {"Sino", "Suave", "Pulso"};
    private static final String[] PROFIT_MODES = {"none", "percent", "amount"};
    private static final String[] PROFIT_LABELS = {"Sem lucro", "Percentual", "Valor"};
    private static final String[] THEMES = {"dark", "light"};
    private static final String[] THEME_LABELS = {"Escuro", "Claro"};
    private static final String[] LAYOUTS = {"horizontal", "vertical"};
    private static final String[] LAYOUT_LABELS = {"Horizontal", "Vertical"};

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppAppearance.Palette palette;
    private final LinearLayout body;
    /**
     * Account scope captured at open; background results are checked against it before they touch
     * the views.
     */
    private String scope = "";
    /**
     * True between open and close; it gates reload and every posted result.
     */
    private boolean opened;
    /** The launch form overlay of this panel opening; null once it closed. */
    FloatingLaunchOverlay launch;
    /**
     * Null while the settings screen is up, which makes late reload results and button refreshes
     * skip.
     */
    private TextView figures;
    private Button journeyButton;
    private Button cameraButton;

    FloatingQuickPanelView(Context context) {
        super(context);
        // The palette is read once, so it stays fixed for the lifetime of this view.
        palette = AppAppearance.palette(AppAppearance.read(context));
        setOrientation(VERTICAL);
        int pad = dp(12);
        setPadding(pad, pad, pad, pad);
        GradientDrawable background = new GradientDrawable();
        background.setColor(palette.surface);
        background.setCornerRadius(dp(16));
        background.setStroke(dp(1), palette.line);
        setBackground(background);
        TextView title = text("ObreVex · Atalho", 16, palette.ink);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        addView(title);
        ScrollView scroll = new ScrollView(context);
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        scroll.addView(body);
        // The body scrolls under a fixed title so the tall settings form fits the window.
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Called by the service once the panel's window is added. */
    void open() {
        // Must be set before showMain, because the reload it triggers returns early while the
        // panel counts as closed.
        opened = true;
        // The scope is read before the launch overlay is built, because the overlay receives it.
        scope = AccountContextStore.activeScope(getContext());
        launch = newLaunchOverlay();
        launch.prepare();
        showMain();
    }

    /** Called by the service when the panel closes; the launch overlay goes with it. */
    void close() {
        // Clearing the flag first makes any result still queued on the worker be discarded when it
        // is posted.
        opened = false;
        if (launch != null) launch.destroy();
        launch = null;
    }

    private FloatingLaunchOverlay newLaunchOverlay() {
        Context context = getContext();
        return new FloatingLaunchOverlay(context, context.getSystemService(WindowManager.class),
                scope, (created, message) -> {
                    // Dropping the reference makes showLaunch build a fresh overlay for the next
                    // launch.
                    launch = null;
                    if (created) reload();
                    if (message != null && !message.isEmpty()) showMessage(message);
                });
    }

    private void showMain() {
        body.removeAllViews();
        figures = text("Carregando os números de hoje…", 14, palette.mutedStrong);
        body.addView(figures);
        // The label starts blank and is filled by updateButtons from the current journey and
        // recording state.
        journeyButton = button("", palette.brand, view -> {
            JourneyBubbleService.toggleJourney(getContext());
            // Relabels right after the toggle so the button shows the new state.
            updateButtons();
        });
        body.addView(journeyButton);
        LinearLayout launches = new LinearLayout(getContext());
        launches.addView(button("Receita", palette.green, view -> showLaunch("income")),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        launches.addView(button("Despesa", palette.red, view -> showLaunch("expense")),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        launches.addView(button("Trabalho", palette.surface3, view -> showLaunch("work")),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        body.addView(launches);
        body.addView(button("Copiloto", palette.surface3, view -> showCopilotSettings()));
        cameraButton = button("", palette.surface3, view -> toggleCamera());
        body.addView(cameraButton);
        body.addView(button("Diagnóstico", palette.surface3, view -> captureDiagnostic()));
        updateButtons();
        // The figures start as a loading text, which reload's result replaces.
        reload();
    }

    private void updateButtons() {
        if (journeyButton != null) {
            journeyButton.setText(JourneyBubbleService.isJourneyActive(getContext())
                    ? "Encerrar jornada" : "Iniciar jornada");
        }
        if (cameraButton != null) {
            cameraButton.setText(CameraRecordingStore.isRecording(getContext())
                    ? "Parar gravação" : "Gravar");
        }
    }

    /** Loads today's figures and the current journey off the main thread. */
    void reload() {
        // Skipped while closed, for example when a launch finishes after the panel has shut.
        if (!opened) return;
        updateButtons();
        Context context = getContext();
        // Scope and time are captured on the main thread, so the worker uses the values from the
        // moment of the request.
        String loadScope = scope;
        long now = System.currentTimeMillis();
        WORKER.execute(() -> {
            String text;
            try {
                FloatingQuickActionsApi api = new FloatingQuickActionsApi(context, loadScope);
                JSONObject metrics = api.getDailyMetrics(FloatingQuickActionsApi.dateKey(now));
                JSONObject journey = api.getCurrentJourney().optJSONObject("journey");
                text = figuresText(metrics, journey);
            } catch (IOException | JSONException | RuntimeException error) {
                // A failure without a message gets a generic text; otherwise the failure's own
                // message is shown where the figures would be.
                text = error.getMessage() == null || error.getMessage().isEmpty()
                        ? "Não foi possível carregar os números de hoje." : error.getMessage();
            }
            String shown = text;
            main.post(() -> {
                // Discarded if the panel closed, the settings screen replaced the figures, or the
                // scope changed while loading.
                if (opened && figures != null && loadScope.equals(scope)) figures.setText(shown);
            });
        });
    }

    private static String figuresText(JSONObject totals, JSONObject journey) {
        // optLong reads missing keys as zero, so even an empty totals object yields a full
        // summary.
        long minutes = totals.optLong("workedMinutes");
        // Example: workedMinutes 125 prints "2h05" because the minute part is zero-padded to two
        // digits, distanceMeters 12345 prints "12,3 km", and a null journey prints the no-journey
        // line instead of a start time.
        return "Hoje\nReceita " + money(totals.optLong("incomeCents"))
                + " · Despesas " + money(totals.optLong("expensesCents"))
                + "\nLíquido " + money(totals.optLong("netCents"))
                + "\n" + totals.optLong("trips") + " viagens · "
                + String.format(BRAZIL, "%.1f km", totals.optLong("distanceMeters") / 1000.0)
                + " · " + minutes / 60 + "h" + String.format(Locale.US, "%02d", minutes % 60)
                + "\n" + (journey == null ? "Sem jornada em andamento"
                : "Jornada em andamento desde "
                + FloatingQuickActionsApi.timeKey(
                        QuickJourneySyncQueue.timestampMillis(journey.opt("startedAt"))));
    }

    private void showLaunch(String action) {
        // The overlay is single-use: after it closed, a new one serves the next launch.
        if (launch == null) launch = newLaunchOverlay();
        launch.show(action);
    }

    private void toggleCamera() {
        Context context = getContext();
        // Recording stops directly, but starting goes through an activity, launched as a new task
        // because the panel lives in a service's window.
        if (CameraRecordingStore.isRecording(context)) {
            TripRecordingService.stop(context);
        } else {
            context.startActivity(new Intent(context, CameraPermissionActivity.class)
                    .putExtra("accountScope", AccountContextStore.activeScope(context))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        // Relabels at once from the recording store's current state.
        updateButtons();
    }

    private void captureDiagnostic() {
        showMessage("Coletando diagnóstico…");
        // The callback is posted to the main thread before toasting, so the toast is always shown
        // from there.
        OverflyDiagnosticStore.captureIncidentAsync(getContext(), "floating_panel",
                result -> main.post(() -> showMessage(result.message)));
    }

    /** Fetches the server's copilot config off the main thread, then shows the settings form. */
    private void showCopilotSettings() {
        // Nulling these references makes reload's posted result and updateButtons skip while the
        // loading text or the form is on screen.
        body.removeAllViews();
        figures = null;
        journeyButton = null;
        cameraButton = null;
        body.addView(text("Carregando configurações do copiloto…", 14, palette.mutedStrong));
        Context context = getContext();
        String loadScope = scope;
        WORKER.execute(() -> {
            JSONObject config = null;
            String error = "";
            try {
                config = new FloatingQuickActionsApi(context, loadScope).getCopilotConfig()
                        .optJSONObject("config");
                // A reply without a config object counts as an error and leads back to the main
                // screen.
                if (config == null) error = "O servidor não devolveu a configuração do copiloto.";
            } catch (IOException | JSONException | RuntimeException failure) {
                error = failure.getMessage() == null
                        ? "Não foi possível carregar a configuração." : failure.getMessage();
            }
            JSONObject loaded = config;
            String message = error;
            main.post(() -> {
                // Ignored if the panel closed or the account changed while loading.
                if (!opened || !loadScope.equals(scope)) return;
                if (loaded == null) {
                    showMessage(message);
                    // On failure the toast explains the problem and the main screen is rebuilt,
                    // which reloads its figures.
                    showMain();
                } else {
                    showSettingsForm(loaded);
                }
            });
        });
    }

    private void showSettingsForm(JSONObject config) {
        body.removeAllViews();
        // Money fields hold text such as "R$ 25,00", so they take plain text rather than a numeric
        // keyboard.
        int moneyInput = InputType.TYPE_CLASS_TEXT;
        int decimal = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
        EditText targetHour = field("Meta R$/hora", money(config.optLong("targetHourCents")), moneyInput);
        EditText attentionHour = field("Atenção R$/hora",
                money(config.optLong("attentionHourCents")), moneyInput);
        EditText targetKm = field("Meta R$/km", money(config.optLong("targetKmCents")), moneyInput);
        EditText attentionKm = field("Atenção R$/km",
                money(config.optLong("attentionKmCents")), moneyInput);
        // The rating is shown from hundredths: 4.75 becomes 475 and shows as "4,75", and a missing
        // rating shows "0".
        EditText minRating = field("Nota mínima do passageiro (0 a 5)",
                decimalText(Math.round(config.optDouble("minPassengerRating", 0) * 100)), decimal);
        EditText superMultiplier = field("Multiplicador da corrida super (%)",
                String.valueOf(config.optInt("superMultiplierPercent")), InputType.TYPE_CLASS_NUMBER);
        // A null or absent cost shows an empty field, which saves back as null.
        EditText fuelCost = field("Combustível (R$/km)", costText(config, "fuelCostPerKmExactCents"),
                decimal);
        EditText fixedCost = field("Custo fixo (R$/km)", costText(config, "fixedCostPerKmExactCents"),
                decimal);
        CheckBox voice = check("Alerta por voz", config.optBoolean("voiceAlerts"));
        CheckBox sound = check("Alerta sonoro", config.optBoolean("soundAlerts"));
        CheckBox vibration = check("Vibração", config.optBoolean("vibrationAlerts"));
        CheckBox superEnabled = check("Destacar corrida super", config.optBoolean("superEnabled"));
        Spinner criteriaMode = spinner("Critério", CRITERIA_MODES, CRITERIA_LABELS,
                config.optString("criteriaMode"));
        Spinner soundProfile = spinner("Som", SOUND_PROFILES, SOUND_LABELS,
                config.optString("soundProfile"));
        Spinner profitMode = spinner("Lucro no card", PROFIT_MODES, PROFIT_LABELS,
                config.optString("overflyProfitMode"));
        Spinner theme = spinner("Tema do card", THEMES, THEME_LABELS,
                config.optString("overflyTheme"));
        Spinner layout = spinner("Formato do card", LAYOUTS, LAYOUT_LABELS,
                config.optString("overflyLayout"));
        LinearLayout actions = new LinearLayout(getContext());
        actions.addView(button("Voltar", palette.surface3, view -> showMain()),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The click posts a save onto the view's queue instead of saving inline, and hands it
        // every view of the form.
        actions.addView(button("Salvar", palette.brand, view -> post(
                new SaveCopilotSettings(this, config,
                        targetHour, attentionHour, targetKm, attentionKm,
                        minRating, superMultiplier, fuelCost, fixedCost,
                        voice, sound, vibration, superEnabled,
                        criteriaMode, soundProfile, profitMode, theme, layout))),
                new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        body.addView(actions);
    }

    /**
     * The settings form's confirm: copies the server's config, puts the form's values and saves
     * them on the server and then locally. A field that does not parse shows its message and
     * nothing is saved.
     */
    void saveCopilotSettings(
            JSONObject config,
            EditText targetHour, EditText attentionHour, EditText targetKm, EditText attentionKm,
            EditText minRating, EditText superMultiplier, EditText fuelCost, EditText fixedCost,
            CheckBox voice, CheckBox sound, CheckBox vibration, CheckBox superEnabled,
            Spinner criteriaMode, Spinner soundProfile, Spinner profitMode, Spinner theme,
            Spinner layout) {
        JSONObject body;
        try {
            // The body starts as a copy of the server's config, so keys this form does not edit go
            // back unchanged.
            body = new JSONObject(config.toString());
            body.put("targetHourCents", FloatingQuickActionsApi.parseMoneyCents(value(targetHour)));
            body.put("attentionHourCents",
                    FloatingQuickActionsApi.parseMoneyCents(value(attentionHour)));
            body.put("targetKmCents", FloatingQuickActionsApi.parseMoneyCents(value(targetKm)));
            body.put("attentionKmCents", FloatingQuickActionsApi.parseMoneyCents(value(attentionKm)));
            String ratingError = "Informe uma nota mínima de 0 a 5.";
            // The scale 100 and the later division by 100 treat the rating as hundredths, so the
            // upper bound of 5 is checked as 500.
            long rating = FloatingQuickActionsApi.parseNonNegativeDecimal(
                    value(minRating), 100, ratingError);
            if (rating > 500) throw new IOException(ratingError);
            body.put("minPassengerRating", rating / 100.0);
            String multiplierError = "Informe o multiplicador da corrida super em %.";
            long multiplier = FloatingQuickActionsApi.parseNonNegativeDecimal(
                    value(superMultiplier), 1, multiplierError);
            // The int cast below is only reached for values that fit, so a huge percentage fails
            // with its own message instead of wrapping.
            if (multiplier > Integer.MAX_VALUE) throw new IOException(multiplierError);
            body.put("superMultiplierPercent", (int) multiplier);
            body.put("fuelCostPerKmExactCents",
                    cost(fuelCost, "Informe o custo de combustível em R$/km."));
            body.put("fixedCostPerKmExactCents",
                    cost(fixedCost, "Informe o custo fixo em R$/km."));
            body.put("voiceAlerts", voice.isChecked());
            body.put("soundAlerts", sound.isChecked());
            body.put("vibrationAlerts", vibration.isChecked());
            body.put("superEnabled", superEnabled.isChecked());
            body.put("criteriaMode", choice(criteriaMode, CRITERIA_MODES));
            body.put("soundProfile", choice(soundProfile, SOUND_PROFILES));
            body.put("overflyProfitMode", choice(profitMode, PROFIT_MODES));
            body.put("overflyTheme", choice(theme, THEMES));
            body.put("overflyLayout", choice(layout, LAYOUTS));
        } catch (IOException | JSONException error) {
            // Any field error stops here, before a request is sent.
            showMessage(error.getMessage());
            return;
        }
        Context context = getContext();
        String saveScope = scope;
        WORKER.execute(() -> {
            String message;
            boolean saved = false;
            try {
                JSONObject returned = new FloatingQuickActionsApi(context, saveScope)
                        .updateCopilotPreferences(body).optJSONObject("config");
                if (returned == null) {
                    throw new IOException("O servidor não devolveu a configuração salva.");
                }
                // A false from the store gets the account-changed message and leaves the panel on
                // the form.
                saved = new CopilotConfigStore(context).save(returned, saveScope);
                message = saved ? "Configurações do copiloto salvas."
                        : "A conta mudou. Abra o ObreVex e tente novamente na conta correta.";
            } catch (IOException | JSONException | RuntimeException error) {
                message = error.getMessage() == null
                        ? "Não foi possível salvar as configurações." : error.getMessage();
            }
            String result = message;
            boolean done = saved;
            main.post(() -> {
                showMessage(result);
                // Only a stored save returns to the main screen; any other outcome keeps the form
                // and its entries for another try.
                if (done && opened) showMain();
            });
        });
    }

    private static String value(EditText field) {
        // A null Editable reads as empty, so parsing always gets text.
        return field.getText() == null ? "" : field.getText().toString();
    }

    /** A blank cost means no cost configured; otherwise R$/km becomes exact cents per km. */
    private static Object cost(EditText field, String error) throws IOException {
        String text = value(field).trim();
        if (text.isEmpty()) return JSONObject.NULL;
        // The scale of 10 000 followed by the division by 100 leaves cents with up to two decimal
        // places, the shape costText turns back into text through decimalText.
        return FloatingQuickActionsApi.parseNonNegativeDecimal(text, 10_000, error) / 100.0;
    }

    private static String choice(Spinner spinner, String[] values) {
        int position = spinner.getSelectedItemPosition();
        // An out-of-range position, such as -1 when nothing is selected, saves the first value.
        return values[position >= 0 && position < values.length ? position : 0];
    }

    private static String costText(JSONObject config, String key) {
        // An absent key and a JSON null both show as an empty field.
        if (!config.has(key) || config.isNull(key)) return "";
        return decimalText(config.optDouble(key, 0));
    }

    /** Hundredths as plain decimal text with a comma: 45.5 gives "0,455". */
    private static String decimalText(double hundredths) {
        return BigDecimal.valueOf(hundredths).movePointLeft(2).stripTrailingZeros()
                .toPlainString().replace('.', ',');
    }

    private static String money(long cents) {
        // Negative amounts keep the sign after the symbol: -300 gives "R$ -3,00", and 123456 gives
        // "R$ 1.234,56".
        return String.format(BRAZIL, "R$ %,.2f", cents / 100.0);
    }

    /**
     * Adds the caption and the field to body in call order, so the order of calls in
     * showSettingsForm is the order of the form on screen.
     */
    private EditText field(String label, String value, int inputType) {
        body.addView(text(label, 12, palette.muted));
        EditText field = new EditText(getContext());
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setText(value);
        field.setTextColor(palette.ink);
        body.addView(field);
        return field;
    }

    private CheckBox check(String label, boolean checked) {
        CheckBox box = new CheckBox(getContext());
        box.setText(label);
        box.setTextColor(palette.ink);
        box.setChecked(checked);
        body.addView(box);
        return box;
    }

    private Spinner spinner(String label, String[] values, String[] labels, String selected) {
        body.addView(text(label, 12, palette.muted));
        Spinner spinner = new Spinner(getContext());
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // A saved value that is not in the list, including an empty one, selects the first entry.
        spinner.setSelection(Math.max(0, Arrays.asList(values).indexOf(selected)));
        body.addView(spinner);
        return spinner;
    }

    private TextView text(String value, int sizeSp, int color) {
        TextView view = new TextView(getContext());
        view.setText(value);
        view.setTextSize(sizeSp);
        view.setTextColor(color);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    private Button button(String label, int color, View.OnClickListener click) {
        Button button = new Button(getContext());
        button.setText(label);
        button.setAllCaps(false);
        // The palette picks the text color from the button's background color.
        button.setTextColor(palette.actionInk(color));
        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        background.setCornerRadius(dp(10));
        button.setBackground(background);
        button.setOnClickListener(click);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(2), dp(3), dp(2), dp(3));
        button.setLayoutParams(params);
        return button;
    }

    private void showMessage(String message) {
        // Null and empty messages are ignored, so callers can pass optional texts.
        if (message != null && !message.isEmpty()) {
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
        }
    }

    private int dp(int value) {
        // Converts dp to pixels rounded to the nearest pixel: 12 at density 2.625 gives 31.5,
        // stored as 32.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
