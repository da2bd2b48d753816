package com.vmware.vim.sso.admin.client;

import com.vmware.vim.sso.PrincipalId;
import com.vmware.vim.sso.SsoDirectory;
import com.vmware.vim.sso.admin.Group;
import com.vmware.vim.sso.admin.GroupDetails;
import com.vmware.vim.sso.admin.PrincipalDiscovery;
import com.vmware.vim.sso.admin.PrincipalManagement;
import com.vmware.vim.sso.admin.exception.InvalidPrincipalException;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the SSO admin client: reads and edits the SSO data directory (see {@link SsoDirectory}) that
 * its URL names. It serves the server configurator, identity source management, principal management and
 * principal discovery itself.
 */
public class AdminClient implements PrincipalManagement, PrincipalDiscovery {
    private final SsoDirectory _directory;

    public AdminClient(URI uri) {
        _directory = new SsoDirectory(uri.toString());
    }

    public AdminClient getServerConfigurator() {
        return this;
    }

    /** @return the STS signing certificate */
    public Set<X509Certificate> getIssuersCertificates() {
        return Set.of((X509Certificate) _directory.stsKey().getCertificate());
    }

    public AdminClient getIdentitySourceManagement() {
        return this;
    }

    public String getSystemDomainName() {
        return _directory.properties().getProperty("domain");
    }

    public PrincipalManagement getPrincipalManagement() {
        return this;
    }

    public PrincipalDiscovery getPrincipalDiscovery() {
        return this;
    }

    @Override
    public synchronized void createLocalGroup(String name, GroupDetails details) throws InvalidPrincipalException {
        Properties p = _directory.properties();
        if (SsoDirectory.groupNames(p).contains(name)) {
            throw new InvalidPrincipalException("The group exists already: " + name);
        }
        p.setProperty("group." + name + ".description", details.getDescription());
        _directory.store(p);
    }

    @Override
    public synchronized void addGroupToLocalGroup(PrincipalId group, String localGroup) {
        Properties p = _directory.properties();
        String key = "group." + localGroup + ".members";
        String members = p.getProperty(key, "");
        if (!SsoDirectory.split(members).contains(group.getName())) {
            p.setProperty(key, members.isEmpty() ? group.getName() : members + "," + group.getName());
            _directory.store(p);
        }
    }

    @Override
    public SearchResult find(SearchCriteria criteria, int limit) {
        Properties p = _directory.properties();
        String domain = p.getProperty("domain");
        Set<Group> groups = new LinkedHashSet<>();
        for (String name : SsoDirectory.groupNames(p)) {
            if (groups.size() < limit && name.equalsIgnoreCase(criteria.getSearchString())
                    && domain.equalsIgnoreCase(criteria.getDomain())) {
                groups.add(new Group(new PrincipalId(name, domain)));
            }
        }
        return new SearchResult(groups);
    }

    /** Nothing to release. */
    public void dispose() {
    }
}
