/*
 * Converts a kickstart human step into an Activiti UserTask and the BPMN elements around it.
 * createProcessArtifact hands off to createUserTask, which builds the task and passes it to
 * addFlowElement with the incoming flow condition. It then adds assignment (handleAssignment), the
 * form key and form reference data, variable mappings and a due date expression (handleDueDate).
 * Last, handleTimer adds an optional timer boundary event and its overdue path. Most choices are
 * stored twice: as task properties and as extension elements, many of them holding display data
 * such as names and emails. The timer path moves the conversion's last-activity id while it builds
 * the overdue branch and restores it at the end.
 */
package com.welvaren.service.editor.kickstart.conversion.step;

import com.welvaren.editor.json.converter.BpmnJsonConverterUtil;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.FormRepresentation;
import com.welvaren.model.editor.kickstart.EmailTemplateSource;
import com.welvaren.model.editor.kickstart.FlowCondition;
import com.welvaren.model.editor.kickstart.GotoStepDefinition;
import com.welvaren.model.editor.kickstart.HumanStepAssignment;
import com.welvaren.model.editor.kickstart.HumanStepAssignment.HumanStepAssignmentType;
import com.welvaren.model.editor.kickstart.HumanStepDefinition;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.kickstart.StepTimerAction;
import com.welvaren.model.editor.scope.VariableMappingRepresentation;
import com.welvaren.model.idm.LightGroupRepresentation;
import com.welvaren.model.idm.UserRepresentation;
import com.welvaren.service.api.GroupHierarchyCache;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.api.UserCache.CachedUser;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.activiti.bpmn.model.BoundaryEvent;
import org.activiti.bpmn.model.EndEvent;
import org.activiti.bpmn.model.ExclusiveGateway;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.ServiceTask;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.TerminateEventDefinition;
import org.activiti.bpmn.model.TimerEventDefinition;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Creates UserTask, boundary events and related flows and elements 
 * that are responsible to realize the human step definition.  
 */
@Component
public class HumanStepDefinitionConverter extends BaseStepDefinitionConverter<HumanStepDefinition, UserTask> {
    
    /**
     * Process variable name that markInitiatorUsed sets as the initiator on a plain start event.
     * The expression below reads that same variable, so the two values must stay in step.
     */
    public static final String DEFAULT_INITIATOR_VARIABLE = "initiator";
    public static final String DEFAULT_INITIATOR_ASSIGNEE_EXPRESSION = "${initiator}";
    
    protected ObjectMapper objectMapper = new ObjectMapper();
    
    /**
     * Delegate class run by the service task that the REASSIGN_TASK timer path creates. The
     * field-name constants below name the field extensions written onto that service task.
     */
    private static final String REASSIGN_DELEGATE_CLASSNAME        = "com.welvaren.runtime.activiti.KickstartAssignTaskDelegate";
    private static final String REASSIGN_DELEGATE_FIELD_ASSIGNEE    = "assignee";
    private static final String REASSIGN_DELEGATE_FIELD_TASK_DEF_KEY    = "taskDefinitionKey";
    private static final String REASSIGN_DELEGATE_FIELD_CANDIDATE_USER = "candidateUsers";
    private static final String REASSIGN_DELEGATE_FIELD_CANDIATE_GROUP = "candidateGroups";
    private static final String REASSIGN_DELEGATE_FIELD_FORM_FIELD_ASSIGNEE    = "formFieldAssignee";

    @Autowired
    protected GroupHierarchyCache groupHierarchyCache;
    
    /**
     * Used only by addAssigneeExtraElements, which looks up display data for a numeric assignee
     * id.
     */
    @Autowired
    protected UserCache userCache;
    
    /**
     * Declares HumanStepDefinition as the step type this converter handles.
     */
    @Override
    public Class<? extends StepDefinition> getHandledClass() {
        return HumanStepDefinition.class;
    }

    /**
     * Hook of the base converter; the whole artifact is built by createUserTask.
     */
    @Override
    protected UserTask createProcessArtifact(HumanStepDefinition stepDefinition, KickstartModelConversion conversion,
              FlowCondition sequenceFlowCondition) {
        
        UserTask userTask = createUserTask(stepDefinition, conversion, sequenceFlowCondition);
        
        return userTask;
    }
    
    /**
     * The order of steps matters. The email flag goes on before the task is passed to
     * addFlowElement. Assignment, form data, mappings and the due date follow. handleTimer runs
     * last, so the boundary event and the overdue path are added only after the user task itself.
     */
    protected UserTask createUserTask(HumanStepDefinition humanStepDefinition, KickstartModelConversion conversion, 
    		FlowCondition sequenceFlowCondition) {
    	
    	UserTask userTask = new UserTask();
        userTask.setId(humanStepDefinition.getId());
        userTask.setName(humanStepDefinition.getName());
        userTask.setDocumentation(humanStepDefinition.getDescription());
        addAllowSendEmailExtensionElement(humanStepDefinition.isAllowSendEmail(), humanStepDefinition.getEmailTemplateSource(), userTask);
        
        addFlowElement(conversion, userTask, true, sequenceFlowCondition);
        
        handleAssignment(humanStepDefinition, userTask, conversion);          

        // Form key rule: if the conversion's runtime form map has an entry for the editor form id,
        // the mapped value is used; otherwise the editor id itself is used. For example, form id
        // 12 mapped to 340 gives formKey "340", and an unmapped id 12 gives "12". With no form, or
        // a form without an id, the form key stays unset.
        if (humanStepDefinition.getFormDefinition() != null && humanStepDefinition.getFormDefinition().getId() != null) {
            if (conversion.getRuntimeFormMap() != null && conversion.getRuntimeFormMap().containsKey(humanStepDefinition.getFormDefinition().getId())) {
                userTask.setFormKey(String.valueOf(conversion.getRuntimeFormMap().get(humanStepDefinition.getFormDefinition().getId())));
            } else {
                userTask.setFormKey(String.valueOf(humanStepDefinition.getFormDefinition().getId()));
            }
        }
        // The reference elements need both an id and a name. A form that has an id but no name
        // still gets a form key above, but it gets no reference elements.
        FormRepresentation referencedForm = humanStepDefinition.getFormDefinition();
        if (referencedForm != null && referencedForm.getId() != null &&  referencedForm.getName() != null) {
            addExtensionElement("form-reference-id", String.valueOf(referencedForm.getId()), userTask);
            addExtensionElement("form-reference-name", referencedForm.getName(), userTask);
        }
        
        // A null or empty mapping list adds nothing to the task.
        if(humanStepDefinition.getVariablesmapping() != null && !humanStepDefinition.getVariablesmapping().isEmpty()){
        	
        	addVariableMappingForm(humanStepDefinition.getVariablesmapping(),userTask);
        }
        
        handleDueDate(humanStepDefinition, userTask, conversion);
        
        handleTimer(humanStepDefinition, userTask, conversion);
        
        return userTask;
    }
    
    /**
     * Writes one variablesMapping extension element per mapping, in list order. mappedVariable,
     * inProcessVariable, outProcessVariable and typeOfMapping are added as children only when
     * non-null. inVariableType and outVariableType are always added, whatever their value.
     */
    protected void addVariableMappingForm(List<VariableMappingRepresentation> variableMappingStepEditorRepresentation,UserTask userTask){
    		
    		for(VariableMappingRepresentation currentVariableMapping:variableMappingStepEditorRepresentation){
    			
    			ExtensionElement extensionElement = BpmnJsonConverterUtil.createModelerNodeExtensionElement("variablesMapping"); 
    			if(currentVariableMapping.getMappedVariable() !=  null)
    				extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler","mappedVariable",currentVariableMapping.getMappedVariable()));
    			if(currentVariableMapping.getInProcessVariable() !=  null)
    				extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler","inProcessVariable",currentVariableMapping.getInProcessVariable()));
    			if(currentVariableMapping.getOutProcessVariable() !=  null)
    				extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler","outProcessVariable",currentVariableMapping.getOutProcessVariable()));
    			 if(currentVariableMapping.getTypeOfMapping() !=  null)
    				extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler","typeOfMapping",currentVariableMapping.getTypeOfMapping()));   			
    			extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler","inVariableType",currentVariableMapping.getInVariableType()));
    			extensionElement.addChildElement(BpmnJsonConverterUtil.createModelerTextExtensionElement("modeler","outVariableType",currentVariableMapping.getOutVariableType()));
    			userTask.addExtensionElement(extensionElement);						
    		}
    }
    
    /**
     * Sets the initiator variable on the first start event that has no event definitions, then
     * stops. Start events that carry definitions are skipped, and if no start event qualifies
     * nothing is set. Calling this again only sets the same value on the same first qualifying
     * event, so several human steps may each call it.
     */
    protected void markInitiatorUsed(KickstartModelConversion conversion) {
        for (FlowElement flowElement : conversion.getProcess().getFlowElements()) {
            if (!(flowElement instanceof StartEvent)) {
                continue;
            }
            StartEvent startEvent = (StartEvent) flowElement;

            if (startEvent.getEventDefinitions().size() == 0) {
                // Simple start event that requires x to set as initiator, so
                // if not already done this is done now
                startEvent.setInitiator(getInitiatorVariable());
                break;
            }
        }
    }
    
    /**
     * Returns a new, mutable list of group ids as strings and skips groups with no id. Null or
     * empty input gives an empty list. The list has to be mutable because handleAssignment appends
     * field(id) tokens to it.
     */
    protected List<String> getIdsFromGroups(List<LightGroupRepresentation> groups) {
        List<String> result = new ArrayList<>();

        if (groups != null && groups.size() > 0) {
            for (LightGroupRepresentation group : groups) {
                if (group.getId() != null) {
                    result.add(group.getId().toString());
                }
            }
        }

        return result;
    }
    
    /**
     * Overridable hook. A subclass that returns a different variable should keep
     * getInitiatorExpression consistent with it.
     */
    protected String getInitiatorVariable() {
        return DEFAULT_INITIATOR_VARIABLE;
    }

    protected String getInitiatorExpression() {
        return DEFAULT_INITIATOR_ASSIGNEE_EXPRESSION;
    }
    
    /**
     * Picks exactly one branch by assignment type. USER, GROUP_MANAGER, INITIATOR and
     * GROUP_MANAGER_FOR_INITIATOR set a single assignee: an id, an email, or a
     * ${taskAssignmentBean...} expression evaluated at runtime. USERS and GROUPS set candidate
     * lists instead. Most branches also write the initiator-can-complete and
     * deactivate-user-task-reassignment flags. A null or unmatched type falls into the final
     * branch, which assigns the initiator.
     */
    protected void handleAssignment(HumanStepDefinition humanStepDefinition, UserTask userTask, KickstartModelConversion conversion) {

        if (humanStepDefinition.getAssignmentType() == HumanStepAssignment.HumanStepAssignmentType.USER) {

        	// For USER with an assignee, a non-null id wins over an email. An assignee with
        	// neither an id nor an email adds nothing. A USER assignment with neither an assignee
        	// nor an assignee field also leaves the task unassigned and writes no flags.
        	if (humanStepDefinition.getAssignment().getAssignee() != null) {
        		
        		Long assigneeId = humanStepDefinition.getAssignment().getAssignee().getId();
        		if (assigneeId != null) {
	        		userTask.setAssignee(String.valueOf(assigneeId));
	
	                // Only the id branch writes this marker and asks the user cache for display
	                // data. The email branch below records activiti-assignee-email instead.
	                addExtensionElement("activiti-idm-assignee", String.valueOf(true), userTask);
	
	                addInitiatorCanCompleteExtensionElement(humanStepDefinition.getAssignment(), userTask);
	                addDeactivateUserTaskReassignmentExtensionElement(humanStepDefinition.getAssignment(), userTask);
	                // Must run after setAssignee, because addAssigneeExtraElements reads the
	                // assignee back from the task and parses it as the user id.
	                addAssigneeExtraElements(userTask);
        		} else if (humanStepDefinition.getAssignment().getAssignee().getEmail() != null) {
        			userTask.setAssignee(humanStepDefinition.getAssignment().getAssignee().getEmail());
        			addExtensionElement("activiti-assignee-email", humanStepDefinition.getAssignment().getAssignee().getEmail(), userTask);
        			addInitiatorCanCompleteExtensionElement(humanStepDefinition.getAssignment(), userTask);
	                addDeactivateUserTaskReassignmentExtensionElement(humanStepDefinition.getAssignment(), userTask);
        		}
                
            } else if (humanStepDefinition.getAssignment().getAssigneeField() != null) {
            	String assigneeFieldId = humanStepDefinition.getAssignment().getAssigneeField().getId();
            	// The field id is quoted into the expression. For example, field id approver gives
            	// ${taskAssignmentBean.assignTaskToAssignee('approver', execution)}, which the
            	// engine evaluates when it creates the task.
            	userTask.setAssignee("${taskAssignmentBean.assignTaskToAssignee('"+assigneeFieldId+"', execution)}");

            	addExtensionElement("activiti-idm-assignee-field", assigneeFieldId, userTask);
            	addInitiatorCanCompleteExtensionElement(humanStepDefinition.getAssignment(), userTask);
            	addDeactivateUserTaskReassignmentExtensionElement(humanStepDefinition.getAssignment(), userTask);
            	
            	// use this to have a human readable info to activiti task
            	addExtensionElement("assignee-field-info-name", humanStepDefinition.getAssignment().getAssigneeField().getName(), userTask);
            }
            
        } else if (humanStepDefinition.getAssignmentType() == HumanStepAssignment.HumanStepAssignmentType.GROUP_MANAGER) {
        	if (humanStepDefinition.getAssignment().getGroupManager() != null) {
        		// Same pattern with the group id; for example, group 7 gives
        		// ${taskAssignmentBean.assignTaskToGroupManager('7', execution)}.
        		String groupId = String.valueOf(humanStepDefinition.getAssignment().getGroupManager().getId());
        		userTask.setAssignee("${taskAssignmentBean.assignTaskToGroupManager('"+groupId+"', execution)}");
        		
        		addExtensionElement("activiti-idm-group-manager", groupId, userTask);        		
        		
        		// use this to have a human readable info to activiti task
        		addExtensionElement("group-info-name", humanStepDefinition.getAssignment().getGroupManager().getName(), userTask);
        		
        	} else if (humanStepDefinition.getAssignment().getGroupManagerField() != null) {
        		FormFieldRepresentation field = humanStepDefinition.getAssignment().getGroupManagerField();
        		// Here the form field id, not a group id, is passed to the bean, which resolves
        		// the group from the field at runtime.
        		userTask.setAssignee("${taskAssignmentBean.assignTaskToGroupManagerForField('"+field.getId()+"', execution)}");
        		
        		addExtensionElement("activiti-idm-group-manager-field", field.getId(), userTask);

        		// use this to have a human readable info to activiti task
        		addExtensionElement("group-field-info-name", field.getName(), userTask);
        	}
        	// For GROUP_MANAGER these two flags are written even when neither a group manager nor
        	// a field is set. This differs from the USER branch, which writes them only inside its
        	// sub-branches.
        	addInitiatorCanCompleteExtensionElement(humanStepDefinition.getAssignment(), userTask);
        	addDeactivateUserTaskReassignmentExtensionElement(humanStepDefinition.getAssignment(), userTask);
        	
        } else if (humanStepDefinition.getAssignmentType() == HumanStepAssignment.HumanStepAssignmentType.USERS) {
        	
        	// Candidates are collected in order: ids of users that have one, emails of users
        	// without an id, then field(id) tokens. For example, user 3, an id-less user with
        	// email E, and field f1 give [3, E, field(f1)]. Users with neither an id nor an email
        	// are dropped.
        	List<String> candidateUsers = new ArrayList<>();
        	
        	if (CollectionUtils.isNotEmpty(humanStepDefinition.getCandidateUsers())) {
        		
        		List<String> emails = new ArrayList<>(humanStepDefinition.getCandidateUsers().size());
        	
	        	for (UserRepresentation user : humanStepDefinition.getCandidateUsers()) {
		        	if (user.getId() != null) {
		        		candidateUsers.add(String.valueOf(user.getId()));
	        		} else if (user.getEmail() != null) {
	        			candidateUsers.add(user.getEmail());
	        			emails.add(user.getEmail());
	        		}
		        }
        	
	        	// The emails are also recorded, comma-joined, in their own element. This happens
	        	// only when at least one user had no id.
	        	if (emails.size() > 0) {
	        		addExtensionElement("activiti-candidate-users-emails", StringUtils.join(emails, ","), userTask);
	        	}
        	}
        	
        	// append candidate user fields if any
        	if (CollectionUtils.isNotEmpty(humanStepDefinition.getCandidateUserFields())) {
        		for (FormFieldRepresentation field : humanStepDefinition.getCandidateUserFields()) {
        			if (field.getId() != null) {
        				candidateUsers.add("field("+field.getId()+")");
        			}
        		}
        	}
        	
        	// if one or more candidate users use form field, make sure to pass in 
        	// form fields as additional (delegated) expression at the end of the 
        	// candidate user list
        	
        	
        	if (candidateUsers.size() > 0) {
	            // With no candidates at all, the USERS branch sets nothing and records nothing,
	            // not even the completion flags.
	            addExtensionElement("activiti-idm-candidate-user", String.valueOf(true), userTask);
	            
	            // Once any candidate field exists, the whole list collapses into one expression
	            // entry. For example, [3, field(f1)] becomes the single candidate
	            // ${taskAssignmentBean.assignTaskToCandidateUsers('3,field(f1)', execution)}.
	            // Without fields, the plain ids and emails are set directly.
	            if (CollectionUtils.isNotEmpty(humanStepDefinition.getCandidateUserFields())) {
	            	String candidateUsersString = StringUtils.join(candidateUsers, ",");
	        		candidateUsersString = "${taskAssignmentBean.assignTaskToCandidateUsers('"+candidateUsersString+"', execution)}";
	        		// The same list object is cleared and reused, so afterwards it holds only the
	        		// expression.
	        		candidateUsers.clear();
	        		candidateUsers.add(candidateUsersString);
	        		userTask.setCandidateUsers(candidateUsers);
	            } else {
	            	userTask.setCandidateUsers(candidateUsers);
	            }
				
	            addInitiatorCanCompleteExtensionElement(humanStepDefinition.getAssignment(), userTask);
	            addDeactivateUserTaskReassignmentExtensionElement(humanStepDefinition.getAssignment(), userTask);
	            // Display data comes from the original user and field lists, not from the
	            // collapsed candidate list.
	            addUserAssignmentsExtraElements(humanStepDefinition.getCandidateUsers(), userTask);
	            addUserFieldsAssignmentsExtraElements(humanStepDefinition.getCandidateUserFields(), userTask);
        	}
        	
        } else if (humanStepDefinition.getAssignmentType() == HumanStepAssignment.HumanStepAssignmentType.GROUPS) {
            
            // GROUPS follows the USERS pattern, but groups have no email fallback: groups without
            // an id are dropped by getIdsFromGroups.
            List<String> candidateGroups = getIdsFromGroups(humanStepDefinition.getCandidateGroups());
            
            // append candidate group fields if any
        	if (CollectionUtils.isNotEmpty(humanStepDefinition.getCandidateGroupFields())) {
        		for (FormFieldRepresentation field : humanStepDefinition.getCandidateGroupFields()) {
        			if (field.getId() != null) {
        				candidateGroups.add("field("+field.getId()+")");
        			}
        		}
        	}

            if (candidateGroups.size() > 0) {
	            addExtensionElement("activiti-idm-candidate-group", String.valueOf(true), userTask);

	            // For example, group 4 plus field g1 gives the single candidate group
	            // ${taskAssignmentBean.assignTaskToCandidateGroups('4,field(g1)', execution)}.
	            if (CollectionUtils.isNotEmpty(humanStepDefinition.getCandidateGroupFields())) {
                    String candidateGroupsString = StringUtils.join(candidateGroups, ",");
                    candidateGroupsString = "${taskAssignmentBean.assignTaskToCandidateGroups('"+candidateGroupsString+"', execution)}";
                    candidateGroups.clear();
                    candidateGroups.add(candidateGroupsString);
                    userTask.setCandidateGroups(candidateGroups);
                } else {
                	userTask.setCandidateGroups(candidateGroups);
                }
                
                addInitiatorCanCompleteExtensionElement(humanStepDefinition.getAssignment(), userTask);
                addDeactivateUserTaskReassignmentExtensionElement(humanStepDefinition.getAssignment(), userTask);
                addGroupAssignmentsExtraElements(humanStepDefinition.getCandidateGroups(), userTask);
                addGroupFieldAssignmentsExtraElements(humanStepDefinition.getCandidateGroupFields(), userTask);
            }
        
        } else if (humanStepDefinition.getAssignmentType() == HumanStepAssignment.HumanStepAssignmentType.INITIATOR
             || humanStepDefinition.getAssignmentType() == HumanStepAssignment.HumanStepAssignmentType.GROUP_MANAGER_FOR_INITIATOR) {
            
        	// INITIATOR assigns the initiator variable itself. GROUP_MANAGER_FOR_INITIATOR asks
        	// the bean for the primary group manager of that initiator.
        	if (humanStepDefinition.getAssignmentType() == HumanStepAssignment.HumanStepAssignmentType.INITIATOR) {
            	userTask.setAssignee(getInitiatorExpression());
                addExtensionElement("activiti-idm-initiator", String.valueOf(true), userTask);
            } else {
            	userTask.setAssignee("${taskAssignmentBean.assignTaskToPrimaryGroupManagerForInitiator(execution)}");
                addExtensionElement("activiti-idm-primaryGroupManagerForInitiator", String.valueOf(true), userTask);
            }
            
            // Both expressions rely on the initiator being stored, so the plain start event must
            // carry the initiator variable.
            markInitiatorUsed(conversion);

            addExtensionElement("activiti-idm-assignee", String.valueOf(true), userTask);
            if (humanStepDefinition.getAssignment() != null) {
                // Unlike the other branches, this flag is written straight from the stored value
                // rather than through addInitiatorCanCompleteExtensionElement. When the assignment
                // object is null, neither flag is written.
                addExtensionElement("initiator-can-complete", String.valueOf(humanStepDefinition.getAssignment().getInitiatorCanCompleteTask()), userTask);
                addDeactivateUserTaskReassignmentExtensionElement(humanStepDefinition.getAssignment(), userTask);
                
                // The display data here is taken from the definition itself rather than from the
                // user cache, and it is written without the empty checks used in
                // addAssigneeExtraElements.
                if (humanStepDefinition.getAssignment().getAssignee() != null) {
                	addExtensionElement("assignee-info-email", humanStepDefinition.getAssignment().getAssignee().getEmail(), userTask);
                	addExtensionElement("assignee-info-firstname", humanStepDefinition.getAssignment().getAssignee().getFirstName(), userTask);
	                addExtensionElement("assignee-info-lastname", humanStepDefinition.getAssignment().getAssignee().getLastName(), userTask);
	                addExtensionElement("assignee-info-externalid", humanStepDefinition.getAssignment().getAssignee().getExternalId(), userTask);
                }
            }
            
        } else {
        	// No assignment type set, assigning to initiator as per default behaviour
        	userTask.setAssignee(getInitiatorExpression());
        	// The flags are fixed for the default: the initiator may complete, and reassignment is
        	// not deactivated.
        	addExtensionElement("initiator-can-complete", "true", userTask);
	        addExtensionElement("deactivate-user-task-reassignment", "false", userTask);
        	markInitiatorUsed(conversion);
        }
    }
    
    /**
     * Only a numeric assignee, that is an id, is looked up; email and expression assignees are
     * skipped by the number check. A cache miss adds nothing. Each of email, first name, last name
     * and external id is written only when non-empty.
     */
    protected void addAssigneeExtraElements(UserTask userTask) {
    	
    	if (NumberUtils.isNumber(userTask.getAssignee())) {
        	
        	CachedUser user = userCache.getUser(Long.parseLong(userTask.getAssignee()));
        	
        	if (user != null && user.getUser() != null) {
        	
        		String email = user.getUser().getEmail();
        		if (StringUtils.isNotEmpty(email))  {
        			addExtensionElement("assignee-info-email", email, userTask);
    			}

        		String firstName = user.getUser().getFirstName();
        		if (StringUtils.isNotEmpty(firstName))  {
    				addExtensionElement("assignee-info-firstname", firstName, userTask);
    			}

    			String lastName = user.getUser().getLastName();
    			if (StringUtils.isNotEmpty(lastName))  {
    				addExtensionElement("assignee-info-lastname", lastName, userTask);
    			}

    			String externalId = user.getUser().getExternalId();
    			if (StringUtils.isNotEmpty(externalId))  {
    				addExtensionElement("assignee-info-externalid", externalId, userTask);
    			}
        	}
    	}
    }
    
    /**
     * Keys carry the user id as a suffix; for example, user 3 gets user-info-email-3. Users
     * without an id get no elements, so email-only candidates carry no display data here. Empty
     * values are skipped.
     */
    protected void addUserAssignmentsExtraElements(List<UserRepresentation> candidateUsers, UserTask userTask) {
    	
    	if (candidateUsers != null) {
    		
	    	for (UserRepresentation candidateUser : candidateUsers) {
	    		
	    		Long candidateUserId = candidateUser.getId();
	    		if (candidateUserId != null) {
		    		String email = candidateUser.getEmail();
	    			if (StringUtils.isNotEmpty(email))  {
	    				addExtensionElement("user-info-email-" + candidateUserId, email, userTask);
	    			}
	
	    			String firstName = candidateUser.getFirstName();
	        		if (StringUtils.isNotEmpty(firstName))  {
	    				addExtensionElement("user-info-firstname-" + candidateUserId, firstName, userTask);
	    			}
	
	    			String lastName = candidateUser.getLastName();
	    			if (StringUtils.isNotEmpty(lastName))  {
	    				addExtensionElement("user-info-lastname-" + candidateUserId, lastName, userTask);
	    			}
	
	    			String externalId = candidateUser.getExternalId();
	    			if (StringUtils.isNotEmpty(externalId))  {
	    				addExtensionElement("user-info-externalid-" + candidateUserId, externalId, userTask);
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Keys carry the field id as a suffix, such as user-field-info-name-f1. Null fields and empty
     * names are skipped.
     */
    protected void addUserFieldsAssignmentsExtraElements(List<FormFieldRepresentation> formFieldRepresentations, UserTask userTask) {
    	
    	if (formFieldRepresentations != null) {
    		
	    	for (FormFieldRepresentation candidateUserField : formFieldRepresentations) {
	    		
	    		if (candidateUserField != null) {
		    		String fieldName = candidateUserField.getName();
	    			if (StringUtils.isNotEmpty(fieldName))  {
	    				addExtensionElement("user-field-info-name-" + candidateUserField.getId(), fieldName, userTask);
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * The group name is written for every non-null group. The external id is written only when
     * non-empty. Both keys carry the group id as a suffix.
     */
    protected void addGroupAssignmentsExtraElements(List<LightGroupRepresentation> candidateGroups, UserTask userTask) {
    	
    	if (candidateGroups != null) {
    		
	    	for (LightGroupRepresentation candidateGroup : candidateGroups) {
	    		
	    		if (candidateGroup != null) {
		    		addExtensionElement("group-info-name-" + candidateGroup.getId(), candidateGroup.getName(), userTask);
		    		
		    		String externalId = candidateGroup.getExternalId();
	    			if (StringUtils.isNotEmpty(externalId))  {
	    				addExtensionElement("group-info-externalid-" + candidateGroup.getId(), externalId, userTask);
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * Same suffix pattern as the user fields: group-field-info-name-<field id>, written only for
     * non-empty names.
     */
    protected void addGroupFieldAssignmentsExtraElements(List<FormFieldRepresentation> candidateGroupFields, UserTask userTask) {
    	
    	if (candidateGroupFields != null) {
    		
	    	for (FormFieldRepresentation candidateGroupField : candidateGroupFields) {
	    		
	    		if (candidateGroupField != null) {
		    		String fieldName = candidateGroupField.getName();
	    			if (StringUtils.isNotEmpty(fieldName))  {
	    				addExtensionElement("group-field-info-name-" + candidateGroupField.getId(), fieldName, userTask);
	    			}
	    		}
	    	}
    	}
    }
    
    /**
     * At most one option applies. It is chosen by the exact, case-sensitive option string plus a
     * non-null source for that option; any other combination sets no due date. The calculation
     * type is subtract only for a case-insensitive "subtract"; anything else, null included,
     * becomes add. Each branch passes a prefix and a postfix to setUserTaskDueDate, which places
     * the six period numbers between them.
     */
    protected void handleDueDate(HumanStepDefinition humanStepDefinition, UserTask userTask, KickstartModelConversion conversion) {

        if ("field".equals(humanStepDefinition.getTaskDueDateOption()) && humanStepDefinition.getTaskDueDateField() != null) {
        	String calculationType = null;
        	if ("subtract".equalsIgnoreCase(humanStepDefinition.getTaskDueDateCalculationType())){
        		calculationType = "subtract";
        	} else {
        		calculationType = "add";
        	}
        	
            // Setting the duedate type and form field extension elements
            addExtensionElement("duedate-type", "field", userTask);
            addExtensionElement("duedate-calculation-type", calculationType, userTask);
            addExtensionElement("duedate-field-id", humanStepDefinition.getTaskDueDateField().getId(), userTask);
            addExtensionElement("duedate-field-name", humanStepDefinition.getTaskDueDateField().getName(), userTask);
            
            // For example, field d1, subtract, 2 days gives
            // ${taskDueDateBean.calculateDueDateWithField('d1','subtract',0,0,2,0,0,0,
            // execution)}.
            setUserTaskDueDate("${taskDueDateBean.calculateDueDateWithField('" + humanStepDefinition.getTaskDueDateField().getId() + "','" + calculationType + "',", ", execution)}", humanStepDefinition, userTask);
        
        } else if ("variable".equals(humanStepDefinition.getTaskDueDateOption()) && humanStepDefinition.getTaskDueDateVariable() != null) {
        	
        	String calculationType = null;
        	if ("subtract".equalsIgnoreCase(humanStepDefinition.getTaskDueDateCalculationType())){
        		calculationType = "subtract";
        	} else {
        		calculationType = "add";
        	}
        	
        	// Setting the duedate type and variable name extension elements
            addExtensionElement("duedate-type", "variable", userTask);
            addExtensionElement("duedate-calculation-type", calculationType, userTask);
            addExtensionElement("duedate-variable-name", humanStepDefinition.getTaskDueDateVariable().getProcessVariableName(), userTask);
            
            // Same shape, with the process variable name in place of the field id; for example,
            // ('deadline','add',0,0,0,4,0,0, execution).
            setUserTaskDueDate("${taskDueDateBean.calculateDueDateWithVariable('" + humanStepDefinition.getTaskDueDateVariable().getProcessVariableName() + "','" + calculationType + "',", ", execution)}", humanStepDefinition, userTask); 
        
        } else if ("static".equals(humanStepDefinition.getTaskDueDateOption()) && humanStepDefinition.getTaskDueDate() != null) {
            
        	// Setting the duedate type as a fixed value
            addExtensionElement("duedate-type", "fixed", userTask);
            
            // The static option ignores the calculation type. For example, 1 month and 2 days
            // gives ${taskDueDateBean.calculateDueDate(0,1,2,0,0,0)}.
            setUserTaskDueDate("${taskDueDateBean.calculateDueDate(", ")}", humanStepDefinition, userTask); 
        }
    }
    
    /**
     * Returns early for NONE, or when no duration, due field or due variable is set. Otherwise it
     * builds a timer and attaches a boundary event to the user task. It points the conversion's
     * last activity at that event, builds the overdue path for the chosen action, and then writes
     * back the saved id.
     */
    protected void handleTimer(HumanStepDefinition humanStepDefinition, UserTask userTask, KickstartModelConversion conversion) {
        
        if (StepTimerAction.NONE.equals(humanStepDefinition.getDueAction()) ||
        		(humanStepDefinition.getDueDuration() == null && humanStepDefinition.getDueField() == null && humanStepDefinition.getDueVariable() == null)) {
            return; // nothing to do.
        }

        
        TimerEventDefinition timerDef = new TimerEventDefinition();
        
        // A fixed duration takes precedence and becomes an ISO-8601 duration string. Otherwise the
        // due field id, or failing that the variable name, is wrapped as a date expression; for
        // example, variable deadline gives timeDate ${deadline}.
        if (humanStepDefinition.getDueDuration() != null) {
        	timerDef.setTimeDuration(humanStepDefinition.getDueDuration().toISO8601DurationString());
        
        } else {
	        StringBuilder expression = new StringBuilder();
	        String elementId = getTimerDueElementId(humanStepDefinition);
	        
	        // A null element id leaves the timer definition with neither a duration nor a date.
	        if (elementId != null) {
	        
		        expression.append("${");
	        	expression.append(elementId);	        	
	        	expression.append("}");
	            timerDef.setTimeDate(expression.toString());
	        }
        }
        
        BoundaryEvent timerEvent = new BoundaryEvent();
        // The event is listed on the user task and also points back to it through attachedToRef.
        // It is added to the conversion's current flow elements container, not nested in the task.
        userTask.getBoundaryEvents().add(timerEvent);
        timerEvent.setId(conversion.getUniqueNumberedId("boundaryEvent"));
        timerEvent.setAttachedToRef(userTask);
        timerEvent.addEventDefinition(timerDef);
        conversion.getFlowElementsContainer().addFlowElement(timerEvent);

        // Saved before the overdue path is built. The path's elements are added after the boundary
        // event, and END_TASK replaces this saved value with its join gateway. The value is
        // written back after the switch.
        String lastActivity = conversion.getLastActivityId();
        conversion.setLastActivityId(timerEvent.getId());

        switch (humanStepDefinition.getDueAction()) {

	        case END_PROCESS:
	
	            // An interrupting timer followed directly by a terminate end event, so an overdue
	            // task ends the whole process.
	            timerEvent.setCancelActivity(true);
	
	            TerminateEventDefinition terminateDef = new TerminateEventDefinition();
	            EndEvent terminateEnd = new EndEvent();
	            terminateEnd.addEventDefinition(terminateDef);
	            terminateEnd.setId(conversion.getUniqueNumberedId("terminateEndEvent"));
	
	            addFlowElement(conversion, terminateEnd, true, null);
	            break;
	
	        case END_TASK:
	
	            // An interrupting timer; the overdue steps are converted after the boundary event.
	            // If there is no goto among them, an exclusive gateway is added after those steps,
	            // with a sequence flow from the user task into it, so both exits meet there.
	            timerEvent.setCancelActivity(true);
	
	            conversion.convertSteps(humanStepDefinition.getOverdueSteps());
	
	            boolean gotoStepPresent = hasGotoStep(humanStepDefinition.getOverdueSteps());
	            if (!gotoStepPresent) {
	                ExclusiveGateway joinGateway = new ExclusiveGateway();
	                joinGateway.setId(conversion.getUniqueNumberedId("exclusiveGateway"));
	                addFlowElement(conversion, joinGateway, true, null);
	                addSequenceFlow(conversion, userTask.getId(), joinGateway.getId(), null);
	                // Replacing the saved id makes the main flow continue from the join gateway
	                // instead of the user task.
	                lastActivity = joinGateway.getId();
	            }
	            break;
	
	        case KEEP_TASK:
	
	            // A non-interrupting timer: the task stays open while the overdue steps run. That
	            // path ends in its own end event unless it contains a goto.
	            timerEvent.setCancelActivity(false);
	            conversion.convertSteps(humanStepDefinition.getOverdueSteps());
	            
	            boolean hasGotoStep = hasGotoStep(humanStepDefinition.getOverdueSteps());
	            
	            if (!hasGotoStep) {
	            	addEndEvent(humanStepDefinition, conversion);
	            }
	            
	            break;
	
	        case REASSIGN_TASK:
	
	            // A non-interrupting timer that runs a service task with the reassign delegate.
	            // The taskDefinitionKey field is set to the user task id so the delegate can find
	            // the task.
	            timerEvent.setCancelActivity(false);
	
	            // Create the service task that bean will assign the task again.
	            ServiceTask assignTask = new ServiceTask();
	            assignTask.setName("Reassign task");
	            assignTask.setId(conversion.getUniqueNumberedId("serviceTask"));
	            assignTask.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
	            assignTask.setImplementation(REASSIGN_DELEGATE_CLASSNAME);
	
	            FieldExtension taskDefinitionKey = new FieldExtension();
	            assignTask.getFieldExtensions().add(taskDefinitionKey);
	            taskDefinitionKey.setFieldName(REASSIGN_DELEGATE_FIELD_TASK_DEF_KEY);
	            taskDefinitionKey.setStringValue(userTask.getId());

	            // override default(=initiator) if needed.
	            HumanStepAssignment dueAssignment = humanStepDefinition.getDueAssignment();
	            boolean assignmentHandled = false;
	            
	            // INITIATOR and GROUP_MANAGER_FOR_INITIATOR are left to the fallback below. So is
	            // any type whose data is missing, such as USER with neither an assignee nor a
	            // field.
	            if (dueAssignment != null && !HumanStepAssignmentType.INITIATOR.equals(dueAssignment.getType()) && !HumanStepAssignmentType.GROUP_MANAGER_FOR_INITIATOR.equals(dueAssignment.getType())) {
	            	
		            if (dueAssignment.getType() == HumanStepAssignmentType.USER) {
		            	
		            	if (dueAssignment.getAssignee() != null) {
		                	// A direct assignee id is passed as a plain string field. The other
		                	// cases pass expression fields, which the engine evaluates.
		                	addFieldExtension(REASSIGN_DELEGATE_FIELD_ASSIGNEE, ""+dueAssignment.getAssignee().getId(), assignTask);
		                	assignmentHandled = true;
		                } else if (dueAssignment.getAssigneeField() != null) {
		                	// Field-based assignees use the separate formFieldAssignee field, not
		                	// the assignee field.
		                	addFieldExtensionExpression(REASSIGN_DELEGATE_FIELD_FORM_FIELD_ASSIGNEE, "${taskAssignmentBean.assignTaskToAssignee('"+dueAssignment.getAssigneeField().getId()+"', execution)}", assignTask);
		                	assignmentHandled = true;
		                }
		            	
		            } else if (dueAssignment.getType() == HumanStepAssignmentType.GROUP_MANAGER) {

		                if (dueAssignment.getGroupManager() != null) {
		                	addFieldExtensionExpression(REASSIGN_DELEGATE_FIELD_ASSIGNEE, "${taskAssignmentBean.assignTaskToGroupManager('"+dueAssignment.getGroupManager().getId()+"', execution)}", assignTask);
		                	assignmentHandled = true;
		                } else if (dueAssignment.getGroupManagerField() != null) {
		                	addFieldExtensionExpression(REASSIGN_DELEGATE_FIELD_ASSIGNEE, "${taskAssignmentBean.assignTaskToGroupManagerForField('"+dueAssignment.getGroupManagerField().getId()+"', execution)}", assignTask);
		                	assignmentHandled = true;
		                }
		            	
		            } else if (dueAssignment.getType() == HumanStepAssignmentType.USERS) {
		                
		                if ((dueAssignment.getCandidateUsers() != null && dueAssignment.getCandidateUsers().size() > 0) || 
		                		(dueAssignment.getCandidateUserFields() != null &&  dueAssignment.getCandidateUserFields().size() > 0)) {
		                	// Users and fields are joined into one string; for example, users 3
		                	// and 5 plus field f1 give 3,5,field(f1).
		                	addFieldExtension(REASSIGN_DELEGATE_FIELD_CANDIDATE_USER, getCandidateUserString(dueAssignment), assignTask);
		                	assignmentHandled = true;
		                }	            	
		            } else if (dueAssignment.getType() == HumanStepAssignmentType.GROUPS) {
		                
		                if ((dueAssignment.getCandidateGroups() != null && dueAssignment.getCandidateGroups().size() > 0) || 
		                		(dueAssignment.getCandidateGroupFields() != null && dueAssignment.getCandidateGroupFields().size() > 0)) {
		                	addFieldExtension(REASSIGN_DELEGATE_FIELD_CANDIATE_GROUP, getCandidateGroupString(dueAssignment), assignTask);
		                	assignmentHandled = true;
		                }
		                
		            } 
	            } 
	            
	            // markInitiatorUsed is needed on both fallback paths, because both expressions
	            // depend on the stored initiator.
	            if (!assignmentHandled) {
	            	// no other assignment applied: group manager of the initiator if requested, otherwise the initiator.
					if (dueAssignment != null && dueAssignment.getType() != null && HumanStepAssignmentType.GROUP_MANAGER_FOR_INITIATOR.equals(dueAssignment.getType())) {
						addFieldExtensionExpression(REASSIGN_DELEGATE_FIELD_ASSIGNEE, "${taskAssignmentBean.assignTaskToPrimaryGroupManagerForInitiator(execution)}", assignTask);
					} else {
						addFieldExtensionExpression(REASSIGN_DELEGATE_FIELD_ASSIGNEE, getInitiatorExpression(), assignTask);
					}
	                
	                markInitiatorUsed(conversion);
	            }
	            
	            // The flag is forced on while the service task and the end event are added, then
	            // set back to its earlier value, so the caller's setting is unchanged.
	            boolean initialUpdateActivityIdValue = conversion.isUpdateLastActivityEnabled();
	
	            conversion.setUpdateLastActivityEnabled(true);
	            addFlowElement(conversion, assignTask, true, null);
	
	            // Timer step connects to the end event
	            addEndEvent(humanStepDefinition, conversion);
	
	            conversion.setUpdateLastActivityEnabled(initialUpdateActivityIdValue);
	            break;
	
	        default:
	            // Reached for any other action value. The boundary event has already been added at
	            // this point.
	            throw new IllegalArgumentException("Timer action not implemented: " + humanStepDefinition.getDueAction());
        }

        // For the next step in the main flow, the last activity is
        // whatever was evaluated before this
        conversion.setLastActivityId(lastActivity);
	}
    
    /**
     * Field id takes precedence over the process variable name; the result is null when neither is
     * set.
     */
    private String getTimerDueElementId(HumanStepDefinition humanStepDefinition) {
    	
    	String elementId = null;
    	
    	 if (humanStepDefinition.getDueField() != null) {
         	elementId = humanStepDefinition.getDueField().getId();
         } else if (humanStepDefinition.getDueVariable() != null) {
         	elementId = humanStepDefinition.getDueVariable().getProcessVariableName();
         }
    	 
    	 return elementId;
    }
    
    /**
     * Returns true when any step is a GotoStepDefinition; null or empty lists give false. When it
     * is true, the callers skip the join gateway or end event.
     */
    protected boolean hasGotoStep(List<StepDefinition> steps) {
    	
    	boolean hasGotoStep = false;
    	
        // Check for a dangling path for the due timer
        if (CollectionUtils.isNotEmpty(steps)) {
        	for (StepDefinition step : steps) {
        		if (step instanceof GotoStepDefinition) {
	        		hasGotoStep = true;
	        		break;
        		}
        	}
        }
        
        return hasGotoStep;
    }
    
    /**
     * Parts that are not set default to 0 and get no extension element; each set part is recorded
     * as duedate-<unit>. With no due date object, all six parts are 0. For example, months 1 and
     * hours 4 give prefix + "0,1,0,4,0,0" + postfix.
     */
    protected void setUserTaskDueDate(String prefix, String postfix, HumanStepDefinition humanStepDefinition, UserTask userTask) {
    	
    	int years = 0;
		int months = 0;
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
    	
    	if (humanStepDefinition.getTaskDueDate() != null) {
			
			if (humanStepDefinition.getTaskDueDate().getYears() != null) {
				years = humanStepDefinition.getTaskDueDate().getYears();
				addExtensionElement("duedate-years", String.valueOf(years), userTask);
			}
			if (humanStepDefinition.getTaskDueDate().getMonths() != null) {
				months = humanStepDefinition.getTaskDueDate().getMonths();
				addExtensionElement("duedate-months", String.valueOf(months), userTask);
			}
			if (humanStepDefinition.getTaskDueDate().getDays() != null) {
				days = humanStepDefinition.getTaskDueDate().getDays();
				addExtensionElement("duedate-days", String.valueOf(days), userTask);
			}
			if (humanStepDefinition.getTaskDueDate().getHours() != null) {
				hours = humanStepDefinition.getTaskDueDate().getHours();
				addExtensionElement("duedate-hours", String.valueOf(hours), userTask);
			}
			if (humanStepDefinition.getTaskDueDate().getMinutes() != null) {
				minutes = humanStepDefinition.getTaskDueDate().getMinutes();
				addExtensionElement("duedate-minutes", String.valueOf(minutes), userTask);
			}
			if (humanStepDefinition.getTaskDueDate().getSeconds() != null) {
				seconds = humanStepDefinition.getTaskDueDate().getSeconds();
				addExtensionElement("duedate-seconds", String.valueOf(seconds), userTask);
			}
		}
    	
    	userTask.setDueDate(prefix + years + "," + months + "," + days + "," + hours + "," + minutes + "," + seconds + postfix);
    }
    
    /**
     * Writes allow-send-email as "true" for null or TRUE and as "false" otherwise. It then adds an
     * email-template element in the modeler namespace for the template or custom source type.
     */
    protected void addAllowSendEmailExtensionElement(Boolean allowSendEmail, EmailTemplateSource emailTemplateSource, UserTask task) {
    	
    	String value = null;
    	// An unset flag counts as allowed (HumanStepDefinition reports it as TRUE), so the template
    	// element below is written for it too.
    	if (allowSendEmail == null || allowSendEmail == Boolean.TRUE) {
            value = "true";
        } else {
            value = "false";
        }
        addExtensionElement("allow-send-email", value, task);
        
        // The template element requires a source and a non-null flag equal to TRUE. The type
        // "template" also needs a template object and stores its id and name as attributes. The
        // type "custom" stores the subject as an attribute and the body as element text. Any other
        // type adds nothing.
        if (emailTemplateSource != null && allowSendEmail != null && allowSendEmail == Boolean.TRUE) {
        	
        	if("template".equals(emailTemplateSource.getType())){
        		
	        	if(emailTemplateSource.getTemplate() != null){
        			
		    		ExtensionElement extensionElement = new ExtensionElement();
	                extensionElement.setNamespace("http://welvaren.com/modeler");
	                extensionElement.setNamespacePrefix("modeler");
	                extensionElement.setName("email-template");
	                ExtensionAttribute emailTemplateAttribute = new ExtensionAttribute("email-template-type");
	                emailTemplateAttribute.setValue("template");
	                extensionElement.addAttribute(emailTemplateAttribute);
	                emailTemplateAttribute = new ExtensionAttribute("email-template-id");
	                emailTemplateAttribute.setValue("" + emailTemplateSource.getTemplate().getId());
	                extensionElement.addAttribute(emailTemplateAttribute);
	                emailTemplateAttribute = new ExtensionAttribute("email-template-name");
	                emailTemplateAttribute.setValue(emailTemplateSource.getTemplate().getName());
	                extensionElement.addAttribute(emailTemplateAttribute);
	                
	                task.addExtensionElement(extensionElement);
	        	}
	            
        	} else if("custom".equals(emailTemplateSource.getType())){
        		
        		ExtensionElement extensionElement = new ExtensionElement();
                extensionElement.setNamespace("http://welvaren.com/modeler");
                extensionElement.setNamespacePrefix("modeler");
                extensionElement.setName("email-template");
                
                ExtensionAttribute emailTemplateAttribute = new ExtensionAttribute("email-template-type");
                emailTemplateAttribute.setValue("custom");
                extensionElement.addAttribute(emailTemplateAttribute);
                
                emailTemplateAttribute = new ExtensionAttribute("email-template-subject");
                emailTemplateAttribute.setValue(emailTemplateSource.getTemplateSubject());
                extensionElement.addAttribute(emailTemplateAttribute);
                
                // add the template as the element text
                extensionElement.setElementText(emailTemplateSource.getTemplateText());
                
                task.addExtensionElement(extensionElement);
        	}
            
        }
    }
    
    /**
     * A null assignment gives "false". A null flag on an existing assignment gives "true", as does
     * TRUE.
     */
    protected void addInitiatorCanCompleteExtensionElement(HumanStepAssignment assignment, UserTask task) {
    	
    	String value = null;
        if (assignment != null && (assignment.getInitiatorCanCompleteTask() == null || assignment.getInitiatorCanCompleteTask())) {
            value = "true";
        } else {
            value = "false";
        }
        addExtensionElement("initiator-can-complete", value, task);
    }

    /**
     * Same rule as above: a null assignment gives "false", and a null flag or TRUE gives "true".
     */
    protected void addDeactivateUserTaskReassignmentExtensionElement(HumanStepAssignment assignment, UserTask task) {
        String value = null;
        if (assignment != null && (assignment.getDeactivateUserTaskReassignment() == null || assignment.getDeactivateUserTaskReassignment())) {
            value = "true";
        } else {
            value = "false";
        }
        addExtensionElement("deactivate-user-task-reassignment", value, task);
    }
    
    /**
     * Group ids first, then field(id) tokens, comma-joined; an empty string when both lists are
     * absent or empty. For example, groups 4 and 9 plus field g1 give 4,9,field(g1).
     */
    private String getCandidateGroupString(HumanStepAssignment assignment) {

        List<String> candidates = new ArrayList<>();

        List<LightGroupRepresentation> candidateGroups = assignment.getCandidateGroups();
        if (candidateGroups != null) {
            for (LightGroupRepresentation group : candidateGroups) {
                candidates.add("" + group.getId());
            }
        }

        List<FormFieldRepresentation> candidateGroupFields = assignment.getCandidateGroupFields();
        if (candidateGroupFields != null) {
            for (FormFieldRepresentation field : candidateGroupFields) {
                candidates.add("field(" + field.getId() + ")");
            }
        }

        if (candidates.size() > 0) {
            return StringUtils.join(candidates, ",");
        } else {
            return "";
        }
    }
    
    /**
     * User ids first, then field(id) tokens, comma-joined; an empty string when there are no users
     * or fields. For example, user 3 alone gives 3.
     */
    private String getCandidateUserString(HumanStepAssignment assignment) {

        List<String> candidates = new ArrayList<>();

        List<UserRepresentation> candidateUsers = assignment.getCandidateUsers();
        if (candidateUsers != null) {
            for (UserRepresentation user : candidateUsers) {
                candidates.add("" + user.getId());
            }
        }

        List<FormFieldRepresentation> candidateUserFields = assignment.getCandidateUserFields();
        if (candidateUserFields != null) {
            for (FormFieldRepresentation field : candidateUserFields) {
                // let's include field id in string to let the delegate do expression resolution on field
                candidates.add("field(" + field.getId() + ")");
            }
        }

        if (candidates.size() > 0) {
            return StringUtils.join(candidates, ",");
        } else {
            return "";
        }
    }
    
    /**
     * Closes a timer path with a plain end event. It gets a numbered id from the conversion and is
     * added through addFlowElement like the other path elements.
     */
    protected void addEndEvent(HumanStepDefinition humanStepDefinition, KickstartModelConversion conversion) {
    	
    	EndEvent timerPathEnd = new EndEvent();
        timerPathEnd.setId(conversion.getUniqueNumberedId("endEvent"));
        addFlowElement(conversion, timerPathEnd, true, null);
    }
}
