package br.com.obrevex.copilot;

/**
 * Immutable overlay settings. All inputs are normalized in the last constructor, so fields never
 * hold out-of-range values.
 */
public final class LocalOverflyConfig {
    public final String criteriaMode; public final int targetHourCents; public final int attentionHourCents;
    public final int targetKmCents; public final int attentionKmCents; public final double minPassengerRating; public final double attentionPassengerRating;
    public final boolean voiceAlerts; public final boolean soundAlerts; public final boolean vibrationAlerts; public final String soundProfile;
    public final boolean superEnabled; public final int superMultiplierPercent; public final Double superRatingMin; public final String criteriaVersion;
    public final Double fuelCostPerKmExactCents; public final String overflyProfitMode; public final String overflyTheme; public final String overflyLayout;
    public final Double fixedCostPerKmExactCents;
    /**
     * Shorter constructors fill defaults: no fuel cost, theme "dark", layout "horizontal",
     * criteriaVersion "", no fixed cost and profit mode "none".
     */
    public LocalOverflyConfig(String m,int h,int a,int t,int ta,double mr,double ar,boolean v,boolean so,boolean vi,String sp,boolean se,int sm,Double srm){this(m,h,a,t,ta,mr,ar,v,so,vi,sp,se,sm,srm,null,"dark","horizontal");}
    public LocalOverflyConfig(String m,int h,int a,int t,int ta,double mr,double ar,boolean v,boolean so,boolean vi,String sp,boolean se,int sm,Double srm,Double fuelCostPerKmExactCents,String overflyTheme){this(m,h,a,t,ta,mr,ar,v,so,vi,sp,se,sm,srm,fuelCostPerKmExactCents,overflyTheme,"horizontal");}
    public LocalOverflyConfig(String m,int h,int a,int t,int ta,double mr,double ar,boolean v,boolean so,boolean vi,String sp,boolean se,int sm,Double srm,Double fuelCostPerKmExactCents,String overflyTheme,String overflyLayout){this(m,h,a,t,ta,mr,ar,v,so,vi,sp,se,sm,srm,fuelCostPerKmExactCents,overflyTheme,overflyLayout,"");}
    public LocalOverflyConfig(String m,int h,int a,int t,int ta,double mr,double ar,boolean v,boolean so,boolean vi,String sp,boolean se,int sm,Double srm,Double fuelCostPerKmExactCents,String overflyTheme,String overflyLayout,String criteriaVersion){this(m,h,a,t,ta,mr,ar,v,so,vi,sp,se,sm,srm,fuelCostPerKmExactCents,(Double)null,"none",overflyTheme,overflyLayout,criteriaVersion);}
    public LocalOverflyConfig(String m,int h,int a,int t,int ta,double mr,double ar,boolean v,boolean so,boolean vi,String sp,boolean se,int sm,Double srm,Double fuelCostPerKmExactCents,Double fixedCostPerKmExactCents,String overflyProfitMode,String overflyTheme,String overflyLayout,String criteriaVersion){this.criteriaVersion=criteriaVersion==null?"":criteriaVersion.trim();
        // Hour and km thresholds are clamped to ≥0 but not ordered against their targets. Ratings
        // are clamped to 0..5, and the attention rating is capped at the minimum rating (mr 4.0,
        // ar 4.5 gives 4.0). Unknown sound profiles become "bell". A multiplier of 100 or less
        // becomes 0.
        this.criteriaMode=LocalOverflyEvaluator.normalizeCriteriaMode(m);this.targetHourCents=Math.max(0,h);this.attentionHourCents=Math.max(0,a);this.targetKmCents=Math.max(0,t);this.attentionKmCents=Math.max(0,ta);this.minPassengerRating=Math.max(0,Math.min(5,mr));this.attentionPassengerRating=Math.max(0,Math.min(this.minPassengerRating,ar));this.voiceAlerts=v;this.soundAlerts=so;this.vibrationAlerts=vi;this.soundProfile="soft".equals(sp)||"pulse".equals(sp)?sp:"bell";this.superEnabled=se;this.superMultiplierPercent=sm>100?sm:0;this.superRatingMin=srm==null?null:Math.max(0,Math.min(5,srm));
        // NaN, infinite or negative costs become null, which the evaluator treats as "not
        // configured".
        this.fuelCostPerKmExactCents=fuelCostPerKmExactCents==null||!java.lang.Double.isFinite(fuelCostPerKmExactCents)||fuelCostPerKmExactCents<0?null:fuelCostPerKmExactCents;
        this.fixedCostPerKmExactCents=fixedCostPerKmExactCents==null||!java.lang.Double.isFinite(fixedCostPerKmExactCents)||fixedCostPerKmExactCents<0?null:fixedCostPerKmExactCents;
        // Any profit mode other than "amount" or "percent" becomes "none".
        overflyProfitMode=!"amount".equals(overflyProfitMode)&&!"percent".equals(overflyProfitMode)?"none":overflyProfitMode;
        this.overflyProfitMode=overflyProfitMode;
        this.overflyTheme="light".equals(overflyTheme)?"light":"dark";this.overflyLayout="vertical".equals(overflyLayout)?"vertical":"horizontal";}
    public static LocalOverflyConfig defaults(){return new LocalOverflyConfig("hour-km",5000,4000,250,180,4.5,4.3,true,true,true,"bell",false,0,null,null,"dark","horizontal","local-default-v2");}
}
