// Stand-in for Jenkins core, which is not served here.
package jenkins.model;

import hudson.Extension;
import hudson.XmlFile;
import hudson.init.Initializer;
import hudson.model.AbstractProject;
import hudson.model.Item;
import hudson.model.Saveable;
import hudson.model.listeners.ItemListener;
import hudson.model.listeners.SaveableListener;
import hudson.security.AuthorizationStrategy;
import hudson.security.Permission;

import java.io.File;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

public class Jenkins implements Saveable {

    public static final Permission READ = new Permission();

    public static final Authentication ANONYMOUS2 = new AnonymousAuthenticationToken("anonymous", "anonymous",
            AuthorityUtils.createAuthorityList("anonymous"));

    private static Jenkins instance;

    private final File rootDir;
    private final List<Object> extensions = new CopyOnWriteArrayList<>();
    private final Map<String, Item> items = new ConcurrentHashMap<>();
    private AuthorizationStrategy authorizationStrategy;
    private boolean anonymousRead;

    /** Host side: Jenkins on its root folder, returned by get() from then on. */
    public Jenkins(File rootDir) {
        this.rootDir = rootDir;
        instance = this;
    }

    public static Jenkins get() {
        return instance;
    }

    public File getRootDir() {
        return rootDir;
    }

    /** The calling thread's authentication, anonymous when none is set. */
    public static Authentication getAuthentication2() {
        Authentication auth = SecurityContextHolder.getContext().getAuthentication();
        return auth != null ? auth : ANONYMOUS2;
    }

    /** Holds for any authenticated caller, and for anonymous ones when anonymous read access is on. */
    public boolean hasPermission2(Authentication auth, Permission permission) {
        // The permission argument and the authorization strategy are ignored here, unlike Jenkins,
        // which checks them through its ACL. Any authenticated caller that is not anonymous
        // passes.
        return auth.isAuthenticated() && (anonymousRead || !(auth instanceof AnonymousAuthenticationToken));
    }

    /** Host side: lets anonymous callers read. */
    public void setAnonymousRead(boolean anonymousRead) {
        this.anonymousRead = anonymousRead;
    }

    public AuthorizationStrategy getAuthorizationStrategy() {
        return authorizationStrategy;
    }

    public void setAuthorizationStrategy(AuthorizationStrategy authorizationStrategy) {
        this.authorizationStrategy = authorizationStrategy;
    }

    public <T extends Item> T getItemByFullName(String fullName, Class<T> type) {
        // Looks up the exact top-level name only, with no read check, while Jenkins resolves
        // slash-separated paths and hides items the caller cannot read.
        Item item = items.get(fullName);
        return type.isInstance(item) ? type.cast(item) : null;
    }

    public <T> List<T> getExtensionList(Class<T> type) {
        // Returns a fresh list in load order, unlike Jenkins' ExtensionList, which is sorted by
        // ordinal.
        return extensions.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Host side: loads the plug-in's classes, and the classes nested in them, as Jenkins does:
     * creates the @Extension ones and calls the static @Initializer methods.
     */
    public void load(Class<?>... classes) throws ReflectiveOperationException {
        for (Class<?> type : classes) {
            if (type.isAnnotationPresent(Extension.class)) {
                extensions.add(type.getConstructor().newInstance());
            }
            for (Method method : type.getMethods()) {
                if (method.isAnnotationPresent(Initializer.class)) {
                    method.invoke(null);
                }
            }
            load(type.getDeclaredClasses());
        }
    }

    /** Host side: creating a job fires the item listeners. */
    public AbstractProject<?, ?> createProject(String name) {
        AbstractProject<?, ?> job = new AbstractProject<>(name);
        items.put(name, job);
        ItemListener.fireOnCreated(job);
        return job;
    }

    /** Called when an item is deleted: removes it and fires the item listeners. */
    public void onDeleted(Item item) {
        items.remove(item.getName());
        ItemListener.fireOnDeleted(item);
    }

    /** Saving Jenkins fires the saveable listeners. */
    @Override
    public void save() {
        // No config.xml is written, unlike Jenkins' save.
        SaveableListener.fireOnChange(this, new XmlFile());
    }

}
