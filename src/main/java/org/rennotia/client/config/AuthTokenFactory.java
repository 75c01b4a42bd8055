/*
 * Supplies an auth token together with the scheme it belongs to.
 */
package org.rennotia.client.config;

public interface AuthTokenFactory
{
    AuthType getAuthType();

    String getAuthToken();
}
