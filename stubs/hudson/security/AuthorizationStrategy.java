// Stand-in for Jenkins core, which is not served here.
package hudson.security;

/** Decides who may do what in Jenkins. */
public abstract class AuthorizationStrategy {
}
