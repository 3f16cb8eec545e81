/*
 * Logs each build start and finalization to the job-runs CSV log with the triggering user, job
 * name, build number, START or STOP and the build result.
 */
package com.alneren.accesslog;

import hudson.Extension;
import hudson.model.Cause;
import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.model.listeners.RunListener;

import java.util.List;
import java.util.function.Consumer;

@Extension
public class JobRuns extends RunListener<Run<?, ?>> {

    private static final LogWriter LOGGER = LogWriter.create("job-runs", "USER", "JOB", "NUMBER", "EVENT", "RESULT");

    static void read(Consumer<List<Object>> consumer) {
        LOGGER.readLog(consumer);
    }

    @Override
    public void onStarted(Run<?, ?> run, TaskListener listener) {
        logAction("START", run, null);
    }

    @Override
    public void onFinalized(Run<?, ?> run) {
        logAction("STOP", run, run.getResult());
    }

    private void logAction(String event, Run<?, ?> run, Result result) {
        if (LOGGER != null) {
            // Only builds with a user-id cause carry a user; a build without such a cause gets an
            // empty USER field.
            Cause.UserIdCause cause = run.getCause(Cause.UserIdCause.class);
            String user = cause != null ? cause.getUserId() : null;
            String job = run.getParent().getName();
            // At START the result is null, so RESULT stays empty; at STOP it holds the result's
            // text.
            LOGGER.log(user, job, run.number, event, result != null ? result.toString() : null);
        }
    }

}
