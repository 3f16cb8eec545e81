/*
 * Checks each logging job of the plug-in against Jenkins. All tests, LogWriterTest's as well,
 * share one Jenkins, one root folder and one STRATEGY, so the log files grow across tests that run
 * in no fixed order. Each test therefore compares only the last rows it wrote, or a change in row
 * count. The thread's authentication and Jenkins' anonymous read flag also carry over from test to
 * test, so a test that depends on them sets them first.
 */
package com.alneren.accesslog;

import static org.junit.Assert.assertEquals;

import com.alneren.CsvUtils;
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

import jakarta.servlet.FilterChain;

import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jenkins.model.Jenkins;
import jenkins.security.SecurityListener;

import net.sf.json.JSONArray;

import org.junit.BeforeClass;
import org.junit.Test;
import org.kohsuke.stapler.Stapler;
import org.kohsuke.stapler.StaplerResponse2;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

/** One test a job, through the stand-in host, with the rules each job rests on. */
public class JobsTest {

    /**
     * Installed once as Jenkins' strategy. The role test changes it in place, so those changes
     * stay for the rest of the run.
     */
    private static final RoleBasedAuthorizationStrategy STRATEGY = new RoleBasedAuthorizationStrategy();

    /** Jenkins on a new folder with the plug-in loaded, once for the whole test run. */
    @BeforeClass
    public static synchronized void startJenkins() throws Exception {
        // The null check and synchronized let LogWriterTest call this as well, with whichever
        // class runs first building the one Jenkins.
        if (Jenkins.get() == null) {
            new Jenkins(Files.createTempDirectory("jenkins").toFile()).setAuthorizationStrategy(STRATEGY);
            Jenkins.get().load(JobEdits.class, JobRuns.class, UserLogins.class, RoleAssignment.class, Statistics.class,
                    RootAuthAction.class);
        }
    }

    private static List<List<Object>> read(String log) throws Exception {
        List<List<Object>> rows = new ArrayList<>();
        // A log that has never been written has no file, as LogWriterTest shows, so reading it
        // throws FileNotFoundException.
        try (InputStream in = new FileInputStream(Jenkins.get().getRootDir() + "/logs/" + log + ".csv")) {
            CsvUtils.readFromCsv(in, rows::add);
        }
        return rows;
    }

    /** The last rows of the log, without their timestamps. */
    private static List<List<Object>> last(String log, int count) throws Exception {
        List<List<Object>> rows = read(log);
        List<List<Object>> last = new ArrayList<>();
        // Drops column 0, the timestamp. With 5 rows and a count of 3 it keeps rows 2, 3 and 4
        // (counting from 0), each from its second field on. A count above the row total throws.
        rows.subList(rows.size() - count, rows.size()).forEach(row -> last.add(row.subList(1, row.size())));
        return last;
    }

    private static void actAs(String user) {
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, null, List.of()));
    }

    @Test
    public void jobEditsAreLoggedAndOtherSavesAreNot() throws Exception {
        actAs("alice");
        AbstractProject<?, ?> job = Jenkins.get().createProject("edited");
        job.save();
        job.delete();
        // Jenkins is not a job, so this save must add no job-edits row; otherwise the last three
        // rows would shift.
        Jenkins.get().save();
        assertEquals(List.of(List.of("alice", "edited", "CREATE"), List.of("alice", "edited", "UPDATE"),
                List.of("alice", "edited", "DELETE")), last("job-edits", 3));
    }

    @Test
    public void runsAreLoggedWithTheStartingUser() throws Exception {
        // The thread's user is whatever earlier tests left, so the logged user must come from the
        // run's cause instead.
        AbstractProject<?, ?> job = Jenkins.get().createProject("ran");
        // Run numbers come from the job's own counter, so this run is 1 and the next is 2. They
        // read back as the text "1" and "2".
        new Run<>(job, new Cause.UserIdCause("bob")).start().finish(Result.SUCCESS);
        // This run has no cause, so both of its rows carry a null user, and the START row has no
        // result yet.
        new Run<>(job).start().finish(Result.FAILURE);
        // Arrays.asList is needed where a row holds null, which List.of rejects.
        assertEquals(List.of(Arrays.asList("bob", "ran", "1", "START", null), List.of("bob", "ran", "1", "STOP", "SUCCESS"),
                Arrays.asList(null, "ran", "2", "START", null), Arrays.asList(null, "ran", "2", "STOP", "FAILURE")),
                last("job-runs", 4));
    }

    @Test
    public void loginsAreLogged() throws Exception {
        SecurityListener.fireLoggedIn("alice");
        SecurityListener.fireFailedToAuthenticate("mallory");
        assertEquals(List.of(List.of("alice", "true"), List.of("mallory", "false")), last("user-logins", 2));
    }

    @Test
    public void onlySessionlessCrumbRequestsByReadersAreApiLogins() throws Exception {
        // Counts how often the chain is reached: all five requests must pass through, whether
        // logged or not.
        int[] passed = {0};
        FilterChain chain = (req, rsp) -> passed[0]++;
        PluginServletFilter filter = new PluginServletFilter();
        // The row count before the requests, used to prove that exactly one row is added.
        int rows = read("user-logins").size();
        actAs("carol");
        // Only this request is expected to log: a GET to the crumb issuer, built with false, from
        // an authenticated user.
        filter.doFilter(Stapler.newRequest("GET", "/crumbIssuer/api/json", false), null, chain);
        // The same request built with true, which by the test's name has a session, must not log.
        filter.doFilter(Stapler.newRequest("GET", "/crumbIssuer/api/json", true), null, chain);
        filter.doFilter(Stapler.newRequest("OPTIONS", "/crumbIssuer/api/json", false), null, chain);
        filter.doFilter(Stapler.newRequest("GET", "/job/x/api/json", false), null, chain);
        // With no authentication, Jenkins.getAuthentication2 gives ANONYMOUS2. With anonymous read
        // on, that caller passes the read check, yet its request must still not log as a login.
        SecurityContextHolder.clearContext();
        Jenkins.get().setAnonymousRead(true);
        filter.doFilter(Stapler.newRequest("GET", "/crumbIssuer/api/json", false), null, chain);
        // Reset so that later tests see anonymous read off.
        Jenkins.get().setAnonymousRead(false);
        assertEquals(List.of(List.of("carol", "true")), last("user-logins", 1));
        assertEquals(rows + 1, read("user-logins").size());
        assertEquals(5, passed[0]);
    }

    @Test
    public void roleChangesAreLoggedPerScopeOnlyUnderTheirPages() throws Exception {
        // Role defines no equals, so these same objects are reused to assign and unassign.
        Role admin = new Role("admin");
        Role agents = new Role("agents");
        PermissionEntry dave = new PermissionEntry("dave");
        STRATEGY.assignRole(RoleType.Global, admin, dave);
        // This request's only ancestor is Jenkins, so its save is not under a role page. dave's
        // global role, assigned before it and removed after it, is expected never to appear in the
        // log.
        Stapler.setCurrentRequest2(Stapler.newRequest("POST", "/", false, Jenkins.get()));
        Jenkins.get().save();
        STRATEGY.unAssignRole(RoleType.Global, admin, dave);
        // Under the role strategy page, the save logs all three new assignments, with Project and
        // Slave written as Item and Node.
        Stapler.setCurrentRequest2(Stapler.newRequest("POST", "/role-strategy/", false, Jenkins.get(), new RoleStrategyConfig()));
        STRATEGY.assignRole(RoleType.Global, admin, new PermissionEntry("erin"));
        STRATEGY.assignRole(RoleType.Project, new Role("dev"), new PermissionEntry("erin"));
        STRATEGY.assignRole(RoleType.Slave, agents, dave);
        Jenkins.get().save();
        STRATEGY.unAssignRole(RoleType.Slave, agents, dave);
        // Under the auth page, the earlier unassignment is logged on this save.
        Stapler.setCurrentRequest2(Stapler.newRequest("POST", "/auth/", false, Jenkins.get(),
                Jenkins.get().getExtensionList(RootAuthAction.class).get(0)));
        Jenkins.get().save();
        // Cleared so that saves in later tests are not under a page.
        Stapler.setCurrentRequest2(null);
        // The header is among the last five rows because no other test writes role-assignments, so
        // the file holds only it and these four rows.
        assertEquals(List.of(List.of("USER", "EVENT", "SCOPE", "ROLE"), List.of("erin", "ASSIGNED", "Global", "admin"),
                List.of("erin", "ASSIGNED", "Item", "dev"), List.of("dave", "ASSIGNED", "Node", "agents"),
                List.of("dave", "UNASSIGNED", "Node", "agents")), last("role-assignments", 5));
    }

    @Test
    public void mostUsedJobsAreTheAskingUsersExistingOnes() throws Exception {
        // frank creates once, creates and runs often, and creates then deletes gone.
        actAs("frank");
        Jenkins.get().createProject("once");
        new Run<>(Jenkins.get().createProject("often"), new Cause.UserIdCause("frank")).start().finish(Result.SUCCESS);
        Jenkins.get().createProject("gone").delete();
        // grace saves others three times. Since the job is another user's, it must stay out of
        // frank's list.
        actAs("grace");
        AbstractProject<?, ?> others = Jenkins.get().createProject("others");
        for (int i = 0; i < 3; i++) {
            others.save();
        }
        actAs("frank");
        StaplerResponse2 rsp = new StaplerResponse2();
        Stapler.serve(Stapler.newRequest("GET", "/accesslog/mostUsedJobs", false, Jenkins.get()), rsp);
        assertEquals("application/json", rsp.getContentType());
        // often, with a create and a run, comes before once, which has only a create; gone is left
        // out because it was deleted. Comparing parsed arrays ignores formatting.
        assertEquals(JSONArray.fromObject("[{name:'often',displayName:'often'},{name:'once',displayName:'once'}]"),
                JSONArray.fromObject(rsp.toString()));
    }

}
