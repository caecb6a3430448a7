/*
 * Holds the three reply fields as strings. The shown code never assigns them, so they stay null
 * unless a parser fills them; toString prints all three.
 */
package com.valbelia.fundo.entity;

/**
 * The newest app package as reported by the version check.
 */
public class AppVersionModel {
    /** Version name such as "V1.2.3". */
    private String bundleVersion;
    /**
     * Where the package file is downloaded from.
     */
    private String softwarePackageUrl;
    /** "0" for no reminder; higher levels ask more strongly for the upgrade. */
    private String remindLevel;

    public String getBundleVersion() {
        return bundleVersion;
    }

    public String getSoftwarePackageUrl() {
        return softwarePackageUrl;
    }

    public String getRemindLevel() {
        return remindLevel;
    }

    @Override
    public String toString() {
        return "AppVersionModel{bundleVersion='" + bundleVersion + "', softwarePackageUrl='" + softwarePackageUrl
                + "', remindLevel='" + remindLevel + "'}";
    }
}
