package cn.melbelix.assistant;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
