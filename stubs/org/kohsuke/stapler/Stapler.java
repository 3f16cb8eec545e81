// Stand-in for Jenkins' web framework, which is not served here.
package org.kohsuke.stapler;

import hudson.model.RootAction;

import jakarta.servlet.http.HttpSession;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import jenkins.model.Jenkins;

public class Stapler {

    private static final ThreadLocal<StaplerRequest2> CURRENT = new ThreadLocal<>();

    public static StaplerRequest2 getCurrentRequest2() {
        return CURRENT.get();
    }

    /** Host side: the request that the calling thread serves, or null when it serves none. */
    public static void setCurrentRequest2(StaplerRequest2 req) {
        CURRENT.set(req);
    }

    /**
     * Host side: a request with its method, path info, whether it has a session, and the objects on
     * its URL path, the nearest last. It answers only these.
     */
    public static StaplerRequest2 newRequest(String method, String pathInfo, boolean session, Object... ancestors) {
        // Every call on this session returns null, so attributes are never kept.
        HttpSession httpSession = session ? proxy(HttpSession.class, (p, m, args) -> null) : null;
        return proxy(StaplerRequest2.class, (p, m, args) -> {
            switch (m.getName()) {
                case "getMethod":
                    return method;
                case "getPathInfo":
                    return pathInfo;
                // getSession() gives null without a session, where the servlet one creates one;
                // getSession(boolean) ignores its argument.
                case "getSession":
                    return httpSession;
                case "findAncestorObject":
                    for (int i = ancestors.length - 1; i >= 0; i--) {
                        if (((Class<?>) args[0]).isInstance(ancestors[i])) {
                            return ancestors[i];
                        }
                    }
                    return null;
                default:
                    throw new UnsupportedOperationException(m.getName());
            }
        });
    }

    /**
     * Host side: serves the request as Stapler does, through the root action named by the first
     * part of its path info and that action's do method named by the second.
     */
    public static void serve(StaplerRequest2 req, StaplerResponse2 rsp) throws Exception {
        String[] parts = req.getPathInfo().split("/");
        String method = "do" + Character.toUpperCase(parts[2].charAt(0)) + parts[2].substring(1);
        // Only public no-argument do methods returning HttpResponse are reachable; real Stapler
        // binds parameters and walks nested objects.
        for (RootAction action : Jenkins.get().getExtensionList(RootAction.class)) {
            if (action.getUrlName().equals(parts[1])) {
                setCurrentRequest2(req);
                try {
                    ((HttpResponse) action.getClass().getMethod(method).invoke(action)).generateResponse(req, rsp, action);
                } finally {
                    setCurrentRequest2(null);
                }
                return;
            }
        }
        throw new FileNotFoundException(req.getPathInfo());
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(Stapler.class.getClassLoader(), new Class<?>[] {type}, handler));
    }

}
