// Stand-in for Jenkins core, which is not served here.
package hudson.model.listeners;

import hudson.model.Item;

import jenkins.model.Jenkins;

public abstract class ItemListener {

    public void onCreated(Item item) {
    }

    public void onDeleted(Item item) {
    }

    public static void fireOnCreated(Item item) {
        // A throwing listener stops the rest here, while Jenkins logs the failure and goes on.
        Jenkins.get().getExtensionList(ItemListener.class).forEach(l -> l.onCreated(item));
    }

    public static void fireOnDeleted(Item item) {
        Jenkins.get().getExtensionList(ItemListener.class).forEach(l -> l.onDeleted(item));
    }

}
