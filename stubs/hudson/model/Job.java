// Stand-in for Jenkins core, which is not served here.
package hudson.model;

import hudson.XmlFile;
import hudson.model.listeners.SaveableListener;

import jenkins.model.Jenkins;

public abstract class Job<JobT, RunT> implements Item {

    private final String name;

    /** The number of the job's last run. */
    int lastNumber;

    protected Job(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFullDisplayName() {
        return name;
    }

    /** Saving a job fires the saveable listeners. */
    @Override
    public void save() {
        SaveableListener.fireOnChange(this, new XmlFile());
    }

    /** Host side: removes the job from Jenkins, which fires the item listeners. */
    public void delete() {
        // Unlike Jenkins, no DELETE permission is checked and no files are removed.
        Jenkins.get().onDeleted(this);
    }

}
