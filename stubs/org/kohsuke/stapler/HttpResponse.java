// Stand-in for Jenkins' web framework, which is not served here.
package org.kohsuke.stapler;

import jakarta.servlet.ServletException;

import java.io.IOException;

/** What a web method answers, written out to the response. */
public interface HttpResponse {

    void generateResponse(StaplerRequest2 req, StaplerResponse2 rsp, Object node) throws IOException, ServletException;

}
