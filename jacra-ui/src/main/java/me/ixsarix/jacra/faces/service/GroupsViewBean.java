/*
 * Backs the groups page for one view. It loads all groups with their members. Each action
 * (creating a group, removing a group or a member, adding a member) calls the group service and
 * then reloads the whole list through init, so the page shows the service's current state. The
 * form for a new group binds its name, password and members, and a per-group map holds the user
 * picked to add.
 */
package me.ixsarix.jacra.faces.service;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ManagedBean;
import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.Getter;
import lombok.Setter;

import me.ixsarix.jacra.faces.utils.UserUtils;
import me.ixsarix.jacra.model.jpa.ReportSubmitterEntity;
import me.ixsarix.jacra.model.jpa.SubmitGroup;
import me.ixsarix.jacra.web.service.GroupWebService;

import org.apache.commons.lang3.StringUtils;
import org.omnifaces.cdi.ViewScoped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ManagedBean
@ViewScoped
public class GroupsViewBean implements Serializable {
	
    private static final Logger log = LoggerFactory.getLogger(GroupsViewBean.class);
	private static final long serialVersionUID = 105135594695303284L;
	
	@Inject private GroupWebService groupsService;
	@Inject private UserUtils userUtils;
	
	private List<SubmitGroup> groups = new ArrayList<>();
	
	//user name selected for adding, keyed by group name
	private final Map<String, String> userToAddByGroup = new HashMap<>();
	
	//the group the create form makes
	@Getter @Setter private String newGroupName;
	@Getter @Setter private String newGroupPassword;
	@Getter @Setter private List<String> newGroupMembers = new ArrayList<>();
	
	@PostConstruct
	public void init() {
		groups = groupsService.findAllEager();
	}
	
	/**
	 * The new-group fields are not cleared afterwards, so they keep their values in the form.
	 */
	public void create() {
		groupsService.create(newGroupName, newGroupPassword, newGroupMembers);
		init();
	}
	
	public void remove(SubmitGroup group, ReportSubmitterEntity submitter) {
		groupsService.remove(group, submitter);
		init();
	}

	public void remove(SubmitGroup group) {
		groupsService.remove(group);
		init();
	}

	/**
	 * remove both reads and clears the selection, so the choice is gone even when it was empty. An
	 * empty or missing choice only logs a warning and leaves the groups unchanged.
	 */
	public void addMember(SubmitGroup group) {
		String toAdd = userToAddByGroup.remove(group.getName());
		if (!StringUtils.isEmpty(toAdd)) {
			groupsService.addMember(group, toAdd);
			init();
		} else {
			log.warn("Member adding requested for group {} with no member selected", group.getName());
		}
	}
	
	/**
	 * Returns all users minus the group's current members. Example: users {a, b, c} with member b
	 * gives [a, c], in the iteration order of the set from getAllUsers.
	 */
	public List<String> availableSubmitters(SubmitGroup group) {
		List<String> presented = group.getSubmitters().stream()
				.map(ReportSubmitterEntity::getName)
				.collect(Collectors.toList());
		Set<String> all = userUtils.getAllUsers();
		all.removeAll(presented);
		return new ArrayList<>(all);
	}
	
	public List<SubmitGroup> getGroups() {
		return groups;
	}

	public Map<String, String> getUserToAddByGroup() {
		return userToAddByGroup;
	}
	
}
