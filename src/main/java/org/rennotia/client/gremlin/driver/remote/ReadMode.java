/*
 * String values for the read-mode option, each equal to its constant's own name.
 */
package org.rennotia.client.gremlin.driver.remote;

public class ReadMode {
    public static final String READ_SNAPSHOT = "READ_SNAPSHOT";
    public static final String READ_COMMITTED = "READ_COMMITTED";
    public static final String NOT_SPECIFIED = "NOT_SPECIFIED";
}
