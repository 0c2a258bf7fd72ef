package br.com.obrevex.copilot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LocalOverflyEvaluator {
    private static final Set<String> VALID_MODES=new HashSet<>(Arrays.asList("none","hour","km","rating","hour-km","hour-rating","km-rating","all","both"));
    private LocalOverflyEvaluator(){}
    /**
     * Returns null when there is no positive offer value. Example with defaults: 1500 cents over
     * 20 min gives 4500/h, which is "attention" (between 4000 and 5000). Over 6.0 km it gives
     * 250/km, which is "good".
     */
    public static OverflyEvaluation evaluate(OfferNotification n,LocalOverflyConfig c){
        if(n==null||n.valueCents==null||n.valueCents<=0)return null;
        if(c==null)c=LocalOverflyConfig.defaults();
        Double km=n.totalDistanceKm();
        Integer mins=n.totalDurationMinutes();
        Integer hr=mins!=null&&mins>0?(int)Math.round(n.valueCents*60.0/mins):null;
        // km>0 also excludes NaN distances.
        Integer kr=km!=null&&km>0?(int)Math.round(n.valueCents/km):null;
        Integer netProfit=null,netProfitMargin=null;boolean hasNetProfit=km!=null&&km>0&&(c.fuelCostPerKmExactCents!=null||c.fixedCostPerKmExactCents!=null);
        // Each cost is rounded separately. For example, 6 km at 50.0 fuel and no fixed cost gives
        // 300, so profit is 1200 and margin is 80%.
        if(hasNetProfit){int total=(int)Math.round(km*(c.fuelCostPerKmExactCents==null?0:c.fuelCostPerKmExactCents))+(int)Math.round(km*(c.fixedCostPerKmExactCents==null?0:c.fixedCostPerKmExactCents));netProfit=n.valueCents-total;netProfitMargin=(int)Math.round(netProfit*100.0/n.valueCents);} 
        String hs=status(hr,c.targetHourCents,c.attentionHourCents),ks=status(kr,c.targetKmCents,c.attentionKmCents),rs=status(n.rating,c.minPassengerRating,c.attentionPassengerRating);
        String m=normalizeCriteriaMode(c.criteriaMode);boolean useH="all".equals(m)||hasMetric(m,"hour"),useK="all".equals(m)||hasMetric(m,"km"),useR="all".equals(m)||hasMetric(m,"rating");
        // Metrics outside the mode are passed as null and ignored. Mode "none" gives decision
        // "empty" and label "—".
        String d=decision(useH?hs:null,useK?ks:null,useR?rs:null,useH||useK||useR);
        String label="good".equals(d)?"Boa corrida":"attention".equals(d)?"Atenção":"bad".equals(d)?"Não compensa":"—";
        return new OverflyEvaluation(n.valueCents,hr,kr,n.rating,hs,ks,rs,d,label,m,c.voiceAlerts,c.soundAlerts,c.vibrationAlerts,c.soundProfile,false,"not_configured",km,mins,n.platform,netProfitMargin,netProfit,c.overflyProfitMode,c.overflyTheme,c.overflyLayout,c.criteriaVersion);
    }
    static String normalizeCriteriaMode(String mode){String canonical=canonicalCriteriaMode(mode);return canonical.isEmpty()?"hour-km":canonical;}
    /**
     * "both" is an alias of "hour-km". Unknown or null modes become "", which
     * normalizeCriteriaMode turns into "hour-km".
     */
    static String canonicalCriteriaMode(String mode){String value=mode==null?"":mode.trim().toLowerCase(Locale.ROOT);return VALID_MODES.contains(value)?"both".equals(value)?"hour-km":value:"";}
    /**
     * Unrecognized modes never match, not even each other.
     */
    static boolean criteriaModesMatch(String first,String second){String a=canonicalCriteriaMode(first);return !a.isEmpty()&&a.equals(canonicalCriteriaMode(second));}
    static boolean hasMetric(String mode,String metric){if(mode==null||"none".equals(mode))return false;for(String part:mode.split("-"))if(metric.equals(part))return true;return false;}
    /**
     * The target is checked first. If attention exceeds target, the "attention" band can never be
     * reached.
     */
    private static String status(Number value,double target,double attention){if(value==null||!Double.isFinite(value.doubleValue()))return"empty";return value.doubleValue()>=target?"good":value.doubleValue()>=attention?"attention":"bad";}
    /**
     * A selected metric with no data makes the whole result "empty". Otherwise the worst status
     * wins: bad, then attention, then good.
     */
    private static String decision(String hourStatus,String kmStatus,String ratingStatus,boolean hasMetric){if(!hasMetric)return"empty";String[] statuses=new String[]{hourStatus,kmStatus,ratingStatus};for(String s:statuses)if("empty".equals(s))return"empty";for(String s:statuses)if("bad".equals(s))return"bad";for(String s:statuses)if("attention".equals(s))return"attention";return"good";}
}
