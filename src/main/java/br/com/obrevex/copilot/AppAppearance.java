package br.com.obrevex.copilot;

import android.content.Context;

/** Claro por padrão; escuro fica disponível por escolha explícita. */
final class AppAppearance {
    private static final String PREFERENCES = "obrevex_app_appearance";
    private static final String THEME = "theme";

    private AppAppearance() { }

    /**
     * Only the exact string "dark" selects dark. Null, "Dark" and any other value fall back to
     * light.
     */
    static String normalize(String value) {
        return "dark".equals(value) ? "dark" : "light";
    }

    static String read(Context context) {
        return normalize(context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .getString(THEME, "light"));
    }

    static void save(Context context, String theme) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putString(THEME, normalize(theme))
                .apply();
    }

    static Palette palette(String theme) {
        return new Palette(!"dark".equals(normalize(theme)));
    }

    static final class Palette {
        final boolean light;
        final int background;
        final int surface;
        final int surface2;
        final int surface3;
        final int brand;
        final int brandInk;
        final int brandHighlight;
        final int ink;
        final int muted;
        final int mutedStrong;
        final int line;
        final int lineStrong;
        final int green;
        final int red;
        final int blue;
        final int switchOn;
        final int switchOff;
        final int switchThumb;

        private Palette(boolean light) {
            this.light = light;
            this.background = light ? 0xFFEDF1F5 : 0xFF050505;
            this.surface = light ? 0xFFFFFFFF : 0xFF0B0B0B;
            this.surface2 = light ? 0xFFF5F7FA : 0xFF111111;
            this.surface3 = light ? 0xFFE8EDF3 : 0xFF181818;
            this.brand = light ? 0xFFE56600 : 0xFFFF7800;
            this.brandInk = 0xFF17120E;
            this.brandHighlight = light ? 0xFFC75300 : 0xFFFF9A24;
            this.ink = light ? 0xFF17212B : 0xFFF7F7F5;
            this.muted = light ? 0xFF536171 : 0xFFB8B2AC;
            this.mutedStrong = light ? 0xFF354354 : 0xFFD9D4CF;
            this.line = light ? 0xFFD6DEE7 : 0xFF292929;
            this.lineStrong = light ? 0xFFB9C5D2 : 0xFF414141;
            this.green = light ? 0xFF16854A : 0xFF36D47D;
            this.red = light ? 0xFFC72E48 : 0xFFFF3657;
            this.blue = light ? 0xFF245EC8 : 0xFF60A5FA;
            this.switchOn = light ? 0xFFE56600 : 0xFFED6D00;
            this.switchOff = light ? 0xFFB9C5D2 : 0xFF414141;
            this.switchThumb = 0xFFFFFFFF;
        }

        /**
         * Matches on the ARGB value, not on which field was passed in. In light mode switchOn
         * equals brand, so it also gets brandInk.
         */
        int actionInk(int actionBackground) {
            if (actionBackground == brand) return brandInk;
            if (actionBackground == green || actionBackground == red) {
                // Dark mode puts the near-black background over green and red instead of white.
                return light ? 0xFFFFFFFF : background;
            }
            return ink;
        }
    }
}
