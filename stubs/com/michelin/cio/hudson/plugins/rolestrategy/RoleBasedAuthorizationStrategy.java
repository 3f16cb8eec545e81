// Stand-in for the role-strategy plug-in, which is not served here.
package com.michelin.cio.hudson.plugins.rolestrategy;

import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.security.AuthorizationStrategy;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** Roles per role type, each with the sids assigned to it. */
public class RoleBasedAuthorizationStrategy extends AuthorizationStrategy {

    /**
     * Only assignments are kept here. The plug-in's roles also carry permissions that it checks,
     * which this stub never does.
     */
    private final Map<RoleType, Map<Role, Set<PermissionEntry>>> grants = new EnumMap<>(RoleType.class);

    public synchronized Map<Role, Set<PermissionEntry>> getGrantedRolesEntries(RoleType type) {
        return grants.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    /** Host side, an administrator's change: assigns the sid to the role, adding the role if new. */
    public synchronized void assignRole(RoleType type, Role role, PermissionEntry entry) {
        getGrantedRolesEntries(type).computeIfAbsent(role, r -> new HashSet<>()).add(entry);
    }

    /** Host side, an administrator's change: the role stays, without the sid. */
    public synchronized void unAssignRole(RoleType type, Role role, PermissionEntry entry) {
        getGrantedRolesEntries(type).getOrDefault(role, new HashSet<>()).remove(entry);
    }

}
