/*
 * Filters the user list in a view by a name pattern and comma-separated role names. search stores
 * the matching names in usersMatching, where null means no filter. With no filter,
 * getUsersMatching returns every user plus the current user, as given by UserUtils. With a pattern
 * and no parsed roles, report submitters matching the name are added after the internal users.
 */
package me.ixsarix.jacra.faces.service;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.inject.Inject;
import javax.inject.Named;

import me.ixsarix.jacra.faces.utils.UserUtils;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.service.UserService;
import me.ixsarix.jacra.web.service.SubmitterService;

import org.apache.commons.lang3.StringUtils;
import org.omnifaces.cdi.ViewScoped;

@Named
@ManagedBean
@ViewScoped
public class UserSearchForm implements Serializable {
    private static final long serialVersionUID = -5541868827356670399L;
    
    @Inject
    private transient UserUtils userUtils;
    
    @Inject
    private transient UserService users;
    
    @Inject
    private transient SubmitterService submitters;
    
    @Inject
    private CurrentUser currentUser;
    
    private String namePattern;
    private String roles;
    
    /**
     * Null means no filter is active; a non-null set, even an empty one, is the last search
     * result.
     */
    private ImmutableSet<String> usersMatching = null;
    
    public void search() {
        boolean hasPattern = !StringUtils.isBlank(namePattern);
        // Both inputs blank clears the filter, so the full list is shown again.
        if (!hasPattern && StringUtils.isBlank(roles)) {
            usersMatching = null;
        } else {
            // rolesSet can be empty even when roles is not blank; for example, " , " parses to
            // nothing, which lets the submitter search below run.
            Set<String> rolesSet = parseRoles(roles);
            Iterable<String> result = users.searchByNameAndRoles(namePattern, rolesSet)
                    .stream()
                    .map(ReportSubmitterEntity::getName)
                    .collect(Collectors.toList());
            // Submitters are merged in only when no role narrows the search.
            if (hasPattern && rolesSet.isEmpty()) {
                List<String> submittersFound = submitters.searchByName(namePattern)
                        .stream()
                        .map(ReportSubmitterEntity::getName)
                        .collect(Collectors.toList());
                result = Iterables.concat(result, submittersFound);
            }
            // ImmutableSet.copyOf drops duplicates and keeps first-seen order, so a name found
            // both as a user and as a submitter appears once, where the user search put it.
            usersMatching = ImmutableSet.copyOf(result);
        }
    }
    
    public Collection<String> getUsersMatching() {
        if (usersMatching == null) {
            // Each call copies the result into a new immutable list.
            Set<String> all = userUtils.getAllUsersWithSelf(currentUser.getName());
            return ImmutableList.copyOf(all);
        } else {
            return ImmutableList.copyOf(usersMatching);
        }
    }
    
    /**
     * StringUtils.split merges adjacent commas and drops empty tokens; each role is trimmed. "a,,b, "
     * and "a, b" both give {"a", "b"}.
     */
    private Set<String> parseRoles(String roles) {
        // Null or whitespace-only input, which search passes when only a pattern is given, yields
        // an empty set.
        if (StringUtils.isBlank(roles)) {
            return Collections.emptySet();
        }
        String[] splitted = StringUtils.split(roles, ',');
        return Arrays.stream(splitted)
                .map(String::trim)
                .filter(StringUtils::isNotBlank)
                .collect(Collectors.toSet());
    }
    
    public String getNamePattern() {
        return namePattern;
    }
    
    public void setNamePattern(String namePattern) {
        this.namePattern = namePattern;
    }
    
    public String getRoles() {
        return roles;
    }
    
    public void setRoles(String roles) {
        this.roles = roles;
    }
    
}
