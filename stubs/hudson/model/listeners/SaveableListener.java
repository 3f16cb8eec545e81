// Stand-in for Jenkins core, which is not served here.
package hudson.model.listeners;

import hudson.XmlFile;
import hudson.model.Saveable;

import jenkins.model.Jenkins;

public abstract class SaveableListener {

    public void onChange(Saveable o, XmlFile file) {
    }

    public static void fireOnChange(Saveable o, XmlFile file) {
        // Jenkins catches each listener's failure; here it reaches the caller.
        Jenkins.get().getExtensionList(SaveableListener.class).forEach(l -> l.onChange(o, file));
    }

}
