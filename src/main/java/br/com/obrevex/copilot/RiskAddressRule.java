/*
 * One user-made or built-in alert rule whose category decides which address field it is checked
 * against, plus its JSON form for storage.
 */
package br.com.obrevex.copilot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class RiskAddressRule {
    public static final String CATEGORY_PICKUP = "pickup";
    public static final String CATEGORY_DESTINATION = "destination";
    public static final String CATEGORY_MARKET = "market";

    @NonNull
    public final String id;
    @NonNull
    public final String category;
    @NonNull
    public final String text;
    public final boolean builtIn;

    public RiskAddressRule(
        @Nullable String id,
        @Nullable String category,
        @Nullable String text,
        boolean builtIn
    ) {
        this.id = id == null ? "" : id;
        this.category = category == null ? "" : category;
        this.text = text == null ? "" : text;
        this.builtIn = builtIn;
    }

    @NonNull
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("category", category);
        json.put("text", text);
        json.put("builtIn", builtIn);
        return json;
    }

    @Nullable
    public static RiskAddressRule fromJson(@Nullable JSONObject json) {
        // Trims each field and returns null when id, category or text is missing or blank, so
        // callers must skip null results; builtIn defaults to false. The constructor does not
        // trim, so a rule built directly may keep surrounding spaces that a JSON round trip
        // removes.
        if (json == null) return null;
        String id = json.optString("id", "").trim();
        String category = json.optString("category", "").trim();
        String text = json.optString("text", "").trim();
        if (id.isEmpty() || category.isEmpty() || text.isEmpty()) return null;
        return new RiskAddressRule(id, category, text, json.optBoolean("builtIn", false));
    }
}
