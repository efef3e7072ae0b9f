/*
 * Compile-time constants for this module's build: debugging off, a release build type, a package
 * name, and SDK and adapter versions.
 */
package tech.jalvalor.rtb;

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String PACKAGE_NAME = "tech.jalvalor.s10";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_VERSION = "1.2.6.4";
    public static final String ADAPTER_VERSION = "2.2.28";

}
