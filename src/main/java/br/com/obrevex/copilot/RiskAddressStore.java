/*
 * Keeps the per-account risk rules and the two alert switches as a single JSON string in a
 * SharedPreferences file tied to the active account. Every public method is synchronized and
 * follows one read-modify-write cycle: readState parses and repairs the stored JSON, the method
 * changes the in-memory State, writeState saves it, and toJson builds the same document the caller
 * receives. Six built-in market terms get ids market-default-0 to market-default-5. They are
 * seeded again on each read unless their id is in the disabled set, which is how deleting one of
 * them persists.
 */
package br.com.obrevex.copilot;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RiskAddressStore {
    /**
     * This is a base name only; AccountContextStore.activeScopedPreferencesName derives the actual
     * file name from it for the active account.
     */
    private static final String PREFS = "obrevex_risk_addresses";
    private static final String STATE_KEY = "state";
    private static final int STATE_VERSION = 1;
    /**
     * Saved as defaultMarketTermsVersion; readState rewrites any stored state whose value is lower
     * than this or missing.
     */
    private static final int DEFAULT_MARKET_TERMS_VERSION = 1;
    /**
     * Built-in rules count toward this limit, and upsertRule enforces it only when adding a rule,
     * never when editing one.
     */
    private static final int MAX_RULES = 100;
    private static final int MAX_RULE_LENGTH = 80;

    /**
     * Array position fixes each term's id through defaultRuleId, so reordering or inserting terms
     * would attach existing ids and disabled entries to different words.
     */
    private static final String[] DEFAULT_MARKET_TERMS = {
            "mercado",
            "supermercado",
            "mercadão",
            "atacado",
            "atacadão",
            "hipermercado",
    };

    private final Context context;

    public RiskAddressStore(Context context) {
        // Keeping the application context means the store does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    private SharedPreferences prefs() {
        // Null stands for no active account; readState then returns in-memory defaults and
        // writeState skips saving.
        if (!AccountContextStore.hasActiveAccount(context)) {
            return null;
        }
        return context.getSharedPreferences(AccountContextStore.activeScopedPreferencesName(context, PREFS),
                Context.MODE_PRIVATE);
    }

    public synchronized RiskAddressSettings read() {
        State state = readState();
        return new RiskAddressSettings(state.addressAlertsEnabled, state.marketAlertsEnabled, state.rules);
    }

    public synchronized JSONObject snapshot() {
        return toJson(readState());
    }

    public synchronized JSONObject setAlertFlags(boolean addressAlertsEnabled, boolean marketAlertsEnabled) {
        State state = readState();
        state.addressAlertsEnabled = addressAlertsEnabled;
        state.marketAlertsEnabled = marketAlertsEnabled;
        writeState(state);
        return toJson(state);
    }

    public synchronized JSONObject upsertRule(String id, String category, String text) {
        String normalizedCategory = normalizeCategory(category);
        // Collapses whitespace runs, so "  Rua   Sete " becomes "Rua Sete"; compactText is the
        // matcher form that the duplicate check and the three-character minimum use.
        String normalizedText = text == null ? "" : text.trim().replaceAll("\\s+", " ");
        String compactText = RiskAddressMatcher.normalize(normalizedText);
        if (normalizedCategory.isEmpty()) {
            throw new IllegalArgumentException("Escolha uma categoria para a regra.");
        }
        // The trimmed text needs at least two characters and its matcher form at least three; the
        // 80-character cap applies to the trimmed text.
        if (normalizedText.length() < 2 || compactText.length() < 3) {
            throw new IllegalArgumentException("Informe uma palavra ou expressão com pelo menos 3 caracteres úteis.");
        }
        if (normalizedText.length() > MAX_RULE_LENGTH) {
            throw new IllegalArgumentException("A regra pode ter no máximo 80 caracteres.");
        }

        State state = readState();
        // A null, blank or unknown id does not match any rule, so a new rule is created with a
        // generated id and the caller's id is not reused.
        String ruleId = id == null ? "" : id.trim();
        int existingIndex = -1;
        RiskAddressRule existing = null;
        for (int index = 0; index < state.rules.size(); index++) {
            RiskAddressRule candidate = state.rules.get(index);
            if (candidate.id.equals(ruleId)) {
                existingIndex = index;
                existing = candidate;
                break;
            }
        }

        // Rejects the same matcher text in the same category under another id; the same text in a
        // different category is allowed, and saving a rule over itself is not a duplicate.
        for (RiskAddressRule candidate : state.rules) {
            if (!candidate.id.equals(ruleId)
                    && candidate.category.equals(normalizedCategory)
                    && RiskAddressMatcher.normalize(candidate.text).equals(compactText)) {
                throw new IllegalArgumentException("Essa regra já está cadastrada nesta categoria.");
            }
        }
        // Only inserting while 100 rules already exist fails.
        if (existing == null && state.rules.size() >= MAX_RULES) {
            throw new IllegalArgumentException("O limite local de 100 regras foi atingido.");
        }

        String finalId = existing == null ? "risk-" + UUID.randomUUID() : existing.id;
        // A built-in rule stays built-in only while both category and text are unchanged; editing
        // "mercado" into "mercado central" keeps id market-default-0 but clears the flag.
        boolean builtIn = existing != null
                && existing.builtIn
                && existing.category.equals(normalizedCategory)
                && existing.text.equals(normalizedText);
        RiskAddressRule rule = new RiskAddressRule(finalId, normalizedCategory, normalizedText, builtIn);
        if (existingIndex >= 0) {
            state.rules.set(existingIndex, rule);
        } else {
            state.rules.add(rule);
        }
        // Guarantees the saved state never lists a rule that is present as disabled.
        state.disabledDefaultIds.remove(finalId);
        writeState(state);
        return toJson(state);
    }

    public synchronized boolean deleteRule(String id) {
        String ruleId = id == null ? "" : id.trim();
        State state = readState();
        boolean removed = false;
        Iterator<RiskAddressRule> iterator = state.rules.iterator();
        while (iterator.hasNext()) {
            // Ids are compared exactly after trimming, and only the first rule with that id is
            // removed.
            if (iterator.next().id.equals(ruleId)) {
                iterator.remove();
                removed = true;
                break;
            }
        }
        // Recording a deleted built-in id stops readState from seeding it again; deleting
        // market-default-2 is recorded, but market-default-9 is out of range and is not.
        if (removed && isDefaultRuleId(ruleId)) {
            state.disabledDefaultIds.add(ruleId);
        }
        // When no rule matched, nothing is saved.
        if (removed) writeState(state);
        return removed;
    }

    public synchronized JSONObject clearRules() {
        State state = readState();
        state.rules.clear();
        // Every default is marked disabled, because otherwise the next readState would seed them
        // back and the list would not stay empty; the alert flags are left as they were.
        for (int index = 0; index < DEFAULT_MARKET_TERMS.length; index++) {
            state.disabledDefaultIds.add(defaultRuleId(index));
        }
        writeState(state);
        return toJson(state);
    }

    public synchronized JSONObject restoreMarketDefaults() {
        State state = readState();
        // Seeding after emptying the disabled set re-adds only the missing defaults; an edited
        // built-in id keeps its edited category and text, because ensureDefaultRules checks ids
        // only.
        state.disabledDefaultIds.clear();
        ensureDefaultRules(state);
        writeState(state);
        return toJson(state);
    }

    private State readState() {
        State state = new State();
        SharedPreferences prefs = prefs();
        if (prefs == null) {
            // Without an account the defaults live only in memory and are rebuilt on every read.
            ensureDefaultRules(state);
            return state;
        }
        String raw = prefs.getString(STATE_KEY, "");
        // An empty string means nothing has been saved yet, so the seeded defaults get written
        // once.
        boolean writeNeeded = raw.isEmpty();
        if (!raw.isEmpty()) {
            try {
                JSONObject root = new JSONObject(raw);
                state.addressAlertsEnabled = root.optBoolean("addressAlertsEnabled", false);
                state.marketAlertsEnabled = root.optBoolean("marketAlertsEnabled", false);
                JSONArray disabled = root.optJSONArray("disabledDefaultIds");
                if (disabled != null) {
                    for (int index = 0; index < disabled.length(); index++) {
                        String id = disabled.optString(index, "").trim();
                        if (!id.isEmpty()) state.disabledDefaultIds.add(id);
                    }
                }
                JSONArray rules = root.optJSONArray("rules");
                if (rules != null) {
                    for (int index = 0; index < rules.length(); index++) {
                        RiskAddressRule rule = RiskAddressRule.fromJson(rules.optJSONObject(index));
                        // Stored rules with an unknown category or a matcher text under three
                        // characters are dropped; dropping them alone does not trigger a save.
                        if (rule != null && isValidCategory(rule.category)
                                && RiskAddressMatcher.normalize(rule.text).length() >= 3) {
                            state.rules.add(rule);
                        }
                    }
                }
                // This overrides the earlier flag: stored state whose defaultMarketTermsVersion is
                // below 1 or absent is rewritten.
                writeNeeded = root.optInt("defaultMarketTermsVersion", 0) < DEFAULT_MARKET_TERMS_VERSION;
            } catch (JSONException ignored) {
                // Unparseable JSON discards all saved rules, flags and disabled ids, and the
                // defaults overwrite them.
                state = new State();
                writeNeeded = true;
            }
        }
        // Comparing the count before and after seeding shows whether any default was added, which
        // also requires a save.
        int previousCount = state.rules.size();
        ensureDefaultRules(state);
        if (writeNeeded || state.rules.size() != previousCount) {
            writeState(state);
        }
        return state;
    }

    private void ensureDefaultRules(State state) {
        for (int index = 0; index < DEFAULT_MARKET_TERMS.length; index++) {
            String id = defaultRuleId(index);
            if (!state.disabledDefaultIds.contains(id) && !containsRuleId(state.rules, id)) {
                // Defaults are appended in term order, always in the market category and marked
                // built-in.
                state.rules.add(new RiskAddressRule(id, "market", DEFAULT_MARKET_TERMS[index], true));
            }
        }
    }

    private JSONObject toJson(State state) {
        // The same document is both the stored value and what the public mutators return, so any
        // field added here reaches callers too.
        JSONObject root = new JSONObject();
        try {
            root.put("version", STATE_VERSION);
            root.put("storage", "android-app-private");
            root.put("addressAlertsEnabled", state.addressAlertsEnabled);
            root.put("marketAlertsEnabled", state.marketAlertsEnabled);
            root.put("defaultMarketTermsVersion", DEFAULT_MARKET_TERMS_VERSION);
            JSONArray rules = new JSONArray();
            for (RiskAddressRule rule : state.rules) rules.put(rule.toJson());
            root.put("rules", rules);
            JSONArray disabled = new JSONArray();
            for (String id : state.disabledDefaultIds) disabled.put(id);
            root.put("disabledDefaultIds", disabled);
        } catch (JSONException ignored) {
        }
        return root;
    }

    private void writeState(State state) {
        SharedPreferences prefs = prefs();
        if (prefs == null) return;
        // apply() saves asynchronously, so a failed write is not reported to the caller.
        prefs.edit().putString(STATE_KEY, toJson(state).toString()).apply();
    }

    private String normalizeCategory(String category) {
        // For example " Pickup " becomes "pickup", while any value outside the three known
        // categories becomes an empty string, which upsertRule rejects.
        String normalized = category == null ? "" : category.trim().toLowerCase(Locale.ROOT);
        return isValidCategory(normalized) ? normalized : "";
    }

    private static boolean isValidCategory(String category) {
        return "pickup".equals(category)
                || "destination".equals(category)
                || "market".equals(category);
    }

    private static boolean containsRuleId(List<RiskAddressRule> rules, String id) {
        for (RiskAddressRule rule : rules) {
            if (rule.id.equals(id)) return true;
        }
        return false;
    }

    private static String defaultRuleId(int index) {
        return "market-default-" + index;
    }

    private static boolean isDefaultRuleId(String id) {
        if (id == null || !id.startsWith("market-default-")) return false;
        try {
            // market-default-3 parses to 3 and is a default; market-default-6 is out of range and
            // market-default-x fails to parse, so both return false.
            int index = Integer.parseInt(id.substring("market-default-".length()));
            return index >= 0 && index < DEFAULT_MARKET_TERMS.length;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static final class State {
        /**
         * Both alerts start disabled when nothing valid is stored.
         */
        boolean addressAlertsEnabled = false;
        boolean marketAlertsEnabled = false;
        final List<RiskAddressRule> rules = new ArrayList<>();
        /**
         * Ids of built-in rules that were removed; because it is a HashSet, the order of the saved
         * array is not stable.
         */
        final Set<String> disabledDefaultIds = new HashSet<>();
    }
}
