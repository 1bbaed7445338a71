/*
 * Sorts a game build into one of three eras, each carrying the runtime namespace string handed
 * back by runtimeNamespace().
 */
package dev.alvizo.version;

public enum Era {
    LEGACY("intermediary"),
    UNOBFUSCATED("mojmap"),
    UNKNOWN("unknown");

    private final String runtimeNamespace;

    Era(String runtimeNamespace) {
        this.runtimeNamespace = runtimeNamespace;
    }

    public String runtimeNamespace() {
        return runtimeNamespace;
    }

    /**
     * Only UNKNOWN returns false.
     */
    public boolean isKnown() {
        return this != UNKNOWN;
    }
}
