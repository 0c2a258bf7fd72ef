/*
 * Read-only alert configuration: addressAlertsEnabled gates the pickup and destination rules and
 * marketAlertsEnabled gates the market rules in RiskAddressMatcher.evaluate.
 */
package br.com.obrevex.copilot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RiskAddressSettings {
    public final boolean addressAlertsEnabled;
    public final boolean marketAlertsEnabled;
    @NonNull
    public final List<RiskAddressRule> rules;

    public RiskAddressSettings(
        boolean addressAlertsEnabled,
        boolean marketAlertsEnabled,
        @Nullable List<RiskAddressRule> rules
    ) {
        this.addressAlertsEnabled = addressAlertsEnabled;
        this.marketAlertsEnabled = marketAlertsEnabled;
        // The rule list is copied and wrapped read-only, and null becomes an empty list.
        this.rules = Collections.unmodifiableList(
            new ArrayList<>(rules == null ? Collections.emptyList() : rules)
        );
    }
}
