package com.welvaren.service.editor;

import com.welvaren.model.editor.form.ContainerRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.util.GenericCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.ActivitiListener;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FieldExtension;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.FlowNode;
import org.activiti.bpmn.model.ImplementationType;
import org.activiti.bpmn.model.SequenceFlow;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.SubProcess;
import org.activiti.bpmn.model.UserTask;

/*
 * Contains various utility methods applying to Activiti Editor models
 */
public class ModelUtil {
	
	public final static String NAMESPACE = "http://welvaren.com/modeler";
	public final static String METADATA_EXECUTION_LISTENER_CLASS = "com.welvaren.runtime.activiti.MetadataExecutionListener";
	public final static String CONTENT_PROCESSOR_EXECUTION_LISTENER_CLASS = "com.welvaren.runtime.activiti.ContentProcessorExecutionListener";
	
	/*
	 * Adds metadata and content processor execution listeners to all relevant elements in the set of the chidren of a proceess
	 * or sub-process using the flowElements argument of this method. It analyzes the form attached to user tasks and start
	 * events to know if it has content attach fields and/or metadata definitions to be processed.
	 * If so, it will add the execution listeners to the direct successors of that task or event.
	 */
	public static void addContentRelatedExecutionListeners(Collection<FlowElement> flowElements, GenericCallback<FormDescription, String> formDescriptionCallback) {
		// Only children of this collection are visited. Sub processes are recursed into, so each
		// level's successors are looked up among that level's siblings only.
		for (FlowElement flowElement : flowElements) {
			if(flowElement instanceof UserTask) {
				UserTask userTask = (UserTask) flowElement;
				// The callback gets the raw form key, which may be null, and must return a
				// non-null description because it is dereferenced right away.
				FormDescription formDescription = formDescriptionCallback.call(userTask.getFormKey());
				addContentRelatedExecutionListener(userTask, flowElements, formDescription);
			}
			else if(flowElement instanceof StartEvent) {
				StartEvent startEvent = (StartEvent) flowElement;
				FormDescription formDescription = formDescriptionCallback.call(startEvent.getFormKey());
				addContentRelatedExecutionListener(startEvent, flowElements, formDescription);
			}
			else if(flowElement instanceof SubProcess) {
				SubProcess subProcess = (SubProcess) flowElement;
				addContentRelatedExecutionListeners(subProcess.getFlowElements(), formDescriptionCallback);
			}
		}
	}
	
	/*
	 * Handles a task or a start event
	 * using the flowElements argument of this method. The flowElements var
	 * contains this activity together with its siblings.
	 * 
	 * If the current activity form has 'attach' fields, metadata and 'attach'
	 * execution listeners are added to every activity targeted by an outgoing
	 * flow of the current activity that is also contained in the flowElements
	 * var
	 */
	public static void addContentRelatedExecutionListener(FlowNode currentActivity,
			Collection<FlowElement> flowElements,
			FormDescription formDescription) {
		
		// Metadata definitions alone never trigger anything here. Listeners are only added when
		// the form also has attach fields, and then metadata listeners are added too if present.
		if(formDescription.hasAttachFields()) {
			for (FlowElement flowElement : flowElements) {
				// Elements are matched by id, so ids are assumed unique within a level. Every
				// element sharing the id would have its flows scanned.
				if(flowElement.getId().equals(currentActivity.getId())) {
					List<SequenceFlow> outputs = ((FlowNode) flowElement).getOutgoingFlows();
					for (SequenceFlow output : outputs) {
						String targetRef = output.getTargetRef();
						// Flows with a null or empty target are skipped.
						if (targetRef != null && !targetRef.isEmpty()) {
							for (FlowElement candidateNextElement : flowElements) {
								if(candidateNextElement.getId().equals(targetRef)) {
									addContentRelatedExecutionListeners(candidateNextElement, formDescription);
									// Only the first element whose id equals the target receives
									// listeners.
									break;
								}
							}
						}
					}
				}
			}
		}
	}
	
	/*
	 * Same as for the preceding method, but here, candidateElement is known to be
	 * at least one of the direct successors of the current activity.
	 */
	public static void addContentRelatedExecutionListeners(FlowElement candidateElement,
			FormDescription formDescription) {
		if(candidateElement instanceof FlowNode) {
			Boolean contentProcessorListenerAdded = false;
			Boolean metadataProcessorListenerAdded = false;
			if(formDescription.hasAttachFields()) {
				Map<String, String> contentFieldExtensionsMap = new HashMap<String, String>();
				contentFieldExtensionsMap.put("externalContentHandler", "${externalContentHandler}");
				// Each listener is added at most once per element, so repeated runs or several
				// predecessors pointing at the same node do not duplicate it.
				contentProcessorListenerAdded = addUniqueExecutionListener(candidateElement, ModelUtil.CONTENT_PROCESSOR_EXECUTION_LISTENER_CLASS, 
						contentFieldExtensionsMap, true);
			}
			if(formDescription.hasMetadataDefinitions()) {
				Map<String, String> metadataFieldExtensionsMap = new HashMap<String, String>();
				metadataFieldExtensionsMap.put("metadataProcessorHandler", "${metadataProcessorHandler}");
				metadataProcessorListenerAdded = addUniqueExecutionListener(candidateElement, ModelUtil.METADATA_EXECUTION_LISTENER_CLASS,
						metadataFieldExtensionsMap, true);
			}
			// The node is made asynchronous only when a listener was newly added. A node that
			// already had both listeners keeps its current asynchronous flag.
			if(contentProcessorListenerAdded || metadataProcessorListenerAdded) {
				((FlowNode) candidateElement).setAsynchronous(true);
			}
		}
	}
	
	/**
	 * Returns true only when a new listener was appended. A null or empty class name, or one
	 * already present, gives false. mustIgnoreOnImport is unboxed and must not be null.
	 */
	protected static Boolean addUniqueExecutionListener(FlowElement candidateElement,
			String implementationClassName, 
			Map<String, String> fieldExtensionsMap, 
			Boolean mustIgnoreOnImport) {
		if(implementationClassName != null && !implementationClassName.isEmpty()) {
			List<ActivitiListener> executionListeners = candidateElement.getExecutionListeners();
			boolean alreadyHasListener = listenerExists(candidateElement, implementationClassName);
				
			if(!alreadyHasListener) {
				ActivitiListener executionListener = new ActivitiListener();
				// Bound to the "start" event, so the listener runs when the successor node starts.
				executionListener.setEvent("start");
				executionListener.setImplementation(implementationClassName);
				executionListener.setImplementationType(ImplementationType.IMPLEMENTATION_TYPE_CLASS);
				
				List<FieldExtension> fieldExtensions = new ArrayList<FieldExtension>();
				if(fieldExtensionsMap != null) {
					// HashMap iteration order is unspecified, so field extension order is not
					// stable when the map has more than one entry.
					for(String fieldExtensionKey: fieldExtensionsMap.keySet()) {
						String fieldExtensionValue = fieldExtensionsMap.get(fieldExtensionKey);
						FieldExtension fieldExtension = new FieldExtension();
						fieldExtension.setFieldName(fieldExtensionKey);
						fieldExtension.setExpression(fieldExtensionValue);
						fieldExtensions.add(fieldExtension);
					}
				}
				
				executionListener.setFieldExtensions(fieldExtensions);
				executionListeners.add(executionListener);
				candidateElement.setExecutionListeners(executionListeners);
				
				if(mustIgnoreOnImport) {
					// One marker extension element carrying the class name is added per listener
					// added, never for listeners that already existed.
					addExtensionElement("ignore-listener-on-import", implementationClassName, candidateElement);
				}
				
				return true;
			}
		}
		return false;
	}
	
	/*
	 * Checks if a candidate element contains already a listener having 
	 * the same implementation as the one passed as an argument
	 */
	public static boolean listenerExists(FlowElement candidateElement,
			String implementationClassName) {
		List<ActivitiListener> executionListeners = candidateElement.getExecutionListeners();
		boolean alreadyHasListener = false;
		if(executionListeners != null) {
			for(ActivitiListener activitiListener: executionListeners) {
				// equals is called on the argument, so a listener with a null implementation just
				// fails to match. The argument itself must not be null.
				if(implementationClassName.equals(activitiListener.getImplementation())) {
					alreadyHasListener = true;
					break;
				}
			}
		}
		// A null listener list counts as no listener.
		return alreadyHasListener;
	}
	
	/*
	 * Adds an extension element to a Flow node
	 * with the required value
	 */
	public static void addExtensionElement(String name, String value, FlowElement flowNode) {
		ExtensionElement extensionElement = new ExtensionElement();
		extensionElement.setNamespace(ModelUtil.NAMESPACE);
		// The prefix goes with NAMESPACE. Both are fixed for every element this class adds.
		extensionElement.setNamespacePrefix("modeler");
		extensionElement.setName(name);
		extensionElement.setElementText(value);
		flowNode.addExtensionElement(extensionElement);
	}
	
	/*
	 * Filters field representations matching a custom criterion
	 * and removes
	 * containers when they appear in the list. Any field nested in a container
	 * that is found to match the filter is included in the output list.
	 */
	public static List<FormFieldRepresentation> filterFields(
			List<FormFieldRepresentation> formFieldRepresentations,
			GenericCallback<Boolean, FormFieldRepresentation> filter) {
		List<FormFieldRepresentation> result = new ArrayList<FormFieldRepresentation>();
		// Null or empty input gives an empty list, never null.
		if(formFieldRepresentations != null && formFieldRepresentations.size() > 0) {
			for (FormFieldRepresentation fieldRepresentation: formFieldRepresentations) {
				// Containers are never in the result, whatever the filter says. Their nested
				// fields are flattened in at any depth through recursion.
				if(fieldRepresentation instanceof ContainerRepresentation) {
					Map<String, List<FormFieldRepresentation>> fieldMap = ((ContainerRepresentation) fieldRepresentation).getFields();
					if(fieldMap != null) {
						for(String fieldKey: fieldMap.keySet()) {
							result.addAll(filterFields(fieldMap.get(fieldKey), filter));
						}
					}
				}
				else {
					// A null filter keeps every non-container field.
					if(filter == null || filter.call(fieldRepresentation)) {
						result.add(fieldRepresentation);
					}
				}
			}
		}
		return result;
	}
}
