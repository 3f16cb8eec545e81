// Stand-in for Jenkins core, which is not served here.
package hudson.security;

/** A permission that Jenkins checks; the stand-in tells them apart by identity only. */
public final class Permission {
}
