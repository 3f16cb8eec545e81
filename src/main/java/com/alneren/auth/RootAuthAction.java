/*
 * Serves an otherwise empty root action at the auth URL. JobsTest expects role changes that are
 * saved under a request with this action as an ancestor to be logged.
 */
package com.alneren.auth;

import hudson.Extension;
import hudson.model.RootAction;

/**
 * The Jenkins root action under which authorization changes are made.
 */
@Extension
public class RootAuthAction implements RootAction {

    @Override
    public String getIconFileName() {
        // A null icon keeps the action out of the side panel, while its URL stays reachable.
        return null;
    }

    @Override
    public String getDisplayName() {
        return "Alneren Authorization";
    }

    @Override
    public String getUrlName() {
        return "auth";
    }

}
