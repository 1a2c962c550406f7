/*
 * Builds Activiti BPMN models from kickstart step definitions stored as editor JSON, and collects
 * the forms, sub processes and decision tables those definitions refer to. getBpmnModel first
 * parses the JSON through the storage handler. fillSubProcessMap and fillDecisionTableMap then
 * walk the steps and load the referenced models from the repository into two maps keyed by model
 * id. Both maps, plus an optional form id map, go to a conversion from the factory before convert
 * runs, and afterwards each process's flow elements get content related execution listeners,
 * decided per form key by reading that form model's JSON. getForms gathers form definitions either
 * from the kickstart steps or from numeric form keys on start events and user tasks of the main
 * BPMN process.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.domain.editor.Model;
import com.welvaren.domain.idm.User;
import com.welvaren.exception.FormValidationException;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableRepresentation;
import com.welvaren.model.editor.form.AttachFileFieldRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.MetaPropertyRepresentation;
import com.welvaren.model.editor.kickstart.ChoiceContainer;
import com.welvaren.model.editor.kickstart.ChoiceStepDefinition;
import com.welvaren.model.editor.kickstart.DecisionStepDefinition;
import com.welvaren.model.editor.kickstart.HumanStepDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelRepresentation;
import com.welvaren.model.editor.kickstart.StepDefinition;
import com.welvaren.model.editor.kickstart.StepDefinitionParent;
import com.welvaren.model.editor.kickstart.SubProcessDefinition;
import com.welvaren.model.editor.kickstart.SubProcessStepDefinition;
import com.welvaren.model.editor.stencil.StencilInfoDefinition;
import com.welvaren.repository.editor.ModelRepository;
import com.welvaren.security.SecurityUtils;
import com.welvaren.service.api.ModelService;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversion;
import com.welvaren.service.editor.kickstart.conversion.KickstartModelConversionFactory;
import com.welvaren.service.exception.ModelErrorException;
import com.welvaren.service.runtime.AlfrescoRuntimeFormService;
import com.welvaren.util.GenericCallback;
import com.welvaren.util.UserUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.bpmn.model.UserTask;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service bean whose collaborators are all field injected, so they are only set once the
 * container has built the instance.
 */
@Service
public class KickstartModelServiceImpl implements KickstartModelService {

  private final Logger logger = LoggerFactory.getLogger(KickstartModelServiceImpl.class);

  @Autowired
  protected KickstartModelStorageHandler storageHandler;

  @Autowired
  protected KickstartModelConversionFactory conversionFactory;

  @Autowired
  protected StencilSetService stencilSetService;

  @Autowired
  protected ModelService modelService;

  @Autowired
  protected ModelRepository modelRepository;

  @Autowired
  protected AlfrescoRuntimeFormService formStoreService;

  
  @Autowired
  protected AlfrescoDecisionTableService decisionTableService;

  @Autowired
  protected ObjectMapper objectMapper;
  
  /**
   * Decides which form fields count as upload fields for the content listener callback; being a
   * protected instance field, it can be replaced to change that choice.
   */
  protected GenericCallback<Boolean, FormFieldRepresentation> uploadFormFieldForExternalRepositoriesFilter = new FileUploadFormFieldFilter();

  /**
  * Returns a {@link KickstartModelDefinition} for the model, or null if no model definition is available
  */
  public KickstartModelDefinition getModelDefinition(AbstractModel model, boolean useReference) {
      // Null or empty editor JSON returns null without calling the storage handler, so callers
      // must handle a null definition.
      if (StringUtils.isNotEmpty(model.getModelEditorJson())) {
          return storageHandler.getDefinition(model.getModelEditorJson(), useReference, false);
      }
      return null;
  }

  /**
  * Returns a {@link KickstartModelDefinition} for the model, or null if no model definition is available
  */
  public KickstartModelDefinition getModelDefinition(String modelJson, boolean useReference) {
      // Same rule as the model variant: null or empty JSON yields null.
      if (StringUtils.isNotEmpty(modelJson)) {
          return storageHandler.getDefinition(modelJson, useReference, false);
      }
      return null;
  }

  /**
  * Returns a {@link BpmnModel} for the model, based on the {@link KickstartModelDefinition KickstartModelDefinition}, or throws an {@link ModelErrorException} in case no valid model definition is available.
  */
  public BpmnModel getBpmnModel(AbstractModel model) {
      // Unlike getModelDefinition, a missing definition here is an error rather than a null
      // result.
      if (StringUtils.isEmpty(model.getModelEditorJson())) {
          throw new ModelErrorException("The given model does not have a definition");
      }
      KickstartModelDefinition modelDefinition = storageHandler.getDefinition(model.getModelEditorJson(), true, false);
      
      // The maps are filled before conversion so the converter can resolve sub process and
      // decision table steps by referenced model id. The form map passed on is null, so no runtime
      // form map is set and the listener callback reads form keys as model ids directly.
      Map<Long, KickstartModelRepresentation> subProcessMap = new HashMap<Long, KickstartModelRepresentation>();
      Map<Long, DecisionTableDefinitionRepresentation> decisionTableMap = new HashMap<Long, DecisionTableDefinitionRepresentation>();
      fillSubProcessMap(model.getId(), modelDefinition, subProcessMap, decisionTableMap);
      return getBpmnModel(modelDefinition, model, null, subProcessMap, decisionTableMap);
  }

  /**
  * Returns a {@link BpmnModel} for the given {@link KickstartModelDefinition}, converted using the stencil set, name and description of the parent model.
  */
  public BpmnModel getBpmnModel(KickstartModelDefinition modelDefinition, AbstractModel parentModel, Map<Long, Long> formMap, Map<Long, KickstartModelRepresentation> subProcessMap, 
                                Map<Long, DecisionTableDefinitionRepresentation> decisionTableMap) {

      // Stencil info is loaded only for a positive stencil set id; for a null, zero or negative id
      // the conversion gets null stencil info.
      StencilInfoDefinition stencilInfoDefinition = null;
      if (parentModel.getStencilSetId() != null && parentModel.getStencilSetId() > 0L) {
          stencilInfoDefinition = stencilSetService.getStencilInfo( parentModel.getStencilSetId());
      }

      KickstartModelConversion disp = conversionFactory.createWorkflowDefinitionConversion(modelDefinition, stencilInfoDefinition, parentModel.getName(), parentModel.getDescription());
      
      // A null formMap leaves the conversion's runtime form map untouched.
      if (formMap != null) {
          disp.setRuntimeFormMap(formMap);
      }

      // All maps are set before convert is called; the sub process and decision table maps are
      // passed on without any check, even when empty.
      disp.setSubProcessMap(subProcessMap);
      
      disp.setDecisionTablesMap(decisionTableMap);
      
      disp.convert();

      // Add content related execution listeners for the form fields of the converted model
      addContentRelatedExecutionListeners(disp.getBpmnModel(), formMap);
      return disp.getBpmnModel();
  }

  /**
   * Lets ModelUtil attach listeners to the flow elements of each process. For one form key, the
   * callback below tells it whether the form has upload fields and whether any of them define
   * metadata columns.
   */
  protected void addContentRelatedExecutionListeners(BpmnModel bpmnModel, Map<Long, Long> formMap) {
      
      // Inverted so that form keys found in the BPMN can be mapped back to form model ids. For
      // example, formMap {10=55} becomes {55=10}, so key "55" loads model 10, while key "12" is
      // not in the map and loads model 12 directly.
      final Map<Long, Long> finalFormMap = invert(formMap);
      
      GenericCallback<FormDescription, String> formDescriptionCallback = new GenericCallback<FormDescription, String>() {
          
          @Override
          public FormDescription call(String formKey) {
              
              // Elements without a form key are described as having no attach fields and never
              // reach the repository.
              if (formKey == null || formKey.isEmpty()) {
                  return new FormDescription(false);
              }
              
              // A non-numeric form key makes Long.parseLong throw NumberFormatException, which
              // propagates out of the listener pass.
              Long modelId = Long.parseLong(formKey);
              if (finalFormMap != null && finalFormMap.containsKey(modelId)) {
                  modelId = finalFormMap.get(modelId);
              }
              
              // A key pointing at a missing model falls through to the same description as an
              // empty key.
              Model formModel = modelRepository.findById(modelId).orElse(null);
              
              if (formModel != null) {
                  
                  FormDefinitionRepresentation formDefinitionRepresentation = readFormDefinition(formModel);
                  
                  List<FormFieldRepresentation> formFieldRepresentations = formDefinitionRepresentation.getFields();

                  List<FormFieldRepresentation> attachFileFieldRepresentations = ModelUtil.filterFields(formFieldRepresentations, uploadFormFieldForExternalRepositoriesFilter);
                  
                  // Metadata is checked only on filtered fields that are
                  // AttachFileFieldRepresentation instances. The loop stops at the first one with
                  // a non-empty metadata column list, so the flag is true when at least one such
                  // field exists.
                  Boolean hasAttachFields = attachFileFieldRepresentations.size() > 0;
                  Boolean hasMetadataDefinitions = false;
                  for (FormFieldRepresentation fieldRepresentation : attachFileFieldRepresentations) {
                      if (fieldRepresentation instanceof AttachFileFieldRepresentation) {
                          List<MetaPropertyRepresentation> metaPropertyRepresentations = ((AttachFileFieldRepresentation) fieldRepresentation).getMetaDataColumnDefinitions();
                          if (metaPropertyRepresentations != null && metaPropertyRepresentations.size() > 0) {
                              hasMetadataDefinitions = true;
                              break;
                          }
                      }
                  }
                  
                  return new FormDescription(hasAttachFields, hasMetadataDefinitions);
              }
              
              return new FormDescription(false);
          }

          // Parse failures are logged with the form model id and rethrown as
          // FormValidationException, which aborts the whole listener pass rather than skipping
          // that form.
          protected FormDefinitionRepresentation readFormDefinition(Model formModel) {
              try {
                  return objectMapper.readValue(formModel.getModelEditorJson(), FormDefinitionRepresentation.class);
              } catch (IOException e) {
                  logger.error("Error reading form " + formModel.getId(), e);
                  throw new FormValidationException("Could not read form definition" + e.getMessage());
              }
          }

      };
      
      // Every process in the model is handled, not just the main process.
      for (org.activiti.bpmn.model.Process process : bpmnModel.getProcesses()) {
          ModelUtil.addContentRelatedExecutionListeners(process.getFlowElements(), formDescriptionCallback);
      }
  }
  
  /**
   * First collects decision tables for this definition, using parentId as the reference id. If a
   * sub process step exists anywhere in the step tree, the accessible models are fetched once, and
   * loopThroughStepsForSubProcesses loads each referenced sub process and calls back here for its
   * definition. This recursion gathers sub processes and decision tables at any depth into the
   * same two maps.
   */
  public void fillSubProcessMap(Long parentId, KickstartModelDefinition subProcessDefinition, Map<Long, KickstartModelRepresentation> subProcessMap, Map<Long, DecisionTableDefinitionRepresentation> decisionTableMap) {
      fillDecisionTableMap(parentId, subProcessDefinition, decisionTableMap);
      
      if (containsSubProcessStep(subProcessDefinition.getSteps())) {
          
          // Needs an authenticated current user, since its id and group ids drive the repository
          // query.
          User user = SecurityUtils.getCurrentUserObject();
          List<Long> groupIds = UserUtil.getGroupIds(user);
          // Get all models for the current user to find all possible sub processes
          List<Model> subProcessModels = modelRepository.findModelsByReferenceOrAccessibleBy(user.getId(), groupIds, 1, parentId, null);
          
          // Indexes the query results by id so each step's referenced sub process can be found
          // directly; ids the query did not return are skipped later.
          Map<Long, Model> subProcessModelMap = new HashMap<Long, Model>();
          for (Model subProcessModel : subProcessModels) {
              subProcessModelMap.put(subProcessModel.getId(), subProcessModel);
          }
          
          loopThroughStepsForSubProcesses(subProcessDefinition.getSteps(), subProcessMap, subProcessModelMap, decisionTableMap);
      }
  }
  
  /**
   * Only the top-level steps are inspected, both for the presence check and for the lookup;
   * decision steps inside choices or overdue steps are not gathered here.
   */
  public void fillDecisionTableMap(Long modelId, KickstartModelDefinition modelDefinition, Map<Long, DecisionTableDefinitionRepresentation> decisionTableMap) {
      if (containsDecisionStep(modelDefinition.getSteps())) {
          
          // Get all decision models
          List<Model> decisionTableModels = modelRepository.findModelsByModelTypeAndReferenceIdOrNullReferenceId(4, modelId);
          
          // The fetched models are indexed by id so each decision step can pick its table by the
          // id it references.
          if (CollectionUtils.isNotEmpty(decisionTableModels)) {
              Map<Long, Model> decisionTableModelMap = new HashMap<Long, Model>();
              for (Model decisionTableModel : decisionTableModels) {
                  decisionTableModelMap.put(decisionTableModel.getId(), decisionTableModel);
              }

              if (CollectionUtils.isNotEmpty(modelDefinition.getSteps())) {
                  for (StepDefinition step : modelDefinition.getSteps()) {
                      if (step instanceof DecisionStepDefinition) {
                          if (((DecisionStepDefinition) step).getDecisionTableDefinition() != null && ((DecisionStepDefinition) step).getDecisionTableDefinition().getId() != null) {
                              
                              // Ids already in the map are skipped, so a table used by several
                              // steps, or already loaded for a parent or sibling sub process, is
                              // built once and the first representation stays.
                              if (!decisionTableMap.containsKey(((DecisionStepDefinition) step).getDecisionTableDefinition().getId())) {
                                  
                                  // Add decision table to map
                                  Model decisionTableModel = decisionTableModelMap.get(((DecisionStepDefinition) step).getDecisionTableDefinition().getId());
                                  DecisionTableRepresentation decisionTableRepresentation = decisionTableService.createDecisionTableRepresentation(decisionTableModel);
                                  decisionTableMap.put(((DecisionStepDefinition) step).getDecisionTableDefinition().getId(), decisionTableRepresentation.getDecisionTableDefinition());
                              }
                          }
                      }
                      
                  }
              }
          }
      }
  }
  
  /**
   * Walks the step tree and dispatches on step type. A sub process step whose referenced id is
   * among the accessible models is parsed, wrapped with its model in a
   * KickstartModelRepresentation, stored under that id and processed through fillSubProcessMap.
   * Human steps recurse into their overdue steps, choice steps recurse into each choice's steps,
   * and other step types are ignored.
   */
  protected void loopThroughStepsForSubProcesses(List<StepDefinition> steps, Map<Long, KickstartModelRepresentation> subProcessMap, 
          Map<Long, Model> subProcessModelMap, Map<Long, DecisionTableDefinitionRepresentation> subProcessDecisionTableMap) {
      for (StepDefinition step : steps) {
          if (step instanceof SubProcessStepDefinition) {
              SubProcessStepDefinition subProcessStep = (SubProcessStepDefinition) step;
              if (subProcessStep.getSubProcessDefinition() != null && subProcessStep.getSubProcessDefinition().getId() != null) {
                  // Referenced sub processes that the repository query did not return are left out
                  // of the map without any error.
                  if (subProcessModelMap.containsKey(subProcessStep.getSubProcessDefinition().getId())) {
                      Model subProcessModel = subProcessModelMap.get(subProcessStep.getSubProcessDefinition().getId());

                      // Parsed with the same flags as the top-level definition in getBpmnModel.
                      KickstartModelDefinition subProcessDefinition = storageHandler.getDefinition(subProcessModel.getModelEditorJson(), true, false);
                      KickstartModelRepresentation modelRepresentaton = new KickstartModelRepresentation(subProcessModel);
                      modelRepresentaton.setDefinition(subProcessDefinition);
                      subProcessMap.put(subProcessStep.getSubProcessDefinition().getId(), modelRepresentaton);
                      
                      // Passes the sub process id as the new parent id, so the nested decision
                      // table and accessible model queries use that id.
                      fillSubProcessMap(subProcessStep.getSubProcessDefinition().getId(), subProcessDefinition, subProcessMap, subProcessDecisionTableMap);
                  }
              }
              
          } else if (step instanceof HumanStepDefinition) {
              HumanStepDefinition humanStep = (HumanStepDefinition) step;
              if (humanStep.getOverdueSteps() != null) {
                  loopThroughStepsForSubProcesses(humanStep.getOverdueSteps(), subProcessMap, subProcessModelMap, subProcessDecisionTableMap);
              }
              
          } else if (step instanceof ChoiceStepDefinition) {
              ChoiceStepDefinition choiceStep = (ChoiceStepDefinition) step;
              if (CollectionUtils.isNotEmpty(choiceStep.getChoices())) {
                  for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                      loopThroughStepsForSubProcesses(choiceContainer.getSteps(), subProcessMap, subProcessModelMap, subProcessDecisionTableMap);
                  }
              }
          }
      }
  }

  /**
   * Depth-first search that returns on the first sub process step found, looking inside choice
   * branches and the overdue steps of human steps. A null or empty list yields false, which also
   * covers human steps without overdue steps.
   */
  protected boolean containsSubProcessStep(List<StepDefinition> steps) {
      if (CollectionUtils.isNotEmpty(steps)) {
          for (StepDefinition stepDefinition : steps) {
              if (stepDefinition instanceof SubProcessStepDefinition) {
                  return true;
                  
              } else if (stepDefinition instanceof ChoiceStepDefinition) {
                  ChoiceStepDefinition choiceStep = (ChoiceStepDefinition) stepDefinition;
                  if (CollectionUtils.isNotEmpty(choiceStep.getChoices())) {
                      for (ChoiceContainer choiceContainer : choiceStep.getChoices()) {
                          if (containsSubProcessStep(choiceContainer.getSteps())) {
                              return true;
                          }
                      }
                  }

              } else if (stepDefinition instanceof HumanStepDefinition) {
                  HumanStepDefinition humanStep = (HumanStepDefinition) stepDefinition;
                  if (containsSubProcessStep(humanStep.getOverdueSteps())) {
                      return true;
                  }
              }
          }
      }
      return false;
  }
  
  /**
   * Scans only the given list and does not descend into choices or overdue steps.
   */
  protected boolean containsDecisionStep(List<StepDefinition> steps) {
      if (CollectionUtils.isNotEmpty(steps)) {
          for (StepDefinition stepDefinition : steps) {
              if (stepDefinition instanceof DecisionStepDefinition) {
                  return true;
              }
          }
      }
      return false;
  }

  /**
   * Keys forms by id in a LinkedHashMap so the returned list keeps discovery order. The branch
   * depends on the model type; any other type, or empty editor JSON, gives an empty list.
   */
  public List<FormDefinitionRepresentation> getForms(AbstractModel parentModel, User user) {
      Map<Long, FormDefinitionRepresentation> formMap = new LinkedHashMap<Long, FormDefinitionRepresentation>();
      
      if (StringUtils.isNotEmpty(parentModel.getModelEditorJson())) {
          
          if (parentModel.getModelType().equals(1)) {
              // For kickstart JSON the start form comes first, then the forms found while walking
              // the steps, each getting its id and name copied from the step's form reference. A
              // repeated id overwrites the earlier definition but keeps its first position.
              KickstartModelDefinition definition = storageHandler.getDefinition(parentModel.getModelEditorJson(), true, true);

              if (definition != null) {
                  if (definition.getStartForm() != null) {
                      formMap.put(definition.getStartForm().getId(), definition.getStartForm().getFormDefinition());
                      definition.getStartForm().getFormDefinition().setId(definition.getStartForm().getId());
                      definition.getStartForm().getFormDefinition().setName(definition.getStartForm().getName());
                  }

                  if (definition.getSteps() != null) {
                      for (StepDefinition step : definition.getSteps()) {
                          processForm(step, formMap);
                      }
                  }
              }

          } else if (parentModel.getModelType().equals(0)) {
              // For BPMN models only the main process is searched: start events first, then user
              // tasks. Forms are read from the repository by their numeric key.
              BpmnModel bpmnModel = modelService.getBpmnModel(parentModel, user, false);
              
              if (bpmnModel != null && CollectionUtils.isNotEmpty(bpmnModel.getProcesses())) {
                  List<StartEvent> startEvents = bpmnModel.getMainProcess().findFlowElementsOfType(StartEvent.class);
                  if (CollectionUtils.isNotEmpty(startEvents)) {
                      for (StartEvent startEvent : startEvents) {
                          // Empty or non-numeric keys are skipped, since processBpmnForms parses
                          // the key as a Long.
                          if (StringUtils.isNotEmpty(startEvent.getFormKey()) && NumberUtils.isNumber(startEvent.getFormKey())) {
                              processBpmnForms(startEvent.getFormKey(), formMap);
                          }
                      }
                  }
                  
                  List<UserTask> tasks = bpmnModel.getMainProcess().findFlowElementsOfType(UserTask.class);
                  if (CollectionUtils.isNotEmpty(tasks)) {
                      for (UserTask userTask : tasks) {
                          if (StringUtils.isNotEmpty(userTask.getFormKey()) && NumberUtils.isNumber(userTask.getFormKey())) {
                              processBpmnForms(userTask.getFormKey(), formMap);
                          }
                      }
                  }
              }
          }
      }
      
      // Returns a new list, so callers can change it without affecting the map.
      return new ArrayList<FormDefinitionRepresentation>(formMap.values());
  }
  
  /**
   * Loads each key's form model at most once: keys already in the map are skipped, and a missing
   * model, or one whose type is not 2, adds nothing. JSON that fails to parse is logged and that
   * form is left out, so the remaining forms are still collected.
   */
  protected void processBpmnForms(String strFormKey, Map<Long, FormDefinitionRepresentation> formMap) {
      Long formKey = Long.valueOf(strFormKey);
      
      if (!formMap.containsKey(formKey)) {
      
          Model formModel = modelRepository.findById(formKey).orElse(null);
          if (formModel != null && formModel.getModelType().equals(2)) {
              try {
                  FormDefinitionRepresentation form = objectMapper.readValue(formModel.getModelEditorJson(), FormDefinitionRepresentation.class);
                  form.setId(formModel.getId());
                  form.setName(formModel.getName());
                  formMap.put(formModel.getId(), form);
                  form.setId(formKey);
                  
              } catch (Exception e) {
                  logger.error("Error reading form " + formModel.getId(), e);
              }
          }
      }
  }
  
  /**
   * Adds a human step's form, with id and name copied from its form reference, then recurses into
   * the child steps of any StepDefinitionParent. This places a parent's form before its children's
   * forms.
   */
  protected void processForm(StepDefinition stepDefinition, Map<Long, FormDefinitionRepresentation> formMap) {
      if (stepDefinition instanceof HumanStepDefinition) {
          HumanStepDefinition humanStep = (HumanStepDefinition) stepDefinition;
          if (humanStep.getFormDefinition() != null) {
              formMap.put(humanStep.getFormDefinition().getId(), humanStep.getFormDefinition().getFormDefinition());
              humanStep.getFormDefinition().getFormDefinition().setId(humanStep.getFormDefinition().getId());
              humanStep.getFormDefinition().getFormDefinition().setName(humanStep.getFormDefinition().getName());
          }
      }

      if (stepDefinition instanceof StepDefinitionParent) {
          List<StepDefinition> children = ((StepDefinitionParent) stepDefinition).getChildSteps();
          // getChildSteps is iterated without a null check, so parent steps must return a list.
          for (StepDefinition child : children) {
              processForm(child, formMap);
          }
      }
  }
  
  /**
   * Reads only the top-level steps in step order, so nested sub process steps are not listed.
   * Returns an empty list when there is no definition or no steps.
   */
  public List<SubProcessDefinition> getSubProcessDefinitions(AbstractModel model) {
      List<SubProcessDefinition> subProcessStepDefinitions = new ArrayList<SubProcessDefinition>();

      KickstartModelDefinition definition = storageHandler.getDefinition(model.getModelEditorJson(), false, false);
      if (definition != null && definition.getSteps() != null) {
          for (StepDefinition stepDefinition : definition.getSteps()) {
              if (stepDefinition instanceof SubProcessStepDefinition) {
                  subProcessStepDefinitions.add(((SubProcessStepDefinition) stepDefinition).getSubProcessDefinition());
              }
          }
      }
      
      return subProcessStepDefinitions;
  }
  
  /**
   * Same top-level scan as getSubProcessDefinitions, collecting each decision step's table
   * definition in step order.
   */
  public List<DecisionTableRepresentation> getDecisionTableDefinitions(AbstractModel model) {
      List<DecisionTableRepresentation> decisionTableDefinitions = new ArrayList<DecisionTableRepresentation>();

      KickstartModelDefinition definition = storageHandler.getDefinition(model.getModelEditorJson(), false, false);
      if (definition != null && definition.getSteps() != null) {
          for (StepDefinition stepDefinition : definition.getSteps()) {
              if (stepDefinition instanceof DecisionStepDefinition) {
                  decisionTableDefinitions.add(((DecisionStepDefinition) stepDefinition).getDecisionTableDefinition());
              }
          }
      }
      
      return decisionTableDefinitions;
  }

  /**
   * Swaps keys and values; when two keys share a value, the entry seen later in the source map's
   * iteration order wins. A null map gives null, which the listener callback treats as no mapping.
   */
  protected <V, K> Map<V, K> invert(Map<K, V> map) {
      if (map == null) {
          return null;
      }
      
      Map<V, K> inv = new HashMap<V, K>();
      for (Map.Entry<K, V> entry : map.entrySet()) {
          inv.put(entry.getValue(), entry.getKey());
      }
      return inv;
  }
  
}
