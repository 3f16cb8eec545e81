// Stand-in for Jenkins core, which is not served here.
package hudson.model;

public abstract class Cause {

    /** A run started by a user. */
    public static class UserIdCause extends Cause {

        private final String userId;

        public UserIdCause(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }

    }

}
