package net.evnorex.herexsimulatorindonesiamax;

public final class BuildConfig {
    public static final String APPLICATION_ID = "net.evnorex.herexsimulatorindonesiamax";

    public static final String VERSION_NAME = "1.0.1035";

    public static final int VERSION_CODE = 1035;

    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
