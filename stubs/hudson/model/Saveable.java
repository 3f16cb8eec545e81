// Stand-in for Jenkins core, which is not served here.
package hudson.model;

import java.io.IOException;

public interface Saveable {

    void save() throws IOException;

}
