/*
 * Builds the custom scheme by concatenation: with applicationId 4242 it is greeapp4242, and
 * without that option it is greeappnull.
 */
package net.talveren.asdk.core.util;

/**
 * The host app's own URL scheme, made from its application id.
 */
public class Scheme {
    public static String getAppScheme() {
        return "greeapp" + CoreData.get("applicationId");
    }

    /**
     * The host that a link to the deposit history ends with.
     */
    public static String getWalletDepositHistoryHost() {
        return "wallet-deposit-history";
    }
}
