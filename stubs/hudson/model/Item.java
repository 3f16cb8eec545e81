// Stand-in for Jenkins core, which is not served here.
package hudson.model;

public interface Item extends Saveable {

    String getName();

    String getFullDisplayName();

}
