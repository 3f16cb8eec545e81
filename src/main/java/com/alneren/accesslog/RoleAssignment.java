/*
 * Turns changes to role-based authorization into ASSIGNED and UNASSIGNED rows in the
 * role-assignments log. It keeps a cache for each role type, mapping each role name to the
 * permission entries granted it; the cache is filled at construction when the current strategy is
 * role-based. When the Jenkins object is saved during a request that passes through the role
 * strategy configuration or the root auth action, the current grants are compared with the cache.
 * Every difference is logged within one batch, and the cache is replaced for each type that
 * changed.
 */
package com.alneren.accesslog;

import com.alneren.auth.RootAuthAction;
import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleStrategyConfig;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.Extension;
import hudson.XmlFile;
import hudson.model.Saveable;
import hudson.model.listeners.SaveableListener;
import hudson.security.AuthorizationStrategy;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerRequest2;

@Extension
public class RoleAssignment extends SaveableListener {

    private static final LogWriter LOGGER = LogWriter.create("role-assignments", "USER", "EVENT", "SCOPE", "ROLE");

    private Map<String, Set<PermissionEntry>> globalRoles = Collections.emptyMap();
    private Map<String, Set<PermissionEntry>> projectRoles = Collections.emptyMap();
    private Map<String, Set<PermissionEntry>> slaveRoles = Collections.emptyMap();

    /**
     * Set by either log helper whenever it writes a row; updateCacheEntry clears it first, so it
     * tells whether that one role type changed.
     */
    private boolean cacheNeedsUpdate;

    public RoleAssignment() {
        AuthorizationStrategy strategy = Jenkins.get().getAuthorizationStrategy();
        if (strategy instanceof RoleBasedAuthorizationStrategy) {
            buildCache((RoleBasedAuthorizationStrategy) strategy);
        }
    }

    @Override
    public void onChange(Saveable saveable, XmlFile xmlFile) {
        // Only saves of the Jenkins object itself are examined, and saves made with no current web
        // request are ignored.
        if (saveable instanceof Jenkins) {
            StaplerRequest2 req = Stapler.getCurrentRequest2();
            if (req != null) {
                RoleStrategyConfig config = req.findAncestorObject(RoleStrategyConfig.class);
                if (config != null) {
                    // The config page supplies its own strategy, whereas the root action path
                    // reads the strategy currently installed in Jenkins.
                    onAuthChange(config.getStrategy());
                }
                RootAuthAction authAction = req.findAncestorObject(RootAuthAction.class);
                if (authAction != null) {
                    onAuthChange(Jenkins.get().getAuthorizationStrategy());
                }
            }
        }
    }

    private void onAuthChange(AuthorizationStrategy strategy) {
        if (strategy instanceof RoleBasedAuthorizationStrategy) {
            synchronized (this) {
                // The monitor keeps concurrent saves from diffing against the same cache, and the
                // batch writes every row of this change in a single append when the try block
                // ends.
                try (LogWriter.Batch batch = LOGGER.startBatch()) {
                    updateCache((RoleBasedAuthorizationStrategy) strategy);
                }
            }
        }
    }

    private void buildCache(RoleBasedAuthorizationStrategy strategy) {
        this.globalRoles = buildCacheEntry(strategy.getGrantedRolesEntries(RoleType.Global));
        this.projectRoles = buildCacheEntry(strategy.getGrantedRolesEntries(RoleType.Project));
        this.slaveRoles = buildCacheEntry(strategy.getGrantedRolesEntries(RoleType.Slave));
    }

    private void updateCache(RoleBasedAuthorizationStrategy strategy) {
        this.globalRoles = updateCacheEntry(RoleType.Global, this.globalRoles, strategy);
        this.projectRoles = updateCacheEntry(RoleType.Project, this.projectRoles, strategy);
        this.slaveRoles = updateCacheEntry(RoleType.Slave, this.slaveRoles, strategy);
    }

    /**
     * Example: old {dev: {u1}, ops: {u2}}, new {dev: {u1, u3}, qa: {u4}}. Here dev logs u3
     * ASSIGNED, qa logs u4 ASSIGNED, ops stays in rolesToRemove and logs u2 UNASSIGNED, and the
     * map is rebuilt from the new grants. With no difference, the old map is returned unchanged.
     */
    private Map<String, Set<PermissionEntry>> updateCacheEntry(RoleType type, Map<String, Set<PermissionEntry>> oldRoles, RoleBasedAuthorizationStrategy strategy) {

        this.cacheNeedsUpdate = false;

        String scopeName = getScopeName(type);
        // Starts with every old role name; each role still granted is taken out, so the names left
        // over are roles gone from the strategy.
        Set<String> rolesToRemove = new HashSet<String>(oldRoles.keySet());
        Map<Role, Set<PermissionEntry>> newRoles = strategy.getGrantedRolesEntries(type);
        newRoles.forEach((role, newUsers) -> {
            String roleName = role.getName();
            Set<PermissionEntry> oldUsers = oldRoles.get(roleName);
            // A role absent from the cache counts as entirely new, so all its entries are logged
            // as assignments.
            if (oldUsers == null) {
                logRoleAssignments(newUsers, scopeName, roleName);
            } else {
                Set<PermissionEntry> addedUsers = new HashSet<>(newUsers);
                addedUsers.removeAll(oldUsers);
                logRoleAssignments(addedUsers, scopeName, roleName);
                Set<PermissionEntry> removedUsers = new HashSet<>(oldUsers);
                removedUsers.removeAll(newUsers);
                logRoleUnassignments(removedUsers, scopeName, roleName);
                rolesToRemove.remove(roleName);
            }
        });
        rolesToRemove.forEach(roleName -> {
            Set<PermissionEntry> removedUsers = oldRoles.get(roleName);
            logRoleUnassignments(removedUsers, scopeName, roleName);
        });

        return cacheNeedsUpdate ? buildCacheEntry(newRoles) : oldRoles;
    }

    private void logRoleAssignments(Set<PermissionEntry> users, String scopeName, String roleName) {
        // Empty sets leave cacheNeedsUpdate unchanged, so a role that appears with no entries is
        // not added to the cache.
        if (users.isEmpty()) {
            return;
        }
        users.forEach(user -> LOGGER.log(user.getSid(), "ASSIGNED", scopeName, roleName));
        this.cacheNeedsUpdate = true;
    }

    private void logRoleUnassignments(Set<PermissionEntry> users, String scopeName, String roleName) {
        if (users.isEmpty()) {
            return;
        }
        users.forEach(user -> LOGGER.log(user.getSid(), "UNASSIGNED", scopeName, roleName));
        this.cacheNeedsUpdate = true;
    }

    private static Map<String, Set<PermissionEntry>> buildCacheEntry(Map<Role, Set<PermissionEntry>> roles) {
        // Copies each set so the cache keeps its own snapshot of the entries; two roles sharing a
        // name would make toMap throw IllegalStateException.
        return roles.entrySet().stream().collect(Collectors.toMap(e -> e.getKey().getName(), e -> new HashSet<>(e.getValue())));
    }

    private static String getScopeName(RoleType type) {
        // Project roles are logged under the scope Item and agent roles under Node.
        switch (type) {
            case Global:
                return "Global";
            case Project:
                return "Item";
            case Slave:
                return "Node";
            default:
                return type.name();
        }
    }

}
