package de.priritor.reconfigure.privilege;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;

import de.priritor.reconfigure.InsufficientUserPrivilegeException;
import de.priritor.reconfigure.PrivilegeChecker;
import de.priritor.reconfigure.WebSudoRequiredException;

import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Central privilege gate for the REST resources. checkPrivileges resolves the remote user and
 * tests a Privilege, and requireWebSudo enforces an elevated session. It is exported as an OSGi
 * service, so other plugins get the same checks.
 */
@ExportAsService
@Named("privilegeChecker")
public class PrivilegeCheckerImpl implements PrivilegeChecker {
    private static final Logger logger = LoggerFactory.getLogger(PrivilegeCheckerImpl.class);

    private final UserManager userManager;
    private final WebSudoManager webSudoManager;
    private final ApplicationPermissionChecker applicationPermissionChecker;

    @Inject
    public PrivilegeCheckerImpl(@ComponentImport UserManager userManager,
                                @ComponentImport WebSudoManager webSudoManager,
                                ApplicationPermissionChecker applicationPermissionChecker) {
        this.userManager = userManager;
        this.webSudoManager = webSudoManager;
        this.applicationPermissionChecker = applicationPermissionChecker;
    }

    /**
     * Check if the currently authenticated user has the given permission privilege and throws an
     * {@link InsufficientUserPrivilegeException} if not.
     *
     * @param request   The current request
     * @param privilege Predicate to check the permissions with. See {@link PrivilegeFactory} for example.
     * @return Returns the currently logged-in {@link UserProfile} in case of success.
     * @throws InsufficientUserPrivilegeException thrown if the user has insufficient permissions or if there is no user logged in
     */
    @Override
    public UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> privilege) throws InsufficientUserPrivilegeException {
        logger.debug("Checking request for privilege {}", privilege);
        UserProfile userProfile = this.userManager.getRemoteUser(request);
        // An unauthenticated request fails here, before the predicate runs. So even isAnonymous()
        // never grants access through this method, and a null profile reaches PrivilegeImpl.test
        // only when test is called directly.
        if (userProfile == null) {
            throw InsufficientUserPrivilegeException.noUserid();
        }
        if (!privilege.test(userProfile)) {
            logger.debug("User {} has insufficient privilege for this request, required privilege is {}", userProfile.getUsername(), privilege);
            throw InsufficientUserPrivilegeException.insufficientPrivilege(userProfile.getUsername());
        }
        return userProfile;
    }

    /**
     * If websudo is required, but the request is not within the websudo session, then the user will be redirected to the
     * admin re-validate credentials page.
     * <p>
     * In case response is null, there is no redirect.
     *
     * @param webSudoRequired - true, if web sudo is required
     * @param request The Http request
     * @param response The Http response - may be null
     * @throws WebSudoRequiredException thrown if websudo is required but the session is not elevated
     */
    @Override
    public void requireWebSudo(boolean webSudoRequired, HttpServletRequest request, HttpServletResponse response) throws WebSudoRequiredException {
        // Callers must stop processing whenever this throws. With a response, the redirect to the
        // re-authentication page is written first and the exception still follows. With a null
        // response, only the exception is raised.
        if (webSudoRequired && !this.webSudoManager.canExecuteRequest(request)) {
            if (response != null) {
                logger.debug("Websudo required and session was not found. Sending redirect to Websudo permission screen");
                this.webSudoManager.enforceWebSudoProtection(request, response);
            } else {
                logger.debug("Websudo required and session was not found. Sending error as REST response");
            }
            throw new WebSudoRequiredException();
        } else {
            if (logger.isDebugEnabled()) {
                if (webSudoRequired) {
                    logger.debug("Websudo required and session is already elevated.");
                } else {
                    logger.debug("Websudo not required for this resource");
                }
            }
        }
    }

    /**
     * Check if the currently authenticated user has admin privileges and throws an {@link InsufficientUserPrivilegeException}
     * if not.
     *
     * @param request The current request
     * @throws InsufficientUserPrivilegeException thrown if the user has insufficient permissions or if there is no user logged in
     */
    @Override
    public void checkAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        // All three convenience checks go through checkPrivileges, so an unauthenticated request
        // fails for each of them.
        checkPrivileges(request, getPrivilegeFactory().isAdmin());
    }

    /**
     * Check if the currently authenticated user has sys admin privileges and throws an {@link InsufficientUserPrivilegeException}
     * if not.
     *
     * @param request The current request
     * @throws InsufficientUserPrivilegeException thrown if the user has insufficient permissions or if there is no user logged in
     */
    @Override
    public void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isSysadmin());
    }

    /**
     * Check if the currently authenticated user has user privileges and throws an {@link InsufficientUserPrivilegeException}
     * if not.
     *
     * @param request The current request
     * @throws InsufficientUserPrivilegeException thrown if the user has insufficient permissions or if there is no user logged in
     */
    @Override
    public void checkUser(HttpServletRequest request) throws InsufficientUserPrivilegeException {
        checkPrivileges(request, getPrivilegeFactory().isUser());
    }

    @Override
    public PrivilegeFactory getPrivilegeFactory() {
        // Each call builds a new factory. Equality on PrivilegeImpl ignores the services, so
        // privileges from different factories still compare equal.
        return new PrivilegeFactoryImpl(this.userManager, this.applicationPermissionChecker);
    }

    /**
     * A simple Privilege Factory that creates {@link Privilege} objects to check permissions.
     */
    public static class PrivilegeFactoryImpl implements PrivilegeFactory {

        // privilege instances shared by this factory
        private final Privilege isSysadmin;
        private final Privilege isAdmin;
        private final Privilege isUser;
        private final Privilege isAnonymous;
        private final UserManager userManager;
        private final ApplicationPermissionChecker applicationPermissionChecker;

        /**
         * Fixed-role privileges are built once per factory. Group and user-key privileges depend
         * on their arguments and are built on each call.
         */
        PrivilegeFactoryImpl(UserManager userManager, ApplicationPermissionChecker applicationPermissionChecker) {
            this.isSysadmin = new PrivilegeImpl(Role.SYSADMIN, userManager, applicationPermissionChecker);
            this.isAdmin = new PrivilegeImpl(Role.ADMIN, userManager, applicationPermissionChecker);
            this.isUser = new PrivilegeImpl(Role.USER, userManager, applicationPermissionChecker);
            this.isAnonymous = new PrivilegeImpl(Role.ANONYMOUS, userManager, applicationPermissionChecker);
            this.userManager = userManager;
            this.applicationPermissionChecker = applicationPermissionChecker;
        }

        @Override
        public Privilege deny() {
            // This is always false, even for a logged-in admin. It is a lambda, not a
            // PrivilegeImpl, so it never equals one.
            return userProfile -> false;
        }

        @Override
        public Privilege isSysadmin() {
            return isSysadmin;
        }

        @Override
        public Privilege isAdmin() {
            return isAdmin;
        }

        @Override
        public Privilege isUser() {
            return isUser;
        }

        @Override
        public Privilege isInGroup(List<String> groups) {
            // This grants if the user is in any one of the groups, so an empty list never grants.
            // A null list is accepted here and fails only when tested.
            return new PrivilegeImpl(Role.GROUP_MEMBER, groups, userManager, applicationPermissionChecker);
        }

        @Override
        public Privilege hasUserKey(List<String> userKeys) {
            // The check compares the string form of the user key, not the username. A null list
            // fails only when tested.
            return new PrivilegeImpl(Role.HAS_USER_KEY, userKeys, userManager, applicationPermissionChecker);
        }

        @Override
        public Privilege isAnonymous() {
            return isAnonymous;
        }
    }

    /**
     * Internal implementation of the {@link Privilege} interface
     */
    public static class PrivilegeImpl implements Privilege {
        @Nonnull private final Role role;
        /**
         * Only GROUP_MEMBER and HAS_USER_KEY read args. The other roles ignore them, but args
         * still take part in equals and hashCode.
         */
        @Nullable private final List<String> args;
        @Nonnull private final UserManager userManager;
        @Nonnull private final ApplicationPermissionChecker applicationPermissionChecker;

        PrivilegeImpl(@Nonnull Role role,
                      @Nonnull UserManager userManager,
                      @Nonnull ApplicationPermissionChecker applicationPermissionChecker
        ) {
            this(role, null, userManager, applicationPermissionChecker);
        }

        PrivilegeImpl(@Nonnull Role role,
                      @Nullable List<String> args,
                      @Nonnull UserManager userManager,
                      @Nonnull ApplicationPermissionChecker applicationPermissionChecker
        ) {
            this.role = role;
            this.args = args;
            this.userManager = userManager;
            this.applicationPermissionChecker = applicationPermissionChecker;
        }

        @Override
        public boolean test(@Nullable UserProfile userProfile) {
            // without a user, only the anonymous privilege is granted
            if (userProfile == null) {
                return role == Role.ANONYMOUS;
            }

            // if we have a registered user, check for the privileges
            switch (role) {
                // ANONYMOUS uses the same rule as USER for a logged-in user. So it admits only the
                // users the application checker allows, not every logged-in user.
                case USER:
                case ANONYMOUS:
                    return applicationPermissionChecker.canUseApplication(userProfile);
                case ADMIN:
                    // Admin and sysadmin are decided by the user manager alone, without the
                    // application-access check.
                    return userManager.isAdmin(userProfile.getUserKey());
                case SYSADMIN:
                    return userManager.isSystemAdmin(userProfile.getUserKey());
                case GROUP_MEMBER:
                    // This is thrown at test time, not at construction, so a privilege built with
                    // a null list fails only when first used.
                    if (args == null) {
                        throw new IllegalArgumentException("Args must not be null if GROUP_MEMBER role is being used");
                    }
                    // The check stops at the first group that contains the user. An empty list
                    // gives false.
                    return args.stream().anyMatch(
                            groupName -> userManager.isUserInGroup(userProfile.getUserKey(), groupName)
                    );
                case HAS_USER_KEY:
                    if (args == null) {
                        throw new IllegalArgumentException("Args must not be null if HAS_USER_KEY role is being used");
                    }
                    // This is an exact, case-sensitive match on the key's string value.
                    return args.contains(userProfile.getUserKey().getStringValue());
                default:
                    // Reached only if a Role value gets no case above.
                    throw new IllegalArgumentException("Role was of an unknown value");
            }
        }

        @Override
        public String toString() {
            return "Privilege{" +
                    "role=" + role +
                    ", args=" + args +
                    '}';
        }

        /**
         * Equality uses only role and args. The injected services are ignored, and subclasses
         * never compare equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PrivilegeImpl privilege = (PrivilegeImpl) o;
            return role == privilege.role &&
                    Objects.equals(args, privilege.args);
        }

        @Override
        public int hashCode() {
            return Objects.hash(role, args);
        }
    }

    /**
     * A new value needs a matching case in PrivilegeImpl.test, or testing it throws.
     */
    public enum Role {
        SYSADMIN, ADMIN, USER, GROUP_MEMBER, HAS_USER_KEY, ANONYMOUS;
    }
}
