/*
 * The one check callers need: whether an OAuth access token is stored.
 */
package net.talveren.asdk.core.auth;

public interface IAuthorizer {
    boolean hasOAuthAccessToken();
}
