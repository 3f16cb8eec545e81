// Stand-in for Jenkins core, which is not served here.
package hudson.model;

/** An object served at its URL name below the Jenkins root. */
public interface RootAction {

    String getIconFileName();

    String getDisplayName();

    String getUrlName();

}
