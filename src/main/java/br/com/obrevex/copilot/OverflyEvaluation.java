/*
 * Holds one immutable evaluation of an offer: money values in cents, hour, km and rating figures
 * with their status strings, the overall decision, and card, alert, profit, theme and layout
 * settings. Six shorter constructors each fill defaults for their missing trailing arguments and
 * chain, directly or through other constructors, into the 25-argument one. That constructor is the
 * only place fields are assigned, and it normalizes platform, profit mode, theme, layout and
 * criteria version. Readers then use isDisplayReady, which combines a check that there is
 * something to show with a check that the decision is one of three known values.
 */
package br.com.obrevex.copilot;

public final class OverflyEvaluation {
    /**
     * Offer value in cents; isRenderable requires it to be non-null and above zero.
     */
    public final Integer valueCents;
    public final Integer hourRateCents;
    public final Integer kmRateCents;
    public final Double rating;
    public final String hourStatus;
    public final String kmStatus;
    public final String ratingStatus;
    /**
     * Only "good", "attention" or "bad" make isComplete true; any other value, null included,
     * leaves the evaluation incomplete.
     */
    public final String decisionStatus;
    public final String decisionLabel;
    public final String cardMode;
    public final boolean voiceAlerts;
    public final boolean soundAlerts;
    public final boolean vibrationAlerts;
    public final String soundProfile;
    public final boolean superRace;
    /**
     * The two shortest constructors set this to "not_configured"; the others store whatever the
     * caller passes.
     */
    public final String superStatus;
    public final Double distanceKm;
    public final Integer durationMinutes;
    /**
     * Never null or blank after construction, because a missing platform falls back to "ObreVex".
     */
    public final String platform;
    public final Integer profitPercent;
    public final Integer profitCents;
    /**
     * Always one of "amount", "percent" or "none". Constructors without a profitMode parameter
     * pass "percent", so they report percent mode even when profitPercent is null.
     */
    public final String overflyProfitMode;
    /**
     * Always "light" or "dark"; overflyLayout below is always "vertical" or "horizontal".
     */
    public final String overflyTheme;
    public final String overflyLayout;
    /**
     * Never null; constructors without this parameter pass an empty string.
     */
    public final String criteriaVersion;

    /**
     * Shortest form: superRace false with status "not_configured", null distance, duration,
     * platform and profit percent, dark theme and horizontal layout. Through the chain, profit
     * mode becomes "percent" and platform becomes "ObreVex".
     */
    public OverflyEvaluation(
        Integer valueCents,
        Integer hourRateCents,
        Integer kmRateCents,
        Double rating,
        String hourStatus,
        String kmStatus,
        String ratingStatus,
        String decisionStatus,
        String decisionLabel,
        String cardMode,
        boolean voiceAlerts,
        boolean soundAlerts,
        boolean vibrationAlerts,
        String soundProfile
    ) {
        this(valueCents, hourRateCents, kmRateCents, rating, hourStatus, kmStatus, ratingStatus, decisionStatus, decisionLabel, cardMode, voiceAlerts, soundAlerts, vibrationAlerts, soundProfile, false, "not_configured", null, null, null, null, "dark", "horizontal");
    }

    /**
     * Same defaults as the shortest constructor, except that the caller supplies superRace and
     * superStatus.
     */
    public OverflyEvaluation(
        Integer valueCents,
        Integer hourRateCents,
        Integer kmRateCents,
        Double rating,
        String hourStatus,
        String kmStatus,
        String ratingStatus,
        String decisionStatus,
        String decisionLabel,
        String cardMode,
        boolean voiceAlerts,
        boolean soundAlerts,
        boolean vibrationAlerts,
        String soundProfile,
        boolean superRace,
        String superStatus
    ) {
        this(valueCents, hourRateCents, kmRateCents, rating, hourStatus, kmStatus, ratingStatus, decisionStatus, decisionLabel, cardMode, voiceAlerts, soundAlerts, vibrationAlerts, soundProfile, superRace, superStatus, null, null, null, null, "dark", "horizontal");
    }

    /**
     * Adds trip and profit figures and a theme, and forwards null profitCents, "percent" mode and
     * "horizontal" layout.
     */
    public OverflyEvaluation(
        Integer valueCents,
        Integer hourRateCents,
        Integer kmRateCents,
        Double rating,
        String hourStatus,
        String kmStatus,
        String ratingStatus,
        String decisionStatus,
        String decisionLabel,
        String cardMode,
        boolean voiceAlerts,
        boolean soundAlerts,
        boolean vibrationAlerts,
        String soundProfile,
        boolean superRace,
        String superStatus,
        Double distanceKm,
        Integer durationMinutes,
        String platform,
        Integer profitPercent,
        String theme
    ) {
        this(valueCents, hourRateCents, kmRateCents, rating, hourStatus, kmStatus, ratingStatus, decisionStatus, decisionLabel, cardMode, voiceAlerts, soundAlerts, vibrationAlerts, soundProfile, superRace, superStatus, distanceKm, durationMinutes, platform, profitPercent, null, "percent", theme, "horizontal");
    }

    /**
     * Same as the theme-only form but with an explicit layout. profitCents stays null and the
     * profit mode is "percent".
     */
    public OverflyEvaluation(
        Integer valueCents,
        Integer hourRateCents,
        Integer kmRateCents,
        Double rating,
        String hourStatus,
        String kmStatus,
        String ratingStatus,
        String decisionStatus,
        String decisionLabel,
        String cardMode,
        boolean voiceAlerts,
        boolean soundAlerts,
        boolean vibrationAlerts,
        String soundProfile,
        boolean superRace,
        String superStatus,
        Double distanceKm,
        Integer durationMinutes,
        String platform,
        Integer profitPercent,
        String theme,
        String layout
    ) {
        this(valueCents, hourRateCents, kmRateCents, rating, hourStatus, kmStatus, ratingStatus, decisionStatus, decisionLabel, cardMode, voiceAlerts, soundAlerts, vibrationAlerts, soundProfile, superRace, superStatus, distanceKm, durationMinutes, platform, profitPercent, null, "percent", theme, layout);
    }

    /**
     * Accepts profit in cents and an explicit profit mode, and supplies an empty criteria version.
     */
    public OverflyEvaluation(
        Integer valueCents,
        Integer hourRateCents,
        Integer kmRateCents,
        Double rating,
        String hourStatus,
        String kmStatus,
        String ratingStatus,
        String decisionStatus,
        String decisionLabel,
        String cardMode,
        boolean voiceAlerts,
        boolean soundAlerts,
        boolean vibrationAlerts,
        String soundProfile,
        boolean superRace,
        String superStatus,
        Double distanceKm,
        Integer durationMinutes,
        String platform,
        Integer profitPercent,
        Integer profitCents,
        String profitMode,
        String theme,
        String layout
    ) {
        this(valueCents, hourRateCents, kmRateCents, rating, hourStatus, kmStatus, ratingStatus, decisionStatus, decisionLabel, cardMode, voiceAlerts, soundAlerts, vibrationAlerts, soundProfile, superRace, superStatus, distanceKm, durationMinutes, platform, profitPercent, profitCents, profitMode, theme, layout, "");
    }

    /**
     * Accepts a criteria version but no profitCents, so it passes null profitCents and "percent"
     * mode straight to the full constructor.
     */
    public OverflyEvaluation(
        Integer valueCents,
        Integer hourRateCents,
        Integer kmRateCents,
        Double rating,
        String hourStatus,
        String kmStatus,
        String ratingStatus,
        String decisionStatus,
        String decisionLabel,
        String cardMode,
        boolean voiceAlerts,
        boolean soundAlerts,
        boolean vibrationAlerts,
        String soundProfile,
        boolean superRace,
        String superStatus,
        Double distanceKm,
        Integer durationMinutes,
        String platform,
        Integer profitPercent,
        String theme,
        String layout,
        String criteriaVersion
    ) {
        this(valueCents, hourRateCents, kmRateCents, rating, hourStatus, kmStatus, ratingStatus, decisionStatus, decisionLabel, cardMode, voiceAlerts, soundAlerts, vibrationAlerts, soundProfile, superRace, superStatus, distanceKm, durationMinutes, platform, profitPercent, null, "percent", theme, layout, criteriaVersion);
    }

    /**
     * Full constructor. Numeric, status and alert arguments are stored as given, nulls included,
     * while the last settings are normalized below.
     */
    public OverflyEvaluation(
        Integer valueCents,
        Integer hourRateCents,
        Integer kmRateCents,
        Double rating,
        String hourStatus,
        String kmStatus,
        String ratingStatus,
        String decisionStatus,
        String decisionLabel,
        String cardMode,
        boolean voiceAlerts,
        boolean soundAlerts,
        boolean vibrationAlerts,
        String soundProfile,
        boolean superRace,
        String superStatus,
        Double distanceKm,
        Integer durationMinutes,
        String platform,
        Integer profitPercent,
        Integer profitCents,
        String profitMode,
        String theme,
        String layout,
        String criteriaVersion
    ) {
        this.valueCents = valueCents;
        this.hourRateCents = hourRateCents;
        this.kmRateCents = kmRateCents;
        this.rating = rating;
        this.hourStatus = hourStatus;
        this.kmStatus = kmStatus;
        this.ratingStatus = ratingStatus;
        this.decisionStatus = decisionStatus;
        this.decisionLabel = decisionLabel;
        this.cardMode = cardMode;
        this.voiceAlerts = voiceAlerts;
        this.soundAlerts = soundAlerts;
        this.vibrationAlerts = vibrationAlerts;
        this.soundProfile = soundProfile;
        this.superRace = superRace;
        this.superStatus = superStatus;
        this.distanceKm = distanceKm;
        this.durationMinutes = durationMinutes;
        // Only a null or whitespace-only platform is replaced. A non-blank value is stored
        // untrimmed, so " Uber " keeps its spaces.
        this.platform = platform == null || platform.trim().isEmpty() ? "ObreVex" : platform;
        this.profitPercent = profitPercent;
        this.profitCents = profitCents;
        // Matching is exact and case-sensitive, so "Amount" and null both become "none".
        this.overflyProfitMode = "amount".equals(profitMode) || "percent".equals(profitMode) ? profitMode : "none";
        // Any theme other than exactly "light", null included, yields "dark"; the layout line
        // below follows the same rule with "vertical".
        this.overflyTheme = "light".equals(theme) ? "light" : "dark";
        this.overflyLayout = "vertical".equals(layout) ? "vertical" : "horizontal";
        // Trimming means " v2 " and "v2" are stored the same way.
        this.criteriaVersion = criteriaVersion == null ? "" : criteriaVersion.trim();
    }

    public boolean isComplete() {
        // Comparison is case-sensitive, so a decisionStatus of "Good" counts as incomplete.
        return "good".equals(decisionStatus) || "attention".equals(decisionStatus) || "bad".equals(decisionStatus);
    }

    public boolean isRenderable() {
        // Needs a positive value and at least one metric. For example, valueCents 1500 with only
        // rating 4.9 passes, while valueCents 0, or all three metrics null, fails.
        return valueCents != null && valueCents > 0 && (hourRateCents != null || kmRateCents != null || rating != null);
    }

    public boolean isDisplayReady() {
        // The two checks are independent: a complete decision with no value still returns false.
        return isRenderable() && isComplete();
    }
}
