package config;

public class AppConfig {
    /** Turns on the app's debug and info logs. */
    public static final boolean DEBUG = true;
}
