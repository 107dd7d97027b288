/*
 * Holds the short version label as a public, non-final static field.
 */
package org.brilarex.softphone;

public class Version {

	public static String versionShort = "peers-softphone-0.1";
}
