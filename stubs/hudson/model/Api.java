// Stand-in for Jenkins core, which is not served here.
package hudson.model;

/** The remote API of an object; the stand-in serves none. */
public class Api {

    public Api(Object bean) {
    }

}
