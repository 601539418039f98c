/*
 * Serves the admin REST endpoints under /groups, which list, show, create, update and soft-delete
 * user groups, including their permissions, members and project access. The list endpoint pages
 * its results and uses a position-weighted sum of group ids so that the client's cached rows can
 * be checked and reloaded if needed. Create and update share applyGroupDetails, which checks disk
 * space, copies permissions and syncs members and project access through ListSyncHelper listeners.
 * Each membership or access change also notifies the task scheduler, background services, the
 * uExceler and scrum components for the affected projects. Every write runs inside one Hibernate
 * transaction that is rolled back on any failure.
 */
package com.vp.vpserver.server.admin.rest;

import com.vp.vpserver.client.rpc.DiskUsageException;
import com.vp.vpserver.client.rpc.teamworkserver.TeamworkServerControllerException;
import com.vp.vpserver.server.model.TWProject;
import com.vp.vpserver.server.model.TWProjectCriteria;
import com.vp.vpserver.server.model.TWProjectDAO;
import com.vp.vpserver.server.model.VPServerDesignPersistentManager;
import com.vp.vpserver.server.model.VPUser;
import com.vp.vpserver.server.model.VPUserCriteria;
import com.vp.vpserver.server.model.VPUserGroup;
import com.vp.vpserver.server.model.VPUserGroupCriteria;
import com.vp.vpserver.server.model.VPUserGroupDAO;
import com.vp.vpserver.server.model.VPUserGroup_TWProject;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectCriteria;
import com.vp.vpserver.server.model.VPUserGroup_TWProjectDAO;
import com.vp.vpserver.server.scrum.rest.ScClientController;
import com.vp.vpserver.shared.admin.AdAccessProjectDTO;
import com.vp.vpserver.shared.admin.AdFetchDTO;
import com.vp.vpserver.shared.admin.AdGroupDTO;
import com.vp.vpserver.shared.admin.AdGroupDetailDTO;
import com.vp.vpserver.shared.admin.AdGroupPermissionDTO;
import com.vp.vpserver.shared.admin.AdMemberBasicDTO;
import com.vp.vpserver.shared.admin.AdStringDTO;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.BadRequestException;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.InternalServerErrorException;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.orm.PersistentException;
import org.orm.PersistentTransaction;

import app.project.InstanceConfig;
import app.project.ListSyncHelper;
import app.project.MembershipListener;
import app.notify.BackgroundServices;
import app.report.ProjectTaskScheduler;
import app.session.SamlLoginHandler;
import core.access.ProjectAccessHandler;
import app.config.IdSequence;
import app.config.OrganizationManager;
import app.install.TeamworkServerSetup;
import app.command.LdapEnabledCheck;

import lib.units.SizeUnits;
import common.util.IdGenerator;
import core.log.Log2;

/**
 * JAX-RS resource for group administration. Every endpoint starts with checkLogin against the
 * injected request. In each handler, LDAP mode decides whether only LDAP groups or only non-LDAP
 * groups (false or null flag) are visible.
 */
@Path("/groups")
public class AdGroupResource extends AdResource {
  /**
   * Number of rows in a normal list page; a reload adds the client's current row count to it.
   */
  private static final int DEFAULT_PAGE_SIZE = 100;

  /**
   * Injected by JAX-RS for each call and passed to checkLogin and checkTeamwork.
   */
  @Context
  HttpServletRequest request;

  /**
   * Returns one page of groups with project and member counts, plus a running hash the client
   * sends back on its next call. The hash lets the server find out whether the rows the client
   * already holds are still the first rows of the current list.
   */
  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public AdFetchDTO<AdGroupDTO> listGroups(
      @QueryParam("from") int from,
      @QueryParam("hash") int hash,
      @QueryParam("query") String query
  ) throws PersistentException {
    checkLogin(request, false);

    Boolean ldapAuthentication = TeamworkServerSetup.getModule().getLdapAuthentication();
    // LDAP mode is on if the module's setting is true (null counts as false) or LdapEnabledCheck
    // reports it enabled.
    boolean ldap = ldapAuthentication != null && ldapAuthentication || LdapEnabledCheck.isEnabled();

    boolean reloaded = false;

    int maxResults = DEFAULT_PAGE_SIZE;
    // The cache check runs only when the client reports rows it already holds and a hash for them;
    // a first call with from 0 skips it and reads the first page.
    if (from > 0 && hash > 0) {
      VPUserGroupCriteria criteria = new VPUserGroupCriteria();
      criteria.addOrder(Order.asc("Name").ignoreCase());
      criteria.Deleted.eq(false);

      if (ldap) {
        criteria.ldap.eq(true);
      } else {
        criteria.add(Restrictions.or(
            Restrictions.eq("ldap", false),
            Restrictions.isNull("ldap")
        ));
      }

      // Fetches only the ids of the first from groups, with the same ordering, deleted filter and
      // LDAP filter as the page query, so the recomputed hash lines up with the client's rows.
      criteria.setProjection(Projections.property("Id"));
      criteria.setMaxResults(from);
      List list = criteria.list();

      // Calculate hash
      int hashCompare = 0;
      int size = list.size();
      for (int i = 0; i < size; i++) {
        // Each id is weighted by its 1-based position, so the hash changes on inserts, deletions
        // and reordering as well as on different ids. For example, ids 5 then 9 give 1*5 + 2*9 =
        // 23.
        hashCompare += (i + 1) * ((Number) list.get(i)).intValue();
      }

      // A mismatch means the list has changed since the client built its hash, so the client's
      // rows are replaced rather than extended.
      if (hash != hashCompare) {
        reloaded = true;
        // Widens the page so the reload covers what the client already had plus a new page. For
        // example, from 100 gives 100 + 100 = 200 rows.
        maxResults += from;
        from = 0;
      }
    }

    // The name filter is not applied when query is blank. When query has text, the criteria apply
    // a case-insensitive substring match and skip paging.
    VPUserGroup[] groups = createListGroupCriteria(false, ldap, from, maxResults, query)
        .listVPUserGroup();

    // After a reload, the hash is rebuilt from zero and positions count from the start, because
    // the returned list replaces everything the client held.
    hash = reloaded ? 0 : hash;
    from = reloaded ? 0 : from;

    AdGroupDTO[] adGroupDTOs = new AdGroupDTO[groups.length];
    for (int i = 0; i < groups.length; i++) {
      AdGroupDTO dto = toGroupDTO(groups[i]);

      TWProjectCriteria projectCriteria = new TWProjectCriteria();
      projectCriteria.Deleted.eq(false);
      // Only non-deleted projects whose status is not 1 count toward the group's project total.
      projectCriteria.status.ne((short) 1);
      projectCriteria.createVPUserGroup_TWProjectCriteria()
          .createVPUserGroupCriteria().Id.eq(groups[i].getId());

      projectCriteria.setProjection(Projections.rowCount());

      // The row-count projection gives a Number; the count stays unset if no result comes back.
      Number number = (Number) projectCriteria.uniqueResult();
      if (number != null) dto.setProjectCount(number.intValue());

      VPUserCriteria userCriteria = new VPUserCriteria();
      // Members are counted only if they are active, can access Teamwork, are not system users,
      // and pass SamlLoginHandler's identity-provider restriction.
      SamlLoginHandler.restrictToActiveIdp(userCriteria);
      userCriteria.createGroupsCriteria().Id.eq(groups[i].getId());
      userCriteria.TwActive.eq(true);
      userCriteria.AccessTeamwork.eq(true);
      userCriteria.SystemUser.eq(false);
      userCriteria.setProjection(Projections.rowCount());
      number = (Number) userCriteria.uniqueResult();
      if (number != null) dto.setMemberCount(number.intValue());

      adGroupDTOs[i] = dto;
      // Extends the client's hash with the new rows at their absolute positions. For example, a
      // client holding ids 5 and 9 (hash 23, from 2) that gets ids 4 and 7 receives 23 + 3*4 + 4*7
      // = 63, which matches what the next call recomputes over four rows.
      hash += (from + i + 1) * groups[i].getId();
    }

    AdFetchDTO<AdGroupDTO> fetchDTO = new AdFetchDTO<AdGroupDTO>();
    fetchDTO.setReloaded(reloaded);
    fetchDTO.setHash(hash);
    fetchDTO.setList(adGroupDTOs);
    return fetchDTO;
  }

  /**
   * Builds the full detail view of one group: its visible members, every permission flag, and its
   * access to projects that are not deleted and whose status is not 1.
   */
  @GET
  @Path("/{groupTwId}")
  @Produces(MediaType.APPLICATION_JSON)
  public AdGroupDetailDTO selectGroup(
      @PathParam("groupTwId") String groupTwId
  ) throws PersistentException {
    checkLogin(request, false);

    Boolean ldapAuthentication = TeamworkServerSetup.getModule().getLdapAuthentication();
    boolean ldap = ldapAuthentication != null && ldapAuthentication || LdapEnabledCheck.isEnabled();

    // An unknown twId gives a 404. Soft-deleted groups are not filtered out here.
    VPUserGroup group = VPUserGroupDAO.loadByTwId(groupTwId);
    if (group == null) {
      throw new NotFoundException();
    }
    AdGroupDetailDTO detailDTO = new AdGroupDetailDTO();
    detailDTO.setTwId(group.getTwId());
    detailDTO.setName(group.getName());

    // Members are listed through MemberResource's user criteria for the current LDAP mode,
    // narrowed to this group's id.
    VPUserCriteria userCriteria = MemberResource.createListUserCriteria(false, ldap, null, null, null);
    userCriteria.createGroupsCriteria().Id.eq(group.getId());
    VPUser[] users = userCriteria.listVPUser();

    AdMemberBasicDTO[] memberDTOs = new AdMemberBasicDTO[users.length];
    for (int i = 0; i < users.length; i++) {
      memberDTOs[i] = MemberResource.toBasicDto(users[i]);
    }
    detailDTO.setMembers(memberDTOs);

    AdGroupPermissionDTO permissionDTO = new AdGroupPermissionDTO();
    permissionDTO.setProjectCreate(group.getCreateTWProject());
    permissionDTO.setProjectUpdate(group.getUpdateTWProject());
    permissionDTO.setProjectDelete(group.getDeleteTWProject());
    permissionDTO.setMemberCreate(group.getCreateUser());
    permissionDTO.setMemberUpdate(group.getUpdateUser());
    permissionDTO.setManageGroups(group.getManageGroup());
    permissionDTO.setManageJITWorkItems(group.getManageJITWorkItems());
    permissionDTO.setManagePlugins(group.getManagePlugins());
    permissionDTO.setManageTemplateProjects(group.getManageTemplateProjects());
    permissionDTO.setManageProcessBlueprint(group.getManageProcessBlueprint());
    permissionDTO.setAccessLockedContent(group.getAllowAccessLockedContent());
    permissionDTO.setChangeProjectOptions(group.getChangeProjectOptions());
    permissionDTO.setManageReferenceProject(group.getManageRefProject());
    permissionDTO.setConfigureProjectStereotypes(group.getConfigProjectStereotype());
    permissionDTO.setConfigureProjectManagementLookups(group.getProjectManagementLookups());
    permissionDTO.setConfigureDefaultTaggedValues(group.getConfigDefaultTaggedValues());
    permissionDTO.setConfigureBusinessRuleKeywords(group.getBusinessRuleKeywords());
    permissionDTO.setConfigureRequirements(group.getConfigRequirements());
    permissionDTO.setConfigureDesignPattern(group.getConfigDesignPattern());
    permissionDTO.setConfigureViewpoints(group.getConfigViewpoints());
    permissionDTO.setConfigureDocComposerElementTemplates(group.getChangeDocTemplate());
    permissionDTO.setConfigureAutoMirrorModelElement(group.getAutoMirrorModel());
    permissionDTO.setConfigureUserStoryStatuses(group.getConfigUxStatus());
    permissionDTO.setConfigureTaskPoolStatuses(group.getManageTaskPoolStatus());
    permissionDTO.setConfigureTaskTag(group.getManageTaskTag());
    permissionDTO.setCustomProcessCanvas(group.getCustomProcessCanvas());
    permissionDTO.setTagCreate(group.getTwCreateTag());
    permissionDTO.setBranchCreate(group.getTwCreateBranch());
    permissionDTO.setBranchMerge(group.getTwMergeBranch());
    permissionDTO.setBranchDelete(group.getTwDeleteBranch());
    detailDTO.setPermission(permissionDTO);

    VPUserGroup_TWProjectCriteria accessCriteria = new VPUserGroup_TWProjectCriteria();
    TWProjectCriteria twpc = accessCriteria.createTWProjectCriteria();
    twpc.Deleted.eq(false);
    twpc.status.ne((short) 1);
    accessCriteria.createVPUserGroupCriteria().Id.eq(group.getId());
    // Each row links the group to one project and carries that project's commit flag, which
    // toAccessProjectDTO turns into a DTO.
    VPUserGroup_TWProject[] projectsAccess = accessCriteria.listVPUserGroup_TWProject();

    AdAccessProjectDTO[] projectDTOs = new AdAccessProjectDTO[projectsAccess.length];
    for (int i = 0; i < projectsAccess.length; i++) {
      projectDTOs[i] = toAccessProjectDTO(projectsAccess[i]);
    }
    detailDTO.setProjects(projectDTOs);

    return detailDTO;
  }
  
  /**
   * Updates an existing group from the request body. The group to change is found by the twId
   * inside the body.
   */
  @PUT
  @Produces(MediaType.APPLICATION_JSON)
  @Path("/{groupTwId}")
  public void saveGroup(
      @PathParam("groupTwId") String groupTwId,
      final AdGroupDetailDTO dto
  ) {
    checkLogin(request, false);

    PersistentTransaction tx = null;

    try {
      Boolean ldapAuthentication = TeamworkServerSetup.getModule().getLdapAuthentication();
      boolean ldap = ldapAuthentication != null && ldapAuthentication || LdapEnabledCheck.isEnabled();

      VPUserGroupCriteria criteria = new VPUserGroupCriteria();
      // Rejects the update with 400 if another non-deleted group in the same LDAP scope already
      // uses the name. The group itself is excluded from the check by its twId.
      criteria.Name.eq(dto.getName());
      criteria.Deleted.eq(false);
      criteria.TwId.ne(dto.getTwId());

      if (ldap) {
        criteria.ldap.eq(true);
      } else {
        criteria.add(Restrictions.or(
            Restrictions.eq("ldap", false),
            Restrictions.isNull("ldap")
        ));
      }

      criteria.setProjection(Projections.rowCount());
      // A row-count projection always returns one number, so the cast does not see null here.
      boolean nameExists = ((Number) criteria.uniqueResult()).longValue() > 0;
      if (nameExists) {
        throw new BadRequestException("Group name already exists");
      }

      long size = 0L;
      // The transaction starts after the name check, so a duplicate name leaves tx null and
      // nothing to roll back.
      tx = VPServerDesignPersistentManager.instance().getSession().beginTransaction();
      checkTeamwork(request, "Delete user");

      VPUserGroup group = VPUserGroupDAO.loadByTwId(dto.getTwId());
      applyGroupDetails(dto, group, size);

      // The commit depends on the DAO reporting a successful save.
      if (VPUserGroupDAO.save(group)) tx.commit();

    } catch (Throwable ex) {
      Log2.error(ex);
      if (tx != null) {
        try {
          tx.rollback();
        } catch (PersistentException ex2) {
          Log2.warn(ex2);
        }
      }

      if (ex instanceof WebApplicationException) {
        throw (WebApplicationException) ex;
      } else if (ex instanceof TeamworkServerControllerException) {
        throw new InternalServerErrorException(ex);
      } else {
        throw new InternalServerErrorException(ex.getMessage());
      }
    }
  }

  /**
   * Creates a group from the body and returns its generated twId. The duplicate-name check runs
   * inside the transaction, over all non-deleted groups in the current LDAP scope.
   */
  @POST
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public AdStringDTO createGroup(final AdGroupDetailDTO dto) {
    checkLogin(request, false);

    PersistentTransaction tx = null;

    try {
      Boolean ldapAuthentication = TeamworkServerSetup.getModule().getLdapAuthentication();
      boolean ldap = ldapAuthentication != null && ldapAuthentication || LdapEnabledCheck.isEnabled();

      tx = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

      VPUserGroupCriteria criteria = new VPUserGroupCriteria();
      criteria.Name.eq(dto.getName());
      criteria.Deleted.eq(false);

      if (ldap) {
        criteria.ldap.eq(true);
      } else {
        criteria.add(Restrictions.or(
            Restrictions.eq("ldap", false),
            Restrictions.isNull("ldap")
        ));
      }

      criteria.setProjection(Projections.rowCount());
      boolean nameExists = ((Number) criteria.uniqueResult()).longValue() > 0;
      if (nameExists) {
        throw new BadRequestException("Group name already exists");
      }

      long size = 0;
      checkTeamwork(request, "Delete user");

      // Base size counted for a newly created group
      size = 1024;

      VPUserGroup group = VPUserGroupDAO.createVPUserGroup();
      // The numeric id comes from IdSequence and the external twId from IdGenerator. The group
      // starts active and not deleted.
      group.setUserGroupId(IdSequence.getInstance().nextId());
      group.setDeleted(false);
      group.setActive(true);
      group.setTwId(IdGenerator.generate());

      applyGroupDetails(dto, group, size);

      // A failed save returns null without committing or rolling back.
      if (!VPUserGroupDAO.save(group)) return null;

      tx.commit();

      AdStringDTO stringDTO = new AdStringDTO();
      stringDTO.setValue(group.getTwId());
      return stringDTO;
    } catch (Throwable ex) {
      Log2.error(ex);
      if (tx != null) {
        try {
          tx.rollback();
        } catch (PersistentException ex2) {
          Log2.warn(ex2);
        }
      }

      if (ex instanceof WebApplicationException) {
        throw (WebApplicationException) ex;
      } else if (ex instanceof TeamworkServerControllerException) {
        throw new InternalServerErrorException(ex);
      } else {
        throw new InternalServerErrorException(ex.getMessage());
      }
    }
  }

  /**
   * Copies a DTO onto a group entity and syncs its members and project access inside the caller's
   * transaction. size is the caller's base charge, and this method adds the member delta to it.
   * Cloud or embedded instances check space first and then record disk usage.
   */
  private void applyGroupDetails(
      final AdGroupDetailDTO dto, final VPUserGroup group, long size
  ) throws PersistentException, DiskUsageException {
    // Missing lists are treated as empty so the length arithmetic and the syncs below can run. An
    // empty member list removes only the members named in removedMembersId.
    if (dto.getMembers() == null) dto.setMembers(new AdMemberBasicDTO[0]);
    if (dto.getProjects() == null) dto.setProjects(new AdAccessProjectDTO[0]);

    // Disk usage change caused by the member changes
    size += 512L * (dto.getMembers().length - group.users.size());

    if (InstanceConfig.isCloudOrEmbedded()) {
      size = SizeUnits.toKilobytes(size);

      // The space check also covers the project access changes
      long requiredSize = size + SizeUnits.toKilobytes(1024L * (dto.getProjects().length - group.vPUserGroup_TWProject.size()));

      if (!OrganizationManager.isDiskUsageUnlimited()) {
        // Runs before any field changes, so a failing space check leaves the group untouched.
        ensureEnoughSpace(requiredSize);
      }
    }

    group.setName(dto.getName());

    AdGroupPermissionDTO p = dto.getPermission();
    // A missing permission block sets every flag from a default-constructed DTO.
    if (p == null) p = new AdGroupPermissionDTO();

    group.setCreateUser(p.isMemberCreate());
    group.setUpdateUser(p.isMemberUpdate());
    group.setManageGroup(p.isManageGroups());
    group.setManageJITWorkItems(p.isManageJITWorkItems());
    group.setManagePlugins(p.isManagePlugins());
    group.setManageTemplateProjects(p.isManageTemplateProjects());
    group.setManageProcessBlueprint(p.isManageProcessBlueprint());
    group.setCreateTWProject(p.isProjectCreate());
    group.setUpdateTWProject(p.isProjectUpdate());
    group.setDeleteTWProject(p.isProjectDelete());
    group.setAllowAccessLockedContent(p.isAccessLockedContent());
    group.setManageRefProject(p.isManageReferenceProject());
    group.setChangeProjectOptions(p.isChangeProjectOptions());
    group.setConfigProjectStereotype(p.isConfigureProjectStereotypes());
    group.setConfigDefaultTaggedValues(p.isConfigureDefaultTaggedValues());
    group.setConfigRequirements(p.isConfigureRequirements());
    group.setChangeDocTemplate(p.isConfigureDocComposerElementTemplates());
    group.setConfigUxStatus(p.isConfigureUserStoryStatuses());
    group.setManageTaskPoolStatus(p.isConfigureTaskPoolStatuses());
    group.setManageTaskTag(p.isConfigureTaskTag());
    group.setCustomProcessCanvas(p.isCustomProcessCanvas());
    group.setProjectManagementLookups(p.isConfigureProjectManagementLookups());
    group.setConfigViewpoints(p.isConfigureViewpoints());
    group.setBusinessRuleKeywords(p.isConfigureBusinessRuleKeywords());
    group.setConfigDesignPattern(p.isConfigureDesignPattern());
    group.setAutoMirrorModel(p.isConfigureAutoMirrorModelElement());
    group.setCustomProcessCanvas(p.isCustomProcessCanvas());
    group.setTwCreateTag(p.isTagCreate());
    group.setTwCreateBranch(p.isBranchCreate());
    group.setTwMergeBranch(p.isBranchMerge());
    group.setTwDeleteBranch(p.isBranchDelete());

    // Update users
    ListSyncHelper.sync(group.users.toArray(), Arrays.asList(dto.getMembers()), new MembershipListener<VPUser, AdMemberBasicDTO>() {
      @Override
      public void remove(VPUser entity) throws PersistentException {
        boolean found = false;
        if (dto.getRemovedMembersId() != null) {
          for (int removedMemberId : dto.getRemovedMembersId()) {
            if (removedMemberId == entity.getInfo().getUserInfoId()) {
              found = true;
              break;
            }
          }
        }

        // A user missing from the submitted list stays in the group unless the client explicitly
        // marked them as removed.
        if (!found) return;

        group.users.remove(entity);

        List<Integer> tasifierProjectIds = new ArrayList<Integer>();
        List<Integer> scrumProjectIds = new ArrayList<Integer>();
        List<String> uExcelerProjectTwIds = new ArrayList<String>();
        boolean publisherTriggered = false;

        // Collects the group's accessible projects by feature so the removed user can be notified
        // once per feature, not once per project. Links with no project are skipped.
        for (VPUserGroup_TWProject ug : group.vPUserGroup_TWProject.toArray()) {
          TWProject project = ug.gettWProject();
          if (project != null && project.getTasifier()) {
            tasifierProjectIds.add(project.getProjectId());
          }

          if (project != null && project.getPublisher()) {
            publisherTriggered = true;
          }

          if (project != null && project.getUeXceler()) {
            uExcelerProjectTwIds.add(project.getTwId());
          }

          if (project != null && project.getScrum()) {
            scrumProjectIds.add(project.getProjectId());
          }
        }

        if (!tasifierProjectIds.isEmpty()) {
          // One scheduler run covers all tasifier projects of this group for the removed user.
          ProjectTaskScheduler scheduler = new ProjectTaskScheduler(entity.getInfo().getUserInfoId(), null);
          scheduler.schedule(tasifierProjectIds.toArray(new Integer[tasifierProjectIds.size()]));
        }

        if (publisherTriggered) {
          BackgroundServices.getInstance().notifyUser(entity.getInfo().getUserInfoId());
        }

        if (!uExcelerProjectTwIds.isEmpty()) {
          // false tells the uExceler side that the user lost access to these projects.
          com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
              entity.getInfo().getUserInfoId(),
              false,
              uExcelerProjectTwIds.toArray(new String[uExcelerProjectTwIds.size()])
          );
        }

        if (!scrumProjectIds.isEmpty()) {
          for (int projectId : scrumProjectIds) {
            ScClientController.instance().projectMemberChanged(projectId);
          }
        }
      }

      @Override
      public void add(AdMemberBasicDTO dto) throws PersistentException {
        // The DTO's id is passed to MemberResource.findUserById, and whatever it returns is added
        // to the group.
        VPUser user = MemberResource.findUserById(dto.getId());

        group.users.add(user);

        List<Integer> tasifierProjectIds = new ArrayList<Integer>();
        List<Integer> scrumProjectIds = new ArrayList<Integer>();
        List<String> uExcelerProjectTwIds = new ArrayList<String>();
        boolean publisherTriggered = false;

        for (VPUserGroup_TWProject ug : group.vPUserGroup_TWProject.toArray()) {
          TWProject project = ug.gettWProject();
          if (project != null && project.getTasifier()) {
            tasifierProjectIds.add(project.getProjectId());
          }

          if (project != null && project.getPublisher()) {
            publisherTriggered = true;
          }

          if (project != null && project.getUeXceler()) {
            uExcelerProjectTwIds.add(project.getTwId());
          }

          if (project != null && project.getScrum()) {
            scrumProjectIds.add(project.getProjectId());
          }
        }

        if (!tasifierProjectIds.isEmpty()) {
          ProjectTaskScheduler scheduler = new ProjectTaskScheduler(user.getInfo().getUserInfoId(), null);
          scheduler.schedule(tasifierProjectIds.toArray(new Integer[tasifierProjectIds.size()]));
        }

        if (publisherTriggered) {
          BackgroundServices.getInstance().notifyUser(user.getInfo().getUserInfoId());
        }

        if (!uExcelerProjectTwIds.isEmpty()) {
          // true tells the uExceler side that the user gained access to these projects.
          com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
              user.getInfo().getUserInfoId(),
              true,
              uExcelerProjectTwIds.toArray(new String[uExcelerProjectTwIds.size()])
          );
        }

        if (!scrumProjectIds.isEmpty()) {
          for (int projectId : scrumProjectIds) {
            ScClientController.instance().projectMemberChanged(projectId);
          }
        }
      }

      @Override
      public void update(VPUser entity, AdMemberBasicDTO dto) {
        // skip
      }

      @Override
      public boolean equals(VPUser entity, AdMemberBasicDTO dto) {
        // Matching compares the user's info id with the DTO id, which is the same id that
        // removedMembersId is checked against.
        return entity.getInfo().getUserInfoId() == dto.getId();
      }
    });

    final Map<String, String> projectIdsByGroup = new HashMap<String, String>();
    final List<VPUserGroup_TWProject> addedProjectAccess = new ArrayList<VPUserGroup_TWProject>();

    // Add and Update projects
    VPUserGroup_TWProject[] array = group.vPUserGroup_TWProject.toArray();
    List<VPUserGroup_TWProject> accessList = new ArrayList<VPUserGroup_TWProject>(array.length);
    for (VPUserGroup_TWProject access : array) {
      if (access.gettWProject() != null && !access.gettWProject().getDeleted()) {
        accessList.add(access);
      }
    }

    ListSyncHelper.sync(
        accessList.toArray(new VPUserGroup_TWProject[accessList.size()]),
        Arrays.asList(dto.getProjects()),
        new MembershipListener<VPUserGroup_TWProject, AdAccessProjectDTO>() {
          @Override
          public void remove(VPUserGroup_TWProject entity) throws PersistentException {
            if (InstanceConfig.isCloudOrEmbedded()) {
              long size = SizeUnits.toKilobytes(1024L);
              // Releases the 1024-unit charge for this link from the project's recorded disk
              // usage, the mirror of the charge made in add.
              InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(entity.gettWProject(), -size, 'p', true);
            }

            int projectId = entity.gettWProject() != null ? entity.gettWProject().getProjectId() : 0;
            projectIdsByGroup.put(entity.getvPUserGroup().getTwId(), entity.gettWProject().getTwId());
            // Notifications below read the group's users from the link, so they run before
            // deleteAndDissociate removes the link.
            new ProjectAccessHandler(entity.gettWProject()).handleRemoval(entity);

            if (projectId > 0 && entity.gettWProject().getTasifier()) {
              // Every current member of the group is rescheduled for the tasifier project that
              // left the group's access.
              VPUser[] vpUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser vpUser : vpUsers) {
                ProjectTaskScheduler scheduler = new ProjectTaskScheduler(vpUser.getInfo().getUserInfoId(), null);
                scheduler.schedule(new Integer[]{ projectId });
              }
            }

            if (entity.gettWProject().getPublisher()) {
              VPUser[] vpUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser vpUser : vpUsers) {
                BackgroundServices.getInstance().notifyUser(vpUser.getInfo().getUserInfoId());
              }
            }

            if (entity.gettWProject().getUeXceler()) {
              VPUser[] ueUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser ueUser : ueUsers) {
                com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
                    ueUser.getInfo().getUserInfoId(),
                    false,
                    entity.gettWProject() != null ? entity.gettWProject().getTwId() : null
                );
              }
            }

            if (projectId > 0 && entity.gettWProject().getScrum()) {
              VPUser[] vpUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser vpUser : vpUsers) {
                ScClientController.instance().projectMemberChanged(projectId);
              }
            }

            // Deletes the link row and detaches it from both the group and the project.
            VPUserGroup_TWProjectDAO.deleteAndDissociate(entity);
          }

          @Override
          public void add(AdAccessProjectDTO dto) throws PersistentException {
            VPUserGroup_TWProject entity = VPUserGroup_TWProjectDAO.createVPUserGroup_TWProject();
            // The project is loaded by the DTO's twId, and update applies the commit flag before
            // the link is attached to the group.
            entity.settWProject(TWProjectDAO.loadByTwId(dto.getTwId()));
            update(entity, dto);

            group.vPUserGroup_TWProject.add(entity);
            addedProjectAccess.add(entity);

            if (InstanceConfig.isCloudOrEmbedded()) {
              long size = SizeUnits.toKilobytes(1024L);
              // Charges 1024 units, converted to kilobytes, to the newly linked project's disk
              // usage.
              InstanceConfig.getInstance().getEmbeddedServer().accumulateProjectDiskUsage(entity.gettWProject(), size, 'p', true);
            }

            int projectId = entity.gettWProject() != null ? entity.gettWProject().getProjectId() : 0;
            if (projectId > 0 && entity.gettWProject().getTasifier()) {
              VPUser[] vpUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser vpUser : vpUsers) {
                ProjectTaskScheduler scheduler = new ProjectTaskScheduler(vpUser.getInfo().getUserInfoId(), null);
                scheduler.schedule(new Integer[]{ projectId });
              }
            }

            if (entity.gettWProject().getPublisher()) {
              VPUser[] vpUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser vpUser : vpUsers) {
                BackgroundServices.getInstance().notifyUser(vpUser.getInfo().getUserInfoId());
              }
            }

            if (entity.gettWProject().getUeXceler()) {
              VPUser[] ueUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser ueUser : ueUsers) {
                com.vp.vpserver.server.uexceler.rest.ProjectResource.memberProjectChanged(
                    ueUser.getInfo().getUserInfoId(),
                    true,
                    entity.gettWProject() != null ? entity.gettWProject().getTwId() : null
                );
              }
            }

            if (projectId > 0 && entity.gettWProject().getScrum()) {
              VPUser[] vpUsers = entity.getvPUserGroup().users.toArray();
              for (VPUser vpUser : vpUsers) {
                ScClientController.instance().projectMemberChanged(projectId);
              }
            }
          }

          @Override
          public void update(VPUserGroup_TWProject entity, AdAccessProjectDTO dto) {
            // The DTO's commit flag sets the link's update permission; this runs for matched links
            // and for each new link.
            entity.setUpdateProject(dto.isCommit());
          }

          @Override
          public boolean equals(VPUserGroup_TWProject info, AdAccessProjectDTO dto) {
            // Links are matched to DTOs by project twId. Links reaching here were filtered earlier
            // to have a project.
            return info.gettWProject().getTwId().equals(dto.getTwId());
          }
        }
    );

    // Report the member size change
    if (size != 0 && InstanceConfig.isCloudOrEmbedded()) {
      InstanceConfig.getInstance().getEmbeddedServer().accumulateOrganizationDiskUsage(size, true);
    }
  }

  /**
   * Soft-deletes each group named in the body by setting its deleted flag; rows stay in the
   * database. Unknown twIds are skipped.
   */
  @DELETE
  @Consumes(MediaType.APPLICATION_JSON)
  public void deleteGroups(final String[] twIds) {
    checkLogin(request, false);
    checkTeamwork(request, "Delete user");

    PersistentTransaction tx = null;

    try {
      tx = VPServerDesignPersistentManager.instance().getSession().beginTransaction();

      boolean hasChanged = false;
      for (String twId : twIds) {
        VPUserGroup group = VPUserGroupDAO.loadByTwId(twId);
        if (group != null) {
          group.setDeleted(true);
          if (VPUserGroupDAO.save(group)) hasChanged = true;
        }
      }

      // The commit runs only if at least one save reported success.
      if (hasChanged) tx.commit();
    } catch (Throwable ex) {
      if (tx != null) {
        try {
          tx.rollback();
        } catch (PersistentException ex2) {
          Log2.error(ex2);
        }
      }
      Log2.warn(ex);
      throw new InternalServerErrorException("Failure on delete groups");
    }
  }

  /**
   * Builds the list-row DTO; a null LDAP flag is shown as false. Counts are filled in by the
   * caller.
   */
  private AdGroupDTO toGroupDTO(VPUserGroup group) {
    AdGroupDTO dto = new AdGroupDTO();
    dto.setTwId(group.getTwId());
    dto.setName(group.getName());
    dto.setLdap(group.getLdap() != null && group.getLdap());
    return dto;
  }

  private AdAccessProjectDTO toAccessProjectDTO(VPUserGroup_TWProject entity) {
    AdAccessProjectDTO accessDTO = new AdAccessProjectDTO();
    TWProject twProject = entity.gettWProject();
    accessDTO.setName(twProject.getDisplayName());
    // The folder id is null when the project sits in no folder.
    accessDTO.setFolderId(twProject.getProjectFolder() != null ? Integer.valueOf(twProject.getProjectFolder().getId()) : null);
    accessDTO.setTwId(twProject.getTwId());
    accessDTO.setCommit(entity.getUpdateProject());
    return accessDTO;
  }

  /**
   * Builds the shared group query: ordered by name ignoring case, not deleted, within the LDAP
   * scope, and optionally active only. A non-blank query switches from paging to a
   * case-insensitive substring filter with no row limit. Paging applies only when from is not
   * null.
   */
  public static VPUserGroupCriteria createListGroupCriteria(
      boolean activeRequired, boolean ldap,
      Integer from, int maxResults,
      String query
  ) throws PersistentException {
    VPUserGroupCriteria criteria = new VPUserGroupCriteria();
    if (activeRequired) {
      criteria.Active.eq(true);
    }

    criteria.addOrder(Order.asc("Name").ignoreCase());
    criteria.Deleted.eq(false);

    if (ldap) {
      criteria.ldap.eq(true);
    } else {
      criteria.add(Restrictions.or(Restrictions.eq("ldap", false), Restrictions.isNull("ldap")));
    }

    // The raw query text goes inside the wildcards unchanged, so any % or _ it holds also acts as
    // a wildcard.
    if (query != null && query.trim().length() > 0) {
      criteria.Name.ilike("%" + query + "%");
    } else if (from != null) {
      criteria.setFirstResult(from);
      criteria.setMaxResults(maxResults);
    }
    return criteria;
  }
}
