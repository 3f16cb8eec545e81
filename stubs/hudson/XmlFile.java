// Stand-in for Jenkins core, which is not served here.
package hudson;

/** The file that a saved object is written to; the stand-in writes none. */
public class XmlFile {
}
