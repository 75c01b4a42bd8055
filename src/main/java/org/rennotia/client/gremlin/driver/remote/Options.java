/*
 * String keys for per-request options (region, retry, timeout, timeout reset on retry, read-only
 * and read mode); each key's value is its own constant name.
 */
package org.rennotia.client.gremlin.driver.remote;

public class Options {
    public static final String REGION = "REGION";
    public static final String IS_RETRY_ALLOWED = "IS_RETRY_ALLOWED";
    public static final String TIMEOUT_IN_MILLIS = "TIMEOUT_IN_MILLIS";
    public static final String IS_RESET_TIMEOUT_ON_RETRY_ALLOWED = "IS_RESET_TIMEOUT_ON_RETRY_ALLOWED";
    public static final String READ_ONLY = "READ_ONLY";
    public static final String READ_MODE = "READ_MODE";
}
