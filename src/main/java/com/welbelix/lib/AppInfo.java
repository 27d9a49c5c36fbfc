package com.welbelix.lib;

/**
 * An app recommended by the remote configuration (shown on the settings screen).
 */
public class AppInfo {
    public String iconUrl;
    public String title;
    public String desc;
    public String packageName;
}
