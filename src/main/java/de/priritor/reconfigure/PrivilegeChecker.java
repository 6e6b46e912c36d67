package de.priritor.reconfigure;

import com.atlassian.sal.api.user.UserProfile;

import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Checks the privileges of the user of a request; exported as the service "privilegeChecker".
 */
public interface PrivilegeChecker {

    /**
     * @return the user of the request, if the privilege grants them access
     * @throws InsufficientUserPrivilegeException if there is no user or the privilege does not grant access
     */
    UserProfile checkPrivileges(HttpServletRequest request, Predicate<UserProfile> privilege) throws InsufficientUserPrivilegeException;

    /**
     * @param response where the user is redirected to the web sudo page; {@code null} for REST requests
     * @throws WebSudoRequiredException if web sudo is required and the session is not elevated
     */
    void requireWebSudo(boolean webSudoRequired, HttpServletRequest request, @Nullable HttpServletResponse response) throws WebSudoRequiredException;

    void checkAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    void checkSysAdmin(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    void checkUser(HttpServletRequest request) throws InsufficientUserPrivilegeException;

    PrivilegeFactory getPrivilegeFactory();

    /**
     * Whether a configuration is read or changed.
     */
    enum AccessMode {
        READ, WRITE
    }

    /**
     * A privilege a user profile has or has not; {@code null} stands for an anonymous user.
     */
    interface Privilege extends Predicate<UserProfile> {
    }

    /**
     * Creates the privileges that configurations require.
     */
    interface PrivilegeFactory {
        Privilege deny();

        Privilege isSysadmin();

        Privilege isAdmin();

        Privilege isUser();

        Privilege isAnonymous();

        Privilege isInGroup(List<String> groups);

        Privilege hasUserKey(List<String> userKeys);
    }
}
