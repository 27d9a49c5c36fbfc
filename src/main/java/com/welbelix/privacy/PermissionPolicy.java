/*
 * Holds one permission entry as plain mutable fields. The permission and the request flag can only
 * be set, while the title, description and icon can be both set and read back, with no checks on
 * any value.
 */
package com.welbelix.privacy;

/**
 * One row of the consent dialog: a permission with its title, description and icon.
 */
public class PermissionPolicy {
    private String permission;
    private String title;
    private String des;
    private int icon;
    private boolean request;

    public void setPermission(String permission) {
        this.permission = permission;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public int getIcon() {
        return icon;
    }

    public void setIcon(int icon) {
        this.icon = icon;
    }

    public void setRequest(boolean request) {
        this.request = request;
    }
}
