package br.com.obrevex.copilot;

final class OverlayPositioning {
    private OverlayPositioning() {
    }

    /**
     * A view wider than the display is pinned to 0 instead of going negative.
     */
    static int centeredX(int displayWidth, int viewWidth) {
        return Math.max(0, (displayWidth - viewWidth) / 2);
    }

    // While dragging, up to half of the view may leave the screen horizontally.
    static int clampDragX(int x, int viewWidth, int displayWidth) {
        // At least 1, so the drag can leave the screen even for a zero-width view. Example: view
        // 200, display 1080 gives x in [-100, 980].
        int halfWidth = Math.max(1, viewWidth / 2);
        int minX = -halfWidth;
        int maxX = Math.max(minX, displayWidth - halfWidth);
        return clamp(x, minX, maxX);
    }

    static int clampVisibleX(int x, int viewWidth, int displayWidth) {
        return clamp(x, 0, Math.max(0, displayWidth - viewWidth));
    }

    static int clampY(int y, int minY, int displayHeight, int bottomReserve) {
        // A negative reserve counts as 0. The upper bound never drops below minY.
        return clamp(y, minY, Math.max(minY, displayHeight - Math.max(0, bottomReserve)));
    }

    // True when the view's center is within the tolerance of either horizontal screen edge.
    static boolean shouldTemporarilyHide(int x, int viewWidth, int displayWidth, int toleranceWidth) {
        // A zero or negative size never hides.
        if (viewWidth <= 0 || displayWidth <= 0) return false;
        int center = x + viewWidth / 2;
        int tolerance = Math.max(0, toleranceWidth);
        return center <= tolerance || center >= displayWidth - tolerance;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
