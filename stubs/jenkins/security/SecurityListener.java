// Stand-in for Jenkins core, which is not served here.
package jenkins.security;

import jenkins.model.Jenkins;

/** Told of logins by the host's security realm. */
public abstract class SecurityListener {

    protected void loggedIn(String username) {
    }

    protected void failedToAuthenticate(String username) {
    }

    public static void fireLoggedIn(String username) {
        Jenkins.get().getExtensionList(SecurityListener.class).forEach(l -> l.loggedIn(username));
    }

    public static void fireFailedToAuthenticate(String username) {
        Jenkins.get().getExtensionList(SecurityListener.class).forEach(l -> l.failedToAuthenticate(username));
    }

}
