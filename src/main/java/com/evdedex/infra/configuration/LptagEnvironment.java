package com.evdedex.infra.configuration;

/**
 * The domain of the LPTag service, where the SDK looks up a brand's service domains. It is a
 * setting: the production domain unless the host app (or a test) sets another.
 */
public class LptagEnvironment {

    public static final String DEFAULT_LPTAG_DOMAIN = "lptag.evdedex.com";

    /**
     * Volatile, so a domain set on one thread is seen by requests on other threads.
     */
    private static volatile String sLptagDomain = DEFAULT_LPTAG_DOMAIN;

    public static String getLptagDomain() {
        return sLptagDomain;
    }

    /**
     * @param domain host, or host:port; null restores the default
     */
    public static void setLptagDomain(String domain) {
        sLptagDomain = domain != null ? domain : DEFAULT_LPTAG_DOMAIN;
    }
}
