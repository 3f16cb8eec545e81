// Stand-in for Jenkins core, which is not served here.
package hudson.model.listeners;

import hudson.model.Run;
import hudson.model.TaskListener;

import jenkins.model.Jenkins;

@SuppressWarnings({"rawtypes", "unchecked"})
public abstract class RunListener<R extends Run<?, ?>> {

    public void onStarted(R r, TaskListener listener) {
    }

    public void onFinalized(R r) {
    }

    public static void fireStarted(Run r, TaskListener listener) {
        // Every listener is called regardless of its run type, and exceptions are not caught,
        // unlike Jenkins.
        Jenkins.get().getExtensionList(RunListener.class).forEach(l -> l.onStarted(r, listener));
    }

    public static void fireFinalized(Run r) {
        Jenkins.get().getExtensionList(RunListener.class).forEach(l -> l.onFinalized(r));
    }

}
