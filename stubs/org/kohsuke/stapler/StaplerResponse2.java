// Stand-in for Jenkins' web framework, which is not served here.
package org.kohsuke.stapler;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Host side: a response that keeps its content type and body. */
public class StaplerResponse2 {

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private String contentType;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public OutputStream getOutputStream() {
        return body;
    }

    @Override
    public String toString() {
        // Decodes the body as UTF-8 whatever content type was set.
        return body.toString(StandardCharsets.UTF_8);
    }

}
