// Stand-in for the Parse push service (not the real service): the device's installation, saved nowhere.
package com.parse;

public class ParseInstallation {
    private static final ParseInstallation CURRENT = new ParseInstallation();

    public static ParseInstallation getCurrentInstallation() { return CURRENT; }

    public void saveInBackground() {
    }
}
