/*
 * Drives one scripted session through Jenkins and prints what the plug-in recorded. It builds
 * Jenkins on a temp folder with a role-based strategy, loads the plug-in classes, then fires host
 * events: logins, job creates, saves, deletes and runs, an API crumb request, and role changes
 * saved under two pages. It switches the thread's user with login and actAs along the way. Each
 * event is credited to whichever user was set last, so the order of these calls decides the logged
 * users. At the end alice asks for her most used jobs, and the four CSV logs are printed from the
 * root folder.
 */
package com.alneren.example;

import com.alneren.accesslog.JobEdits;
import com.alneren.accesslog.JobRuns;
import com.alneren.accesslog.RoleAssignment;
import com.alneren.accesslog.Statistics;
import com.alneren.accesslog.UserLogins;
import com.alneren.auth.RootAuthAction;
import com.michelin.cio.hudson.plugins.rolestrategy.PermissionEntry;
import com.michelin.cio.hudson.plugins.rolestrategy.Role;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleBasedAuthorizationStrategy;
import com.michelin.cio.hudson.plugins.rolestrategy.RoleStrategyConfig;
import com.synopsys.arc.jenkins.plugins.rolestrategy.RoleType;

import hudson.model.AbstractProject;
import hudson.model.Cause;
import hudson.model.Result;
import hudson.model.Run;
import hudson.util.PluginServletFilter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.security.SecurityListener;

import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerResponse2;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Does Jenkins' part through the stand-in host in stubs/: loads the plug-in on a new folder, lets
 * a few users use Jenkins, then prints the four logs and alice's most used jobs.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // The root folder; the plug-in's logs are read back from its logs subfolder at the end.
        Path root = Files.createTempDirectory("jenkins");
        // The constructor makes this the instance that Jenkins.get() returns to the plug-in.
        Jenkins jenkins = new Jenkins(root.toFile());
        RoleBasedAuthorizationStrategy strategy = new RoleBasedAuthorizationStrategy();
        Role admin = new Role("admin");
        Role developer = new Role("developer");
        Role agents = new Role("agents");
        PermissionEntry alice = new PermissionEntry("alice");
        PermissionEntry bob = new PermissionEntry("bob");
        strategy.assignRole(RoleType.Global, admin, alice);
        jenkins.setAuthorizationStrategy(strategy);
        // load creates the @Extension classes and runs their static @Initializer methods. Events
        // reach only extensions already in Jenkins' list, so every event must come after this
        // call.
        jenkins.load(JobEdits.class, JobRuns.class, UserLogins.class, RoleAssignment.class, Statistics.class, RootAuthAction.class);

        login("alice");
        AbstractProject<?, ?> build = jenkins.createProject("build");
        build.save();
        // These are runs 1 and 2 of build, numbered from the job's own counter, and both credit
        // alice through their cause.
        new Run<>(build, new Cause.UserIdCause("alice")).start().finish(Result.SUCCESS);
        new Run<>(build, new Cause.UserIdCause("alice")).start().finish(Result.FAILURE);
        jenkins.createProject("test");
        // old is created and then deleted, so by the rule JobsTest checks for deleted jobs it must
        // not appear in alice's most used jobs.
        jenkins.createProject("old").delete();
        SecurityListener.fireFailedToAuthenticate("mallory");
        login("bob");
        AbstractProject<?, ?> deploy = jenkins.createProject("deploy");
        deploy.save();
        // This run has no cause, so by JobsTest's rule it is logged without a user even though bob
        // is acting.
        new Run<>(deploy).start().finish(Result.SUCCESS);

        // An API client asks for a crumb, authenticating with this one request.
        actAs("carol");
        // carol has no login event here. The chain at the end does nothing, since only the
        // plug-in's filters matter.
        new PluginServletFilter().doFilter(Stapler.newRequest("GET", "/crumbIssuer/api/json", false), null, (req, rsp) -> { });

        // bob, as an administrator, changes role assignments, once on each page.
        actAs("bob");
        // The request's ancestors mark the role strategy page. The save below happens under it,
        // which is the case in which role changes get logged.
        Stapler.setCurrentRequest2(Stapler.newRequest("POST", "/role-strategy/assignRoles", false, jenkins, new RoleStrategyConfig()));
        strategy.assignRole(RoleType.Project, developer, bob);
        strategy.assignRole(RoleType.Global, admin, bob);
        jenkins.save();
        RootAuthAction authAction = jenkins.getExtensionList(RootAuthAction.class).get(0);
        // This is the same instance that load created, since the action is an @Extension.
        Stapler.setCurrentRequest2(Stapler.newRequest("POST", "/auth/", false, jenkins, authAction));
        strategy.unAssignRole(RoleType.Global, admin, alice);
        strategy.assignRole(RoleType.Slave, agents, alice);
        jenkins.save();
        // Cleared so that later saves count as outside any role page.
        Stapler.setCurrentRequest2(null);

        actAs("alice");
        StaplerResponse2 rsp = new StaplerResponse2();
        Stapler.serve(Stapler.newRequest("GET", "/accesslog/mostUsedJobs", false, jenkins), rsp);

        for (String log : List.of("job-edits", "job-runs", "user-logins", "role-assignments")) {
            System.out.println("== logs/" + log + ".csv");
            // LogWriter starts each file with a BOM, which is removed here only for printing.
            System.out.print(Files.readString(root.resolve("logs/" + log + ".csv")).replace("\uFEFF", ""));
        }
        System.out.println("== accesslog/mostUsedJobs (" + rsp.getContentType() + ")");
        // The response's text is its body, the JSON list.
        System.out.println(rsp);
    }

    private static void login(String user) {
        SecurityListener.fireLoggedIn(user);
        actAs(user);
    }

    /** The thread goes on as the user. */
    private static void actAs(String user) {
        // The three-argument token is marked authenticated, which Jenkins.hasPermission2 requires.
        // It carries no password and no authorities.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }

}
