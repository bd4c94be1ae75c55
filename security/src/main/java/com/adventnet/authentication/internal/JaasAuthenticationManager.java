/*
 * Serves as a JBoss subject security manager and realm mapping whose role answers come from the
 * application's own credential rather than from a JAAS subject. Both role methods fetch the
 * credential from AuthUtil.getUserCredential, require its login name to equal the principal's
 * name, and turn its role names into SimplePrincipal objects for comparison. The active subject is
 * read from SecurityAssociation, and principals are returned as given.
 */
package com.adventnet.authentication.internal;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;

import java.security.Principal;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.Subject;

import org.jboss.security.RealmMapping;
import org.jboss.security.SecurityAssociation;
import org.jboss.security.SimplePrincipal;
import org.jboss.security.SubjectSecurityManager;

public class JaasAuthenticationManager  implements SubjectSecurityManager, RealmMapping {
    private String securityDomain = "simple";
    private Logger logger = null;

    /**
     * The no-argument form uses the domain name "simple", the same value the field starts with.
     */
    public JaasAuthenticationManager() {
        this("simple");
    }

    public JaasAuthenticationManager( String securityDomain ) {
        this.securityDomain = securityDomain;
        logger = Logger.getLogger(JaasAuthenticationManager.class.getName());
    }
    
    public String getSecurityDomain() {
        return securityDomain;
    }

    public boolean isValid( Principal principal, Object credential, Subject activeSubject ) {
        return isValid(principal, credential);
    }

    public boolean isValid(Principal principal, Object credential) {
        logger.log( Level.WARNING, "False Authentication" );
        return true;
    }

    public Principal getPrincipal( Principal principal ) {
        return principal;
    }

    /**
     * Matches when any of the credential's role names, wrapped as a SimplePrincipal, is in
     * rolePrincipals; e.g. roles {"admin","guest"} checked against a set holding
     * SimplePrincipal("guest") gives true. No credential, or a login name that differs from the
     * principal's name, gives false before any role is looked at.
     */
    public boolean doesUserHaveRole(Principal principal, Set rolePrincipals) {
        Credential cred = AuthUtil.getUserCredential(); 
        if(cred == null){
            return false;
        }
        String loginName = cred.getLoginName();
        if(!(principal.getName()).equals(loginName)){
            return false;
        }
        String[] roles = cred.getRoles();
        for (int i = 0; i < roles.length; i++) {
            if(rolePrincipals.contains(new SimplePrincipal(roles[i]))){
                return true;
            }
        }
        return false;
    }

    public boolean doesUserHaveRole(Principal principal, Principal role) {
        return doesUserHaveRole(principal, Collections.singleton(role));
    }

    /**
     * Returns an empty set, not null, when there is no credential or the names differ.
     */
    public Set getUserRoles(Principal principal) {
        HashSet userRoles = new HashSet();
        Credential cred = AuthUtil.getUserCredential();
        if(cred == null){
            return userRoles;
        }
        String loginName = cred.getLoginName();
        if((principal.getName()).equals(loginName)){
            String[] roles = AuthUtil.getUserCredential().getRoles();
            for (int i = 0; i < roles.length; i++) {
                userRoles.add(new SimplePrincipal(roles[i]));
            }
        }
        return userRoles;
    }

    public Subject getActiveSubject() {
        return SecurityAssociation.getSubject();
    }
}
