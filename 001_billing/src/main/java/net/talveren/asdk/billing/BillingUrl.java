/*
 * Builds the billing, help and relogin page URLs from one static host suffix. initialize reads the
 * development mode and server suffix from CoreData and turns them into sDevSuffix through
 * setDevSuffix. Every getter then derives the scheme, host and root domain from that one value, so
 * initialize has to run first; otherwise the empty production suffix is used. Each public getter
 * joins getSecureUrl with a host prefix and appends a fixed query string.
 */
package net.talveren.asdk.billing;

import net.talveren.asdk.core.util.CoreData;

class BillingUrl {
    public static final String PURCHASE_PARAM_PRODUCT_ID = "product_id";

    private static final String SCHEME_HTTP = "http://";
    private static final String SCHEME_HTTPS = "https://";
    private static final String ROOT_FQDN = "talveren.net";
    private static final String ROOT_DEV_FQDN = "gree-dev.net";
    private static final String ENV_SANDBOX = "sandbox";
    private static final String ENV_PRODUCTION = "production";
    private static final String SUFFIX_SANDBOX = "-sb";
    private static final String SUFFIX_PRODUCTION = "";
    private static final String TPAY_PREFIX = "payment";
    private static final String HELP_PREFIX = "help";
    private static final String ID_PREFIX = "id";
    private static final String TPAY_POSTFIX_COIN_SHOP = "mode=top&course=coin_once";
    private static final String TPAY_POSTFIX_COMMIT = "commit";
    private static final String TPAY_POSTFIX_PRODUCT_LIST = "product_list";
    private static final String TPAY_POSTFIX_PURCHSE_COMPLETED = "ok";
    // purchase list of the resources page
    private static final String TPAY_POSTFIX_RESOURCE_LIST =
            "mode=static&act=page&page=resources_purchase_list";
    private static final String HELP_POSTFIX = "action=form";
    private static final String ID_POSTFIX_RELOGIN = "action=relogin";

    /**
     * Suffix placed after every host prefix. Empty means production, "-sb" means sandbox, and
     * anything else is a custom environment. It starts empty, so URLs built before initialize
     * point at production hosts.
     */
    private static String sDevSuffix = SUFFIX_PRODUCTION;

    public static final String MODE_DEVELOP = "develop";
    public static final String MODE_DEVELOPSANDBOX = "developSandbox";
    public static final String MODE_STAGINGSANDBOX = "stagingSandbox";
    public static final String MODE_STAGING = "staging";
    public static final String MODE_SANDBOX = "sandbox";

    public static void initialize() {
        String mode = CoreData.get("developmentMode");
        String serverUrlSuffix = CoreData.get("serverUrlSuffix");
        if (mode == null)
            mode = ENV_SANDBOX;

        if (mode.equals(MODE_DEVELOP)) {
            setDevSuffix("-dev-" + serverUrlSuffix + ".dev");
        } else if (mode.equals(MODE_DEVELOPSANDBOX)) {
            setDevSuffix("-sb-dev-" + serverUrlSuffix + ".dev");
        } else if (mode.equals(MODE_STAGINGSANDBOX)) {
            setDevSuffix("-sb" + serverUrlSuffix);
        } else if (mode.equals(MODE_STAGING)) {
            setDevSuffix("-" + serverUrlSuffix);
        } else if (mode.equals(MODE_SANDBOX)) {
            setDevSuffix(SUFFIX_SANDBOX);
        } else {
            setDevSuffix(mode);
        }
    }

    /**
     * Lower-cases the value, then maps sandbox or sb to "-sb" and production or the empty string
     * to "". Other values are stored as given, which is why the "-sb" passed for sandbox mode
     * still ends up as "-sb". A null argument throws instead of keeping the previous suffix.
     */
    private static void setDevSuffix(String environment) {
        if (environment == null) {
            throw new RuntimeException("Pass the suffix strings for your application!");
        }

        environment = environment.toLowerCase();
        if (environment.equals(ENV_SANDBOX) || environment.equals("sb")) {
            sDevSuffix = SUFFIX_SANDBOX;
        } else if (environment.equals(ENV_PRODUCTION) || environment.equals(SUFFIX_PRODUCTION)) {
            sDevSuffix = SUFFIX_PRODUCTION;
        } else {
            sDevSuffix = environment;
        }
    }

    /**
     * True only for the exact "-sb" suffix; a staging sandbox suffix such as "-sbx" does not
     * count.
     */
    public static boolean isSandbox() {
        return sDevSuffix.equals(SUFFIX_SANDBOX);
    }

    /**
     * Only production (the empty suffix) gets https; every non-empty suffix gets plain http.
     */
    private static String getSecureScheme() {
        return (sDevSuffix.length() == 0) ? SCHEME_HTTPS : SCHEME_HTTP;
    }

    /**
     * Suffixes ending in ".dev", as the two develop modes produce, switch to the development root
     * domain.
     */
    public static String getRootFqdn() {
        if (sDevSuffix.endsWith(".dev")) {
            return ROOT_DEV_FQDN;
        } else {
            return ROOT_FQDN;
        }
    }

    private static String getFqdn(String prefix) {
        String suffix = sDevSuffix;

        // With an empty prefix the leading dash is dropped, because a host label cannot start with
        // "-". For example, "-sb" gives sb.talveren.net.
        if (prefix.equals("") && sDevSuffix.startsWith("-")) {
            suffix = sDevSuffix.substring(1);
        }
        // Example: "payment" with "-sb" gives payment-sb.talveren.net.
        return prefix + suffix + "." + getRootFqdn();
    }

    private static String getSecureUrl(String prefix) {
        return getUrl(prefix, true);
    }

    /**
     * Non-secure requests always use http; secure ones defer to getSecureScheme, so they are https
     * only in production.
     */
    private static String getUrl(String prefix, boolean isSecure) {
        String scheme = isSecure ? getSecureScheme() : SCHEME_HTTP;
        return scheme + getFqdn(prefix) + "/";
    }

    public static String getCoinShopUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_COIN_SHOP;
    }

    public static String getCommitUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_COMMIT);
    }

    public static String getProductListUrl() {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PRODUCT_LIST);
    }

    /**
     * Example: productId x1 gives the payment host followed by
     * ?mode=once&act=google_iab_ok&product_id=x1.
     */
    public static String getPurchaseCompletedUrl(String productId) {
        return getTpayOnceGoogleIAB(TPAY_POSTFIX_PURCHSE_COMPLETED + "&" +
                PURCHASE_PARAM_PRODUCT_ID + "=" + productId);
    }

    private static String getTpayOnceGoogleIAB(final String postFix) {
        return getTpay() + "?mode=once&act=google_iab_" + postFix;
    }

    private static String getTpay() {
        return getSecureUrl(TPAY_PREFIX);
    }

    public static String getHelpUrl() {
        return getHelp() + "?" + HELP_POSTFIX;
    }

    private static String getHelp() {
        return getSecureUrl(HELP_PREFIX);
    }

    public static String getWalletResourceUrl() {
        return getTpay() + "?" + TPAY_POSTFIX_RESOURCE_LIST;
    }

    public static String getReloginUrl() {
        return getId() + "?" + ID_POSTFIX_RELOGIN;
    }

    private static String getId() {
        return getSecureUrl(ID_PREFIX);
    }
}
