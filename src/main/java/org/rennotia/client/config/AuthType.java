/*
 * The auth schemes an AuthTokenFactory can report.
 */
package org.rennotia.client.config;

public enum AuthType
{
    IAF, TF
}
