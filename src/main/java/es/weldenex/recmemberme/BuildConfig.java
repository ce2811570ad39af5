package es.weldenex.recmemberme;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
