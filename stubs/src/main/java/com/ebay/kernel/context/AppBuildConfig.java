// Stand-in for the host's build configuration (com.ebay.kernel.context.AppBuildConfig): values come from
// system properties; not production by default.
package com.ebay.kernel.context;

public final class AppBuildConfig {
    private static final AppBuildConfig INSTANCE = new AppBuildConfig();

    private AppBuildConfig() {
    }

    public static AppBuildConfig getInstance() {
        return INSTANCE;
    }

    public boolean isProduction() {
        return Boolean.getBoolean("app.production");
    }

    public boolean isPreProd() {
        return Boolean.getBoolean("app.preprod");
    }

    public String getCalPoolName() {
        return System.getProperty("app.calPoolName");
    }

    public String getDbEnv() {
        return System.getProperty("app.dbEnv");
    }

    public String getPoolType() {
        return System.getProperty("app.poolType", isProduction() ? "production" : "dev");
    }
}
