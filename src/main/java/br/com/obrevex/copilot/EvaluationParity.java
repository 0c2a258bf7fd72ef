/*
 * Classifies two Overfly evaluations as matching, diverging or not comparable. A missing result or
 * a blank criteria version gives UNAVAILABLE. Differing versions give VERSION_MISMATCH without
 * looking at any values. Only results under the same version are compared field by field.
 */
package br.com.obrevex.copilot;

/** Compares two Overfly results only when their explicit criteria versions match. */
final class EvaluationParity {
    private EvaluationParity() {}

    static Result compare(OverflyEvaluation first, OverflyEvaluation second) {
        if (first == null || second == null ||
                empty(first.criteriaVersion) || empty(second.criteriaVersion)) {
            return Result.UNAVAILABLE;
        }
        // Versions are compared exactly, while the blank check trims, so " v1" and "v1" count as
        // different versions.
        if (!first.criteriaVersion.equals(second.criteriaVersion)) {
            return Result.VERSION_MISMATCH;
        }
        return equivalent(first, second)
                ? Result.MATCH
                : Result.DIVERGENCE_SAME_VERSION;
    }

    private static boolean equivalent(OverflyEvaluation a, OverflyEvaluation b) {
        // Every listed field must be equal, with null equal only to null.
        return equal(a.valueCents, b.valueCents) &&
                equal(a.hourRateCents, b.hourRateCents) &&
                equal(a.kmRateCents, b.kmRateCents) &&
                equal(a.hourStatus, b.hourStatus) &&
                equal(a.kmStatus, b.kmStatus) &&
                equal(a.ratingStatus, b.ratingStatus) &&
                equal(a.decisionStatus, b.decisionStatus) &&
                equal(a.profitPercent, b.profitPercent) &&
                equal(a.profitCents, b.profitCents) &&
                equal(a.overflyProfitMode, b.overflyProfitMode);
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe equality that relies on each field's own equals.
        return a == null ? b == null : a.equals(b);
    }

    private static boolean empty(String value) {
        return value == null || value.trim().isEmpty();
    }

    enum Result { MATCH, VERSION_MISMATCH, DIVERGENCE_SAME_VERSION, UNAVAILABLE }
}
