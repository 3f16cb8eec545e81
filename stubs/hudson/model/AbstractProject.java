// Stand-in for Jenkins core, which is not served here.
package hudson.model;

/** The job that the host creates. */
public class AbstractProject<P, R> extends Job<P, R> {

    /**
     * This stub is concrete and takes only a name, while Jenkins' AbstractProject is abstract and
     * also takes a parent.
     */
    public AbstractProject(String name) {
        super(name);
    }

}
