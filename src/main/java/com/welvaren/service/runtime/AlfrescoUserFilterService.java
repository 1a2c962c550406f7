/*
 * Manages a user's saved task and process-instance filters: listing, fetching, creating, updating,
 * deleting and reordering them. Each filter is a UserFilter row whose type is "task" or "process"
 * and whose criteria are held as a JSON string. mapper turns that string into a typed
 * FilterRepresentation on reads (getFilterRepresentation) and back into JSON on writes
 * (saveUserFilter). Every lookup is scoped to the current user from SecurityUtils, and an app id
 * given for listing, ordering or creating is checked for read permission first. The task and
 * process methods mirror each other and share saveUserFilter and orderUserFilters, which take the
 * type as a parameter.
 */
package com.welvaren.service.runtime;

import com.welvaren.domain.runtime.UserFilter;
import com.welvaren.model.common.ResultListDataRepresentation;
import com.welvaren.model.runtime.FilterRepresentation;
import com.welvaren.model.runtime.ProcessInstanceFilterRepresentation;
import com.welvaren.model.runtime.TaskFilterRepresentation;
import com.welvaren.model.runtime.UserFilterOrderRepresentation;
import com.welvaren.model.runtime.UserFilterRepresentation;
import com.welvaren.model.runtime.UserProcessInstanceFilterRepresentation;
import com.welvaren.model.runtime.UserTaskFilterRepresentation;
import com.welvaren.repository.runtime.UserFilterRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.exception.BadRequestException;
import com.welvaren.service.exception.InternalServerErrorException;
import com.welvaren.service.exception.NotFoundException;
import com.welvaren.service.exception.NotPermittedException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AlfrescoUserFilterService {
  
  @Autowired
  protected UserFilterRepository userFilterRepository;
  
  @Autowired
  protected PermissionService permissionService;
  
  @Autowired
  protected ObjectMapper mapper;
  
  public ResultListDataRepresentation<UserTaskFilterRepresentation> getUserTaskFilters(Long appId) {
    // A null appId skips the permission check and is passed unchanged to the repository query.
    if (appId != null && !permissionService.hasReadPermissionOnRuntimeApp(SecurityUtils.getCurrentUserObject(), appId)) {
      throw new NotPermittedException();
    }
    // Results arrive sorted by index ascending, so the returned list keeps the user's chosen
    // order.
    List<UserFilter> userFilters = userFilterRepository.findByUserIdAndTypeAndAppIdOrderByIndexAsc(SecurityUtils.getCurrentUserObject().getId(), "task", appId); 
   List<UserTaskFilterRepresentation> taskFilters = new ArrayList<>();
    for (UserFilter userFilter : userFilters) {
      UserTaskFilterRepresentation userTaskFilterRepresentation = new UserTaskFilterRepresentation(userFilter);
      // Each stored JSON string is parsed into a TaskFilterRepresentation; one malformed string
      // aborts the whole listing with InternalServerErrorException.
      userTaskFilterRepresentation.setFilter(getFilterRepresentation(userFilter.getFilter(), TaskFilterRepresentation.class));
      taskFilters.add(userTaskFilterRepresentation);
    }
    return new ResultListDataRepresentation<>(taskFilters);
  }
  
  public UserTaskFilterRepresentation getUserTaskFilter(Long userFilterId) {
    UserFilter userFilter = userFilterRepository.findById(userFilterId).orElse(null);
    // A missing id, a filter of the other type and another user's filter all give the same
    // NotFoundException, so the caller cannot tell which case occurred.
    if (userFilter == null || !"task".equals(userFilter.getType()) 
        || !SecurityUtils.getCurrentUserObject().getId().equals(userFilter.getUserId())) {
      throw new NotFoundException("User has no task filter with id " + userFilterId);
    }
    UserTaskFilterRepresentation userTaskFilterRepresentation = new UserTaskFilterRepresentation(userFilter);
    userTaskFilterRepresentation.setFilter(getFilterRepresentation(userFilter.getFilter(), TaskFilterRepresentation.class));
    return userTaskFilterRepresentation;
  }
  
  public UserTaskFilterRepresentation createUserTaskFilter(UserTaskFilterRepresentation userTaskFilterRepresentation) {
    // A null id makes saveUserFilter take its create path; the representation's type is stored as
    // given, so it decides the new filter's type.
    return new UserTaskFilterRepresentation(saveUserFilter(null, userTaskFilterRepresentation));
  }
  
  public UserTaskFilterRepresentation updateUserTaskFilter(Long userFilterId, UserTaskFilterRepresentation userTaskFilterRepresentation) {
    // The update path rejects the id with NotFoundException unless the stored filter has the
    // representation's type and belongs to the current user.
    return new UserTaskFilterRepresentation(saveUserFilter(userFilterId, userTaskFilterRepresentation));
  }
  
  public void deleteUserTaskFilter(Long userFilterId) {
    UserFilter userFilter = userFilterRepository.findById(userFilterId).orElse(null);
    // Same ownership and type check as getUserTaskFilter; nothing is deleted unless it passes.
    if (userFilter == null || !"task".equals(userFilter.getType()) 
        || !SecurityUtils.getCurrentUserObject().getId().equals(userFilter.getUserId())) {
      throw new NotFoundException("User has no task filter with id " + userFilterId);
    }
    userFilterRepository.deleteById(userFilterId);
  }
  
  public void orderUserTaskFilters(UserFilterOrderRepresentation filterOrder) {
    orderUserFilters(filterOrder, "task");
  }
  
  /**
   * Rewrites the index of the current user's filters of the given type and app so they follow
   * filterOrder. Ids in the request that are not among those filters are ignored, repeated ids
   * count once, and filters the request omits keep their relative order after the listed ones.
   * Example: stored ids 5, 7, 9 at indexes 0, 1, 2 and order [9, 3, 9, 5] give existingIds [5, 9],
   * unOrderedIds [7] and orderedlist [9, 5, 7], so 9 gets index 0, 5 gets 1 and 7 gets 2.
   */
  public void orderUserFilters(UserFilterOrderRepresentation filterOrder, String type) {
    if (filterOrder.getAppId() != null && !permissionService.hasReadPermissionOnRuntimeApp(SecurityUtils.getCurrentUserObject(), filterOrder.getAppId())) {
      throw new NotPermittedException();
    }
    List<UserFilter> userFilters = userFilterRepository.findByUserIdAndTypeAndAppIdOrderByIndexAsc(SecurityUtils.getCurrentUserObject().getId(),
        type, filterOrder.getAppId());
    List<Long> existingIds = new ArrayList<>();
    List<Long> unOrderedIds = new ArrayList<>();
    List<Long> orderedlist = new ArrayList<>();
    for (UserFilter userFilter : userFilters) {
      if (filterOrder.getOrder().contains(userFilter.getId())) {
        existingIds.add(userFilter.getId());
      } else {
        unOrderedIds.add(userFilter.getId());
      }
    }
    for (Long userFilterId : filterOrder.getOrder()) {
      // Walking the request rather than the stored list lets the request decide the order; the
      // contains check on orderedlist drops repeats.
      if (existingIds.contains(userFilterId) && !orderedlist.contains(userFilterId)) {
        orderedlist.add(userFilterId);
      }
    }
    // Appending the unlisted filters puts every stored filter into orderedlist, so each one
    // receives an index.
    orderedlist.addAll(unOrderedIds);
    
    saveUserFilterOrder(userFilters, orderedlist);
  }
  
  /**
   * Sets each filter's index to its position in orderedUserFilterIds and saves only the filters
   * whose index changed. A filter absent from the list gets indexOf's -1.
   */
  public void saveUserFilterOrder(List<UserFilter> userFilters, List<Long> orderedUserFilterIds) {
    for (UserFilter userFilter : userFilters) {
      int index = orderedUserFilterIds.indexOf(userFilter.getId());
      if (userFilter.getIndex().intValue() != index) {
        userFilter.setIndex(index);
        userFilterRepository.save(userFilter);
      }
    }
  }
  
  public ResultListDataRepresentation<UserProcessInstanceFilterRepresentation> getUserProcessInstanceFilters(Long appId) {
    if (appId != null && !permissionService.hasReadPermissionOnRuntimeApp(SecurityUtils.getCurrentUserObject(), appId)) {
      throw new NotPermittedException();
    }
    // Same flow as getUserTaskFilters but for type "process", with the JSON parsed as
    // ProcessInstanceFilterRepresentation.
    List<UserFilter> userFilters = userFilterRepository.findByUserIdAndTypeAndAppIdOrderByIndexAsc(SecurityUtils.getCurrentUserObject().getId(), "process", appId); 
    List<UserProcessInstanceFilterRepresentation> processFilters = new ArrayList<>();
    for (UserFilter userFilter : userFilters) {
      UserProcessInstanceFilterRepresentation userProcessInstanceFilterRepresentation = new UserProcessInstanceFilterRepresentation(userFilter);
      userProcessInstanceFilterRepresentation.setFilter(getFilterRepresentation(userFilter.getFilter(), ProcessInstanceFilterRepresentation.class));
      processFilters.add(userProcessInstanceFilterRepresentation);
    }
    return new ResultListDataRepresentation<>(processFilters);
  }
  
  public UserProcessInstanceFilterRepresentation getUserProcessInstanceFilter(Long userFilterId) {
    UserFilter userFilter = userFilterRepository.findById(userFilterId).orElse(null);
    if (userFilter == null || !"process".equals(userFilter.getType()) 
        || !SecurityUtils.getCurrentUserObject().getId().equals(userFilter.getUserId())) {
      throw new NotFoundException("User has no process filter with id " + userFilterId);
    }
    UserProcessInstanceFilterRepresentation userProcessInstanceFilterRepresentation = new UserProcessInstanceFilterRepresentation(userFilter);
    userProcessInstanceFilterRepresentation.setFilter(getFilterRepresentation(userFilter.getFilter(), ProcessInstanceFilterRepresentation.class));
    return userProcessInstanceFilterRepresentation;
  }
  
  public UserProcessInstanceFilterRepresentation createUserProcessInstanceFilter(UserProcessInstanceFilterRepresentation userProcessInstanceFilterRepresentation) {
    return new UserProcessInstanceFilterRepresentation(saveUserFilter(null, userProcessInstanceFilterRepresentation));
  }
  
  public UserProcessInstanceFilterRepresentation updateUserProcessInstanceFilter(Long userFilterId, UserProcessInstanceFilterRepresentation userProcessInstanceFilterRepresentation) {
    return new UserProcessInstanceFilterRepresentation(saveUserFilter(userFilterId, userProcessInstanceFilterRepresentation));
  }
  
  public void deleteUserProcessInstanceFilter(Long userFilterId) {
    UserFilter userFilter = userFilterRepository.findById(userFilterId).orElse(null);
    if (userFilter == null || !"process".equals(userFilter.getType()) 
        || !SecurityUtils.getCurrentUserObject().getId().equals(userFilter.getUserId())) {
      throw new NotFoundException("User has no process filter with id " + userFilterId);
    }
    userFilterRepository.deleteById(userFilterId);
  }
  
  public void orderUserProcessInstanceFilters(UserFilterOrderRepresentation filterOrder) {
    orderUserFilters(filterOrder, "process");
  }
  
  
  
  /**
   * Parses a stored JSON filter string into the requested FilterRepresentation subtype; an
   * IOException from Jackson is rethrown as InternalServerErrorException.
   */
  protected <T extends FilterRepresentation> T getFilterRepresentation(String filter, Class<T> clazzRepresentation) {
    try {
      return mapper.readValue(filter, clazzRepresentation);
    } catch (IOException e) {
      throw new InternalServerErrorException("Error reading filter", e);
    }
  }
  
  /**
   * Creates a filter when userFilterId is null, otherwise updates the stored one, then saves and
   * returns the entity. On create, name and filter are required and userId is always the current
   * user. On update only a non-empty name, a non-empty icon and a non-null filter replace stored
   * values, while appId, type and index stay as they were.
   */
  protected <T extends FilterRepresentation> UserFilter saveUserFilter(Long userFilterId, UserFilterRepresentation<T> userFilterRepresentation) {
    UserFilter userFilter = null;
    if (userFilterId == null) { // Create case
      if (userFilterRepresentation.getName() == null || userFilterRepresentation.getName().isEmpty()) {
        throw new BadRequestException("filter name is required");
      }
      if (userFilterRepresentation.getFilter() == null) {
        throw new BadRequestException("filter params are required");
      }
      // Create checks read permission only when an app id is given.
      if (userFilterRepresentation.getAppId() != null && !permissionService.hasReadPermissionOnRuntimeApp(SecurityUtils.getCurrentUserObject(), userFilterRepresentation.getAppId())) {
        throw new NotPermittedException();
      }
      userFilter = new UserFilter();
      userFilter.setUserId(SecurityUtils.getCurrentUserObject().getId());
      userFilter.setAppId(userFilterRepresentation.getAppId());
      userFilter.setType(userFilterRepresentation.getType());
      // Without an explicit index the new filter goes last: with three existing filters of this
      // user, type and app, the count gives index 3, one past the highest index 2 that a reorder
      // leaves.
      if (userFilterRepresentation.getIndex() != null) {
        userFilter.setIndex(userFilterRepresentation.getIndex());
      } else {
        // Calculate index given to the new filter
        userFilter.setIndex(userFilterRepository.countByUserIdAndTypeAndAppId(SecurityUtils.getCurrentUserObject().getId(),
            userFilterRepresentation.getType(), userFilterRepresentation.getAppId()).intValue());
      }
    } else { // Edit case
      userFilter = userFilterRepository.findById(userFilterId).orElse(null);
      // The type compared here comes from the representation, which the task and process wrappers
      // pass through unchanged.
      if (userFilter == null || !userFilterRepresentation.getType().equals(userFilter.getType()) 
          || !SecurityUtils.getCurrentUserObject().getId().equals(userFilter.getUserId())) {
        throw new NotFoundException("User has no " + userFilterRepresentation.getType() + " filter with id " + userFilterId);
      }
    }
    
    if (userFilterRepresentation.getName() != null && !userFilterRepresentation.getName().isEmpty()) {
      userFilter.setName(userFilterRepresentation.getName());
    }
    if (userFilterRepresentation.getIcon() != null && !userFilterRepresentation.getIcon().isEmpty()) {
      userFilter.setIcon(userFilterRepresentation.getIcon());
    }
    if (userFilterRepresentation.getFilter() != null) {
      try {
        // The criteria are stored as the JSON text Jackson writes, which getFilterRepresentation
        // later reads back.
        userFilter.setFilter(mapper.writeValueAsString(userFilterRepresentation.getFilter()));
      } catch (IOException e) {
        throw new InternalServerErrorException("Error writing filter", e);
      }
    }
    // Create and update both end in this save; the returned entity is what the wrappers convert
    // back into representations.
    userFilterRepository.save(userFilter);
    
    return userFilter;
  }
}
