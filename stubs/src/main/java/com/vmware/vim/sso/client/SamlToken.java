package com.vmware.vim.sso.client;

import com.vmware.vim.sso.PrincipalId;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for a SAML token issued by the SSO STS.
 */
public interface SamlToken {

    /** @return the principal the token was issued to */
    PrincipalId getSubject();

    /** @return the groups of the subject */
    List<PrincipalId> getGroupList();

    /** @return true if the subject is a solution user */
    boolean isSolution();

    /** @return when the token expires */
    Date getExpirationTime();

    /** @return the audience restrictions of the token */
    Set<String> getAudience();

    /** @return the signed token as XML */
    String toXml();
}
