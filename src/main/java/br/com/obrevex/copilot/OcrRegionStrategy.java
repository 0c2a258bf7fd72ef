/*
 * Chooses the part of a captured frame to run OCR on for each platform label. Portrait frames drop
 * a top fraction (38% for Uber, 30% for 99, 15% for inDrive, none otherwise) and keep the full
 * width. Landscape frames are used whole. isAuthoritativeOfferRegion is true for those same three
 * labels.
 */
package br.com.obrevex.copilot;

/**
 * Estratégia de recorte da região de OCR por plataforma.
 *
 * O recorte retornado pertence ao mesmo sistema de coordenadas do bitmap capturado. Em modo
 * paisagem, usamos o quadro inteiro.
 */
final class OcrRegionStrategy {

    static final class Region {
        final int left;
        final int top;
        final int width;
        final int height;

        Region(int left, int top, int width, int height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
        }

        boolean isFullFrame(int frameWidth, int frameHeight) {
            return left == 0
                && top == 0
                && width == frameWidth
                && height == frameHeight;
        }
    }

    private OcrRegionStrategy() {}

    static Region forPlatform(String platformLabel, int frameWidth, int frameHeight) {
        // Dimensions below 1 are raised to 1, so the region always has a positive size.
        int safeWidth = Math.max(1, frameWidth);
        int safeHeight = Math.max(1, frameHeight);
        if (safeWidth > safeHeight) return new Region(0, 0, safeWidth, safeHeight);

        double topFraction = "Uber".equalsIgnoreCase(platformLabel) ? 0.38d
            : "99".equalsIgnoreCase(platformLabel) ? 0.30d
            : "inDrive".equalsIgnoreCase(platformLabel) ? 0.15d
            : 0.0d;
        // For Uber at height 2400, floor(912.0) gives a top of 912 and a height of 1488. The clamp
        // always leaves at least one row.
        int clampedTop = Math.max(
            0, Math.min(safeHeight - 1, (int) Math.floor(safeHeight * topFraction))
        );
        return new Region(
            0,
            clampedTop,
            safeWidth,
            safeHeight - clampedTop
        );
    }

    static boolean isAuthoritativeOfferRegion(String platformLabel) {
        return "Uber".equalsIgnoreCase(platformLabel)
            || "99".equalsIgnoreCase(platformLabel)
            || "inDrive".equalsIgnoreCase(platformLabel);
    }
}
