// Stand-in for Jenkins core, which is not served here.
package hudson.util;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Passes every request through the filters that plug-ins added, then on down the chain. */
public class PluginServletFilter implements Filter {

    private static final List<Filter> FILTERS = new CopyOnWriteArrayList<>();

    public static void addFilter(Filter filter) throws ServletException {
        // Unlike Jenkins, the added filter's init is never called.
        FILTERS.add(filter);
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        new FilterChain() {
            private int next;

            @Override
            public void doFilter(ServletRequest req, ServletResponse rsp) throws IOException, ServletException {
                if (next < FILTERS.size()) {
                    FILTERS.get(next++).doFilter(req, rsp, this);
                } else {
                    chain.doFilter(req, rsp);
                }
            }
        }.doFilter(request, response);
    }

}
