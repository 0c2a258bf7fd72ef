/*
 * Read-only snapshot of the matches found for one offer; a null list becomes empty, and later
 * changes to the caller's list do not show here.
 */
package br.com.obrevex.copilot;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RiskAddressAlert {
    @NonNull
    public final List<RiskAddressMatch> matches;

    public RiskAddressAlert(@Nullable List<RiskAddressMatch> matches) {
        this.matches = Collections.unmodifiableList(
            new ArrayList<>(matches == null ? Collections.emptyList() : matches)
        );
    }

    public boolean isEmpty() {
        return matches.isEmpty();
    }

    /**
     * True when any match came from a pickup or destination rule, which the matcher flags as
     * personal.
     */
    public boolean hasPersonalMatches() {
        for (RiskAddressMatch match : matches) {
            if (match.personalRule) return true;
        }
        return false;
    }
}
