package settings;

public final class AppSettings {
    // A number as text; TunnelThread parses it when it loads.
    public static String configValue = "0";
}
