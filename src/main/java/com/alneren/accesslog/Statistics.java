/*
 * Serves, at accesslog/mostUsedJobs, a JSON array of the jobs the requesting user touched most.
 * Rows from the job-edits and job-runs logs are fed into one Collector, which counts rows per job
 * name for the current user. The response then lists up to ten of those names that still resolve
 * to projects, most counted first, each with its name and full display name.
 */
package com.alneren.accesslog;

import hudson.Extension;
import hudson.model.AbstractProject;
import hudson.model.Api;
import hudson.model.RootAction;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.commons.io.IOUtils;
import org.kohsuke.stapler.HttpResponse;
import org.kohsuke.stapler.StaplerRequest2;
import org.kohsuke.stapler.StaplerResponse2;

@Extension
public class Statistics implements RootAction {

    public Api getApi() {
        return new Api(this);
    }

    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the side panel while its URL is still served.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Alneren Access Log";
    }

    @Override
    public String getUrlName() {
        return "accesslog";
    }

    public HttpResponse doMostUsedJobs() {
        Collector jobCollector = new Collector();
        JobEdits.read(row -> jobCollector.addRow(row));
        // Clearing the header flag makes the collector skip the job-runs header row too; without
        // it that row would be counted as data.
        jobCollector.reset();
        JobRuns.read(row -> jobCollector.addRow(row));
        return new HttpResponse() {
            @Override
            public void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException {
                rsp.setContentType("application/json");
                try (OutputStream stream = rsp.getOutputStream()) {
                    JSONArray mostUsed = jobCollector.getTop(10);
                    IOUtils.write(mostUsed.toString(), stream, StandardCharsets.UTF_8);
                }
            }
        };
    }

    private static class Collector {

        /**
         * Captured when the collector is created, that is, for the user making the request.
         */
        private final String currentUserName;
        private final Map<String, Integer> jobs = new HashMap<>();

        private boolean gotHeader = false;

        public Collector() {
            this.currentUserName = Jenkins.getAuthentication2().getName();
        }

        public void reset() {
            this.gotHeader = false;
        }

        public void addRow(List<Object> row) {
            if (!gotHeader) {
                gotHeader = true;
            } else {
                // Index 0 holds the timestamp in both logs, so index 1 is USER and index 2 is JOB.
                // Each matching row adds one, so a build that starts and finishes counts twice.
                String userName = String.valueOf(row.get(1));
                if (userName.equals(currentUserName)) {
                    String jobName = String.valueOf(row.get(2));
                    Integer jobUsage = jobs.get(jobName);
                    jobs.put(jobName, jobUsage == null ? 1 : (jobUsage + 1));
                }
            }
        }

        public JSONArray getTop(int count) {
            JSONArray topJobs = new JSONArray();
            Jenkins jenkins = Jenkins.get();
            // Names that no longer resolve to a project are dropped before the limit, so deleted
            // jobs take no slot; ties come out in HashMap iteration order.
            jobs.entrySet().stream()
                    .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                    .map(Map.Entry::getKey)
                    .map(name -> jenkins.getItemByFullName(name, AbstractProject.class))
                    .filter(Objects::nonNull)
                    .limit(count)
                    .forEach(job -> {
                        JSONObject jobDetails = new JSONObject();
                        jobDetails.put("name", job.getName());
                        jobDetails.put("displayName", job.getFullDisplayName());
                        topJobs.add(jobDetails);
                    });
            return topJobs;
        }

    }

}
