package com.vmware.vim.sso.admin;

import java.util.Set;

/**
 * Stand-in for SSO principal discovery: finds groups by name (without case) within a domain.
 */
public interface PrincipalDiscovery {

    /** @return at most limit principals matching the criteria */
    SearchResult find(SearchCriteria criteria, int limit);

    /** The name searched for and its domain. */
    final class SearchCriteria {
        private final String _searchString;
        private final String _domain;

        public SearchCriteria(String searchString, String domain) {
            _searchString = searchString;
            _domain = domain;
        }

        public String getSearchString() {
            return _searchString;
        }

        public String getDomain() {
            return _domain;
        }
    }

    /** The groups found. */
    final class SearchResult {
        private final Set<Group> _groups;

        public SearchResult(Set<Group> groups) {
            _groups = groups;
        }

        public Set<Group> getGroups() {
            return _groups;
        }
    }
}
