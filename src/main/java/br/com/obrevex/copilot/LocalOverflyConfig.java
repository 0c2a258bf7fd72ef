/*
 * Holds the immutable settings used to judge ride offers: thresholds per hour and per km in cents,
 * passenger rating limits, alert options, optional costs per km and display choices. The shorter
 * constructors fill in missing arguments and chain down to the full constructor, which clamps or
 * replaces invalid values. defaults() supplies the preset the evaluator falls back to when it is
 * given no configuration.
 */
package br.com.obrevex.copilot;

public final class LocalOverflyConfig {
    /**
     * Thresholds are integer cents: an hourly rate at or above targetHourCents counts as good and
     * one at or above attentionHourCents as attention, as judged by LocalOverflyEvaluator.status.
     */
    public final String criteriaMode; public final int targetHourCents; public final int attentionHourCents;
    /**
     * Km thresholds follow the same rule as the hourly ones; the rating limits are compared with
     * the offer's passenger rating on the 0..5 scale.
     */
    public final int targetKmCents; public final int attentionKmCents; public final double minPassengerRating; public final double attentionPassengerRating;
    public final boolean voiceAlerts; public final boolean soundAlerts; public final boolean vibrationAlerts; public final String soundProfile;
    /**
     * superRatingMin stays null when not given, superMultiplierPercent is either above 100 or 0,
     * and criteriaVersion is never null.
     */
    public final boolean superEnabled; public final int superMultiplierPercent; public final Double superRatingMin; public final String criteriaVersion;
    /**
     * Both per-km costs are either null or finite and non-negative; the evaluator counts a null
     * cost as zero and computes net profit only when at least one is set.
     */
    public final Double fuelCostPerKmExactCents; public final String overflyProfitMode; public final String overflyTheme; public final String overflyLayout;
    public final Double fixedCostPerKmExactCents;
    /**
     * Shortest form: no fuel cost, dark theme and horizontal layout, passed on through the longer
     * forms to the full constructor.
     */
    public LocalOverflyConfig(String criteriaMode,int targetHourCents,int attentionHourCents,int targetKmCents,int attentionKmCents,double minPassengerRating,double attentionPassengerRating,boolean voiceAlerts,boolean soundAlerts,boolean vibrationAlerts,String soundProfile,boolean superEnabled,int superMultiplierPercent,Double superRatingMin){this(criteriaMode,targetHourCents,attentionHourCents,targetKmCents,attentionKmCents,minPassengerRating,attentionPassengerRating,voiceAlerts,soundAlerts,vibrationAlerts,soundProfile,superEnabled,superMultiplierPercent,superRatingMin,null,"dark","horizontal");}
    /**
     * Adds fuel cost and theme; the layout defaults to horizontal.
     */
    public LocalOverflyConfig(String criteriaMode,int targetHourCents,int attentionHourCents,int targetKmCents,int attentionKmCents,double minPassengerRating,double attentionPassengerRating,boolean voiceAlerts,boolean soundAlerts,boolean vibrationAlerts,String soundProfile,boolean superEnabled,int superMultiplierPercent,Double superRatingMin,Double fuelCostPerKmExactCents,String overflyTheme){this(criteriaMode,targetHourCents,attentionHourCents,targetKmCents,attentionKmCents,minPassengerRating,attentionPassengerRating,voiceAlerts,soundAlerts,vibrationAlerts,soundProfile,superEnabled,superMultiplierPercent,superRatingMin,fuelCostPerKmExactCents,overflyTheme,"horizontal");}
    /**
     * Adds layout; criteriaVersion defaults to an empty string.
     */
    public LocalOverflyConfig(String criteriaMode,int targetHourCents,int attentionHourCents,int targetKmCents,int attentionKmCents,double minPassengerRating,double attentionPassengerRating,boolean voiceAlerts,boolean soundAlerts,boolean vibrationAlerts,String soundProfile,boolean superEnabled,int superMultiplierPercent,Double superRatingMin,Double fuelCostPerKmExactCents,String overflyTheme,String overflyLayout){this(criteriaMode,targetHourCents,attentionHourCents,targetKmCents,attentionKmCents,minPassengerRating,attentionPassengerRating,voiceAlerts,soundAlerts,vibrationAlerts,soundProfile,superEnabled,superMultiplierPercent,superRatingMin,fuelCostPerKmExactCents,overflyTheme,overflyLayout,"");}
    /**
     * Adds criteriaVersion; the fixed cost stays null and the profit mode is none.
     */
    public LocalOverflyConfig(String criteriaMode,int targetHourCents,int attentionHourCents,int targetKmCents,int attentionKmCents,double minPassengerRating,double attentionPassengerRating,boolean voiceAlerts,boolean soundAlerts,boolean vibrationAlerts,String soundProfile,boolean superEnabled,int superMultiplierPercent,Double superRatingMin,Double fuelCostPerKmExactCents,String overflyTheme,String overflyLayout,String criteriaVersion){this(criteriaMode,targetHourCents,attentionHourCents,targetKmCents,attentionKmCents,minPassengerRating,attentionPassengerRating,voiceAlerts,soundAlerts,vibrationAlerts,soundProfile,superEnabled,superMultiplierPercent,superRatingMin,fuelCostPerKmExactCents,null,"none",overflyTheme,overflyLayout,criteriaVersion);}
    /**
     * Full constructor. criteriaVersion is trimmed, with null turned into an empty string, and
     * criteriaMode goes through the evaluator's normalization, so an unknown mode becomes hour-km
     * and both is stored as hour-km.
     */
    public LocalOverflyConfig(String criteriaMode,int targetHourCents,int attentionHourCents,int targetKmCents,int attentionKmCents,double minPassengerRating,double attentionPassengerRating,boolean voiceAlerts,boolean soundAlerts,boolean vibrationAlerts,String soundProfile,boolean superEnabled,int superMultiplierPercent,Double superRatingMin,Double fuelCostPerKmExactCents,Double fixedCostPerKmExactCents,String overflyProfitMode,String overflyTheme,String overflyLayout,String criteriaVersion){this.criteriaVersion=criteriaVersion==null?"":criteriaVersion.trim();
        // Hour and km thresholds are clamped to ≥0 but not ordered against their targets. Ratings
        // are clamped to 0..5, and the attention rating is capped at the minimum rating (minimum 4.0,
        // attention 4.5 gives 4.0). Unknown sound profiles become "bell". A multiplier of 100 or less
        // becomes 0.
        this.criteriaMode=LocalOverflyEvaluator.normalizeCriteriaMode(criteriaMode);this.targetHourCents=Math.max(0,targetHourCents);this.attentionHourCents=Math.max(0,attentionHourCents);this.targetKmCents=Math.max(0,targetKmCents);this.attentionKmCents=Math.max(0,attentionKmCents);this.minPassengerRating=Math.max(0,Math.min(5,minPassengerRating));this.attentionPassengerRating=Math.max(0,Math.min(this.minPassengerRating,attentionPassengerRating));this.voiceAlerts=voiceAlerts;this.soundAlerts=soundAlerts;this.vibrationAlerts=vibrationAlerts;this.soundProfile="soft".equals(soundProfile)||"pulse".equals(soundProfile)?soundProfile:"bell";this.superEnabled=superEnabled;this.superMultiplierPercent=superMultiplierPercent>100?superMultiplierPercent:0;this.superRatingMin=superRatingMin==null?null:Math.max(0,Math.min(5,superRatingMin));
        // A null, NaN, infinite or negative cost is stored as null, which leaves that cost out of
        // the net-profit sum.
        this.fuelCostPerKmExactCents=fuelCostPerKmExactCents==null||!Double.isFinite(fuelCostPerKmExactCents)||fuelCostPerKmExactCents<0?null:fuelCostPerKmExactCents;
        this.fixedCostPerKmExactCents=fixedCostPerKmExactCents==null||!Double.isFinite(fixedCostPerKmExactCents)||fixedCostPerKmExactCents<0?null:fixedCostPerKmExactCents;
        // Any value other than exactly amount or percent, including null or different casing,
        // becomes none.
        this.overflyProfitMode=!"amount".equals(overflyProfitMode)&&!"percent".equals(overflyProfitMode)?"none":overflyProfitMode;
        // Theme and layout fall back to dark and horizontal unless the exact strings light and
        // vertical are given.
        this.overflyTheme="light".equals(overflyTheme)?"light":"dark";this.overflyLayout="vertical".equals(overflyLayout)?"vertical":"horizontal";}
    /**
     * Preset: hour-km mode, 5000/4000 cents per hour and 250/180 per km, ratings 4.5 and 4.3,
     * every alert on with the bell sound, super mode off and no costs.
     */
    public static LocalOverflyConfig defaults(){return new LocalOverflyConfig("hour-km",5000,4000,250,180,4.5,4.3,true,true,true,"bell",false,0,null,null,"dark","horizontal","local-default-v2");}
}
