// Stand-in for the role-strategy plug-in, which is not served here.
package com.synopsys.arc.jenkins.plugins.rolestrategy;

public enum RoleType {
    Global, Project, Slave
}
