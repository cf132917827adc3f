// Stand-in for the host platform: a user interface language.
package kd.bos.lang;

import java.util.Locale;

public final class Lang {
    private final Locale locale;

    private Lang(Locale locale) {
        this.locale = locale;
    }

    /** The language this process runs in. */
    public static Lang get() {
        return new Lang(Locale.getDefault());
    }

    @Override
    public String toString() {
        return locale.toString();
    }
}
