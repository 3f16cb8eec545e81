// Stand-in for Jenkins' web framework, which is not served here.
package org.kohsuke.stapler;

import jakarta.servlet.http.HttpServletRequest;

public interface StaplerRequest2 extends HttpServletRequest {

    /** The nearest object of the given type on the URL path that led to this request, or null. */
    <T> T findAncestorObject(Class<T> type);

}
