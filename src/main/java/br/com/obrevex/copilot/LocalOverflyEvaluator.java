/*
 * Rates a single ride offer against a LocalOverflyConfig and returns an OverflyEvaluation. The
 * result holds cents per hour and per km, an optional net profit and margin, a
 * good/attention/bad/empty status per metric, and one overall decision with its label. The
 * criteria mode chooses which metrics feed the decision, and the mode helpers here also normalize
 * mode strings for the config.
 */
package br.com.obrevex.copilot;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class LocalOverflyEvaluator {
    /**
     * both is accepted as an alias and stored as hour-km.
     */
    private static final Set<String> VALID_MODES=new HashSet<>(Arrays.asList("none","hour","km","rating","hour-km","hour-rating","km-rating","all","both"));
    private LocalOverflyEvaluator(){}
    /**
     * Returns null when there is no offer or no positive value; a null config falls back to the
     * defaults.
     */
    public static OverflyEvaluation evaluate(OfferNotification offer,LocalOverflyConfig config){
        if(offer==null||offer.valueCents==null||offer.valueCents<=0)return null;
        if(config==null)config=LocalOverflyConfig.defaults();
        Double km=offer.totalDistanceKm();
        Integer mins=offer.totalDurationMinutes();
        // Example: 1500 cents over 20 minutes gives 1500·60/20 = 4500 cents per hour, and over 6
        // km gives 250 cents per km.
        Integer hourRateCents=mins!=null&&mins>0?(int)Math.round(offer.valueCents*60.0/mins):null;
        // km>0 also excludes NaN distances.
        Integer kmRateCents=km!=null&&km>0?(int)Math.round(offer.valueCents/km):null;
        // Each cost is rounded separately and a missing cost counts as zero. Example: 6 km with a
        // fuel cost of 50 cents per km and no fixed cost gives cost 300, net profit 1200 and
        // margin round(1200·100/1500) = 80.
        Integer netProfit=null,netProfitMargin=null;boolean hasNetProfit=km!=null&&km>0&&(config.fuelCostPerKmExactCents!=null||config.fixedCostPerKmExactCents!=null);
        if(hasNetProfit){int costCents=(int)Math.round(km*(config.fuelCostPerKmExactCents==null?0:config.fuelCostPerKmExactCents))+(int)Math.round(km*(config.fixedCostPerKmExactCents==null?0:config.fixedCostPerKmExactCents));netProfit=offer.valueCents-costCents;netProfitMargin=(int)Math.round(netProfit*100.0/offer.valueCents);} 
        // All three statuses are computed even when the mode ignores some of them. With 5000/4000
        // thresholds the 4500 rate above is attention; 250 against 250/180 is good.
        String hourStatus=status(hourRateCents,config.targetHourCents,config.attentionHourCents),kmStatus=status(kmRateCents,config.targetKmCents,config.attentionKmCents),ratingStatus=status(offer.rating,config.minPassengerRating,config.attentionPassengerRating);
        // all turns on every metric and none turns on none; other modes enable each dash-separated
        // part.
        String criteriaMode=normalizeCriteriaMode(config.criteriaMode);boolean useHour="all".equals(criteriaMode)||hasMetric(criteriaMode,"hour"),useKm="all".equals(criteriaMode)||hasMetric(criteriaMode,"km"),useRating="all".equals(criteriaMode)||hasMetric(criteriaMode,"rating");
        // Metrics that are not in use pass null, which matches no status. With hour attention and
        // km good in hour-km mode, the result is attention.
        String decisionStatus=decision(useHour?hourStatus:null,useKm?kmStatus:null,useRating?ratingStatus:null,useHour||useKm||useRating);
        String label="good".equals(decisionStatus)?"Boa corrida":"attention".equals(decisionStatus)?"Atenção":"bad".equals(decisionStatus)?"Não compensa":"—";
        return new OverflyEvaluation(offer.valueCents,hourRateCents,kmRateCents,offer.rating,hourStatus,kmStatus,ratingStatus,decisionStatus,label,criteriaMode,config.voiceAlerts,config.soundAlerts,config.vibrationAlerts,config.soundProfile,false,"not_configured",km,mins,offer.platform,netProfitMargin,netProfit,config.overflyProfitMode,config.overflyTheme,config.overflyLayout,config.criteriaVersion);
    }
    static String normalizeCriteriaMode(String mode){String canonical=canonicalCriteriaMode(mode);return canonical.isEmpty()?"hour-km":canonical;}
    /**
     * Trims and lower-cases; null or unknown modes give an empty string, so callers can tell
     * invalid input apart.
     */
    static String canonicalCriteriaMode(String mode){String value=mode==null?"":mode.trim().toLowerCase(Locale.ROOT);return VALID_MODES.contains(value)?"both".equals(value)?"hour-km":value:"";}
    /**
     * Two invalid modes never match, while BOTH and hour-km do.
     */
    static boolean criteriaModesMatch(String first,String second){String canonicalFirst=canonicalCriteriaMode(first);return !canonicalFirst.isEmpty()&&canonicalFirst.equals(canonicalCriteriaMode(second));}
    static boolean hasMetric(String mode,String metric){if(mode==null||"none".equals(mode))return false;for(String part:mode.split("-"))if(metric.equals(part))return true;return false;}
    /**
     * A null, NaN or infinite value is empty; otherwise a value at or above target is good, at or
     * above attention is attention, and anything lower is bad.
     */
    private static String status(Number value,double target,double attention){if(value==null||!Double.isFinite(value.doubleValue()))return"empty";return value.doubleValue()>=target?"good":value.doubleValue()>=attention?"attention":"bad";}
    /**
     * Precedence is empty, then bad, then attention, then good, so a single selected metric with
     * no data makes the whole decision empty.
     */
    private static String decision(String hourStatus,String kmStatus,String ratingStatus,boolean hasMetric){if(!hasMetric)return"empty";String[] statuses=new String[]{hourStatus,kmStatus,ratingStatus};for(String s:statuses)if("empty".equals(s))return"empty";for(String s:statuses)if("bad".equals(s))return"bad";for(String s:statuses)if("attention".equals(s))return"attention";return"good";}
}
