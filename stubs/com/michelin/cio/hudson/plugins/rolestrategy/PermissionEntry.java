// Stand-in for the role-strategy plug-in, which is not served here.
package com.michelin.cio.hudson.plugins.rolestrategy;

/** A sid assigned to a role; entries are equal when their sids are. */
public final class PermissionEntry {

    private final String sid;

    public PermissionEntry(String sid) {
        this.sid = sid;
    }

    public String getSid() {
        return sid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PermissionEntry && sid.equals(((PermissionEntry) o).sid);
    }

    @Override
    public int hashCode() {
        return sid.hashCode();
    }

}
