// Stand-in for Jenkins core, which is not served here.
package hudson.model;

import hudson.model.listeners.RunListener;

import java.util.List;

public class Run<JobT extends Job<?, ?>, RunT> {

    public final int number;

    private final JobT parent;
    private final List<Cause> causes;
    private Result result;

    /** Host side: the job's next run, with the causes that started it. */
    public Run(JobT parent, Cause... causes) {
        this.parent = parent;
        this.number = ++parent.lastNumber;
        this.causes = List.of(causes);
    }

    public JobT getParent() {
        return parent;
    }

    public Result getResult() {
        return result;
    }

    /** The first cause of the given type, or null. */
    public <T extends Cause> T getCause(Class<T> type) {
        return causes.stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
    }

    /** Host side: starting the run fires the run listeners. */
    public Run<JobT, RunT> start() {
        // Passes a null TaskListener, where Jenkins passes the run's console listener.
        RunListener.fireStarted(this, null);
        return this;
    }

    /** Host side: finalizing the run with its result fires the run listeners. */
    public void finish(Result result) {
        this.result = result;
        RunListener.fireFinalized(this);
    }

}
