// Stand-in for the role-strategy plug-in, which is not served here.
package com.michelin.cio.hudson.plugins.rolestrategy;

/**
 * Without equals, two Roles with one name are different keys here, unlike the plug-in's Role.
 */
public class Role {

    private final String name;

    public Role(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

}
