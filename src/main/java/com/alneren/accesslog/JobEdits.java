/*
 * Records job creations, deletions and saves in the job-edits CSV log, one row per event with the
 * acting user's name, the job's name and CREATE, DELETE or UPDATE. Both nested listeners pass
 * their events to one helper, which ignores anything that is not a Job, and read hands the stored
 * rows back to a consumer.
 */
package com.alneren.accesslog;

import hudson.Extension;
import hudson.XmlFile;
import hudson.model.Item;
import hudson.model.Job;
import hudson.model.Saveable;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.SaveableListener;

import java.util.List;
import java.util.function.Consumer;

import jenkins.model.Jenkins;

import org.springframework.security.core.Authentication;

public class JobEdits {

    private static final LogWriter LOGGER = LogWriter.create("job-edits", "USER", "JOB", "EVENT");

    static void read(Consumer<List<Object>> consumer) {
        LOGGER.readLog(consumer);
    }

    @Extension
    public static class Items extends ItemListener {

        @Override
        public void onCreated(Item item) {
            logAction("CREATE", item);
        }

        @Override
        public void onDeleted(Item item) {
            logAction("DELETE", item);
        }

    }

    @Extension
    public static class Saves extends SaveableListener {
        @Override
        public void onChange(Saveable item, XmlFile file) {
            logAction("UPDATE", item);
        }
    }

    /**
     * Saveable listeners fire for every saved object, so anything that is not a job is dropped
     * here; the user is whoever is authenticated on the current thread when the event fires.
     */
    private static void logAction(String event, Saveable item) {
        if (item instanceof Job) {
            Authentication auth = Jenkins.getAuthentication2();
            Job<?, ?> job = (Job<?, ?>) item;
            LOGGER.log(auth.getName(), job.getName(), event);
        }
    }

}
