// Stand-in for the role-strategy plug-in, which is not served here.
package com.michelin.cio.hudson.plugins.rolestrategy;

import hudson.security.AuthorizationStrategy;

import jenkins.model.Jenkins;

/** The role configuration page. */
public class RoleStrategyConfig {

    /** Jenkins' current role-based strategy, or null when Jenkins has another. */
    public RoleBasedAuthorizationStrategy getStrategy() {
        AuthorizationStrategy strategy = Jenkins.get().getAuthorizationStrategy();
        return strategy instanceof RoleBasedAuthorizationStrategy ? (RoleBasedAuthorizationStrategy) strategy : null;
    }

}
