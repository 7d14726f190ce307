package so.rework.app.desktop;

public final class BuildConfig {
    // Not a compile-time constant, so callers read it here instead of inlining a copy.
    public static final boolean DEBUG = Boolean.parseBoolean("false");
}
