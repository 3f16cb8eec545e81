/*
 * Records login outcomes in the user-logins log as rows of a user name and a success flag.
 * Interactive logins and failed authentications come from the security listener callbacks. A
 * servlet filter installed at startup also records, as successful logins, API clients that fetch a
 * crumb without a session.
 */
package com.alneren.accesslog;

import hudson.Extension;
import hudson.init.Initializer;
import hudson.util.PluginServletFilter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;

import jenkins.model.Jenkins;
import jenkins.security.SecurityListener;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;

@Extension
public class UserLogins extends SecurityListener {

    private static final LogWriter LOGGER = LogWriter.create("user-logins", "USER", "SUCCESS");

    @Override
    protected void loggedIn(String username) {
        // The flag is written unquoted, so the SUCCESS column reads true or false.
        LOGGER.log(username, true);
    }

    @Override
    protected void failedToAuthenticate(String username) {
        LOGGER.log(username, false);
    }

    @Initializer
    public static void init() throws ServletException {
        PluginServletFilter.addFilter(new Filter() {
            @Override
            public void init(FilterConfig filterConfig) throws ServletException {
            }
            @Override
            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                if (request instanceof HttpServletRequest) {
                    HttpServletRequest httpRequest = (HttpServletRequest) request;
                    // Sessionless crumb requests come from API clients authenticating per request
                    if (httpRequest.getPathInfo() != null && httpRequest.getPathInfo().contains("/crumbIssuer/api/")) {
                        // getSession(false) only checks for an existing session and never creates
                        // one, so this check leaves the request's session state unchanged.
                        boolean hasSession = httpRequest.getSession(false) != null;
                        // OPTIONS requests are not recorded; the comparison is case-sensitive.
                        boolean optionsMethod = httpRequest.getMethod().equals("OPTIONS");
                        if (!hasSession && !optionsMethod) {
                            Authentication auth = Jenkins.getAuthentication2();
                            // Only authenticated callers who hold at least READ are recorded as a
                            // successful login; anonymous callers may hold READ too.
                            if (!(auth instanceof AnonymousAuthenticationToken) && Jenkins.get().hasPermission2(auth, Jenkins.READ)) {
                                LOGGER.log(auth.getName(), true);
                            }
                        }
                    }
                }
                // The request always continues down the chain, so the filter only observes and
                // never blocks.
                chain.doFilter(request, response);
            }
            @Override
            public void destroy() {
            }
        });
    }

}
