/*
 * Builds a cheap fingerprint of the app's active screen tree, tests whether two fingerprints
 * describe the same screen, and renders a short text form.
 */
package br.com.obrevex.copilot;

import java.util.Locale;

/**
 * Assinatura barata da árvore ativa do aplicativo: pacote, janela, contagem de
 * nós, filhos da raiz e hash da topologia.
 */
final class OfferScreenSignature {
    final String sourcePackage;
    final int windowId;
    final int nodeCount;
    final int rootChildCount;
    final long topologyHash;


    OfferScreenSignature(String sourcePackage, int windowId,
                         int nodeCount, int rootChildCount, long topologyHash) {
        // A null package becomes an empty string, so matches can call equalsIgnoreCase without a
        // null check.
        this.sourcePackage = sourcePackage == null ? "" : sourcePackage;
        this.windowId = windowId;
        this.nodeCount = nodeCount;
        this.rootChildCount = rootChildCount;
        this.topologyHash = topologyHash;
    }

    boolean matches(OfferScreenSignature other) {
        // Package (ignoring case) and window id must match; then && binding tighter than || lets
        // equal node and root-child counts (40 and 3 on both) match even when the hashes differ.
        return other != null
                && sourcePackage.equalsIgnoreCase(other.sourcePackage)
                && windowId == other.windowId
                && (topologyHash == other.topologyHash
                || nodeCount == other.nodeCount
                && rootChildCount == other.rootChildCount);
    }

    /**
     * Leaves out the package and prints the hash in lowercase hex.
     */
    String compact() {
        return String.format(
                Locale.US,
                "window=%d;nodes=%d;rootChildren=%d;hash=%x",
                windowId,
                nodeCount,
                rootChildCount,
                topologyHash);
    }
}
