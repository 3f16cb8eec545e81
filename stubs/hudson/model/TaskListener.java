// Stand-in for Jenkins core, which is not served here.
package hudson.model;

/** Where a run writes its console output; the stand-in keeps none. */
public interface TaskListener {
}
