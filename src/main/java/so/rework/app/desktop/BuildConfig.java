package so.rework.app.desktop;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
