package app.items;

import java.util.Set;

import kotlin.collections.SetsKt;

/**
 * Exposes a constant set of two theme names, built once when the class loads.
 */
public final class ThemeNames {
    private static final Set<String> themes;

    public static final Set<String> getThemes() {
        return themes;
    }

    static {
        // Kotlin's setOf keeps array order: light, then dark.
        themes = SetsKt.setOf(new String[]{"light", "dark"});
    }
}
