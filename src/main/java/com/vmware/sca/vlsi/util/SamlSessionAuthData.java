package com.vmware.sca.vlsi.util;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.server.session.SessionAuthData;

import java.util.Date;
import java.util.List;

/**
 * Base SessionAuthData impl for using SAML tokens for session auth.
 */
public class SamlSessionAuthData implements SessionAuthData {

   private PrincipalId _tokenGroupList[];
   private boolean _isSolution;
   private PrincipalId _principal;
   private Date _tokenExpirationTime;
   private boolean _isAuthenticated;

   /**
    * Constructed when a SAML token is present (i.e. most normal requests, and
    * MOB authentication).
    */
   public SamlSessionAuthData(SamlToken token) {
      // Copy token groups into PrincipalId list
      _tokenGroupList = new PrincipalId[token.getGroupList().size()];

      List<PrincipalId> groupList = token.getGroupList();
      for (int i = 0; i < groupList.size(); i++) {
         // Names and domains are copied into new PrincipalId objects, so the data holds no
         // references to the token's objects.
         PrincipalId pid = groupList.get(i);
         _tokenGroupList[i] = new PrincipalId(new String(pid.getName()),
            new String(pid.getDomain()));
      }

      _isSolution = token.isSolution();
      _principal = new PrincipalId(new String(token.getSubject().getName()),
         new String(token.getSubject().getDomain()));
      _tokenExpirationTime = token.getExpirationTime();
      // Every token-built instance counts as authenticated; signature and audience checks happen
      // before construction.
      _isAuthenticated = true;
   }

   /**
    * Constructed when no SAML token was present (i.e. anonymous user).
    */
   public SamlSessionAuthData() {
      _tokenGroupList = new PrincipalId[]{};
      _isSolution = false;
      _principal = new PrincipalId("mob-anonymous", "none");
      // Anonymous data expires 10 * 60 * 1000 = 600000 ms, ten minutes, after construction.
      _tokenExpirationTime = new Date(System.currentTimeMillis() + 10 * 60 * 1000);
      _isAuthenticated = false;
   }

   /**
    * @return PrincipalId associated with user
    */
   public PrincipalId getPrincipal() {
      return _principal;
   }

   /**
    * @return list of group Ids the user is a member of
    */
   public PrincipalId[] getGroups() {
      // Returns the internal array itself, so a caller's changes affect membership checks.
      return _tokenGroupList;
   }

   /**
    * @return true if the session is for a solution, false if a person
    */
   public boolean isSolution() {
      return _isSolution;
   }

   /**
    * Returns whether or not this session data is for an authenticated
    * session
    */
   public boolean isAuthenticated() {
      return _isAuthenticated;
   }

   /**
    * @return The expiration date of the associated SAML token.
    */
   public Date getTokenExpirationTime() {
      return _tokenExpirationTime;
   }

   /**
    * @return A string representation of the authenticated user.
    */
   public String getUser() {
      return String.format("%s@%s", _principal.getName(), _principal.getDomain());
   }


   /**
    * Nothing is held that needs releasing when the session closes.
    */
   @Override
   public void sessionClosed() {
   }
}
