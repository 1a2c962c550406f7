/*
 * Declares a kickstart-model service. It reads a model definition from a stored model or from raw
 * JSON, and builds a BpmnModel. It fills caller-supplied maps with referenced subprocesses and
 * decision tables. It also lists the forms, subprocess definitions and decision tables a model
 * uses.
 */
package com.welvaren.service.editor;

import com.welvaren.domain.editor.AbstractModel;
import com.welvaren.domain.idm.User;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.kickstart.KickstartModelDefinition;
import com.welvaren.model.editor.kickstart.KickstartModelRepresentation;
import com.welvaren.model.editor.kickstart.SubProcessDefinition;

import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;

public interface KickstartModelService {
	
	KickstartModelDefinition getModelDefinition(AbstractModel model, boolean isEnterpriseUser);
	
	KickstartModelDefinition getModelDefinition(String modelJson, boolean isEnterpriseUser);
	
	BpmnModel getBpmnModel(AbstractModel model);
	
	/**
	 * The subprocess and decision-table maps have the same types as those fillSubProcessMap takes,
	 * so that method can fill them before this call.
	 */
	BpmnModel getBpmnModel(KickstartModelDefinition kickstartModelDefinition, 
			AbstractModel mainModel, 
			Map<Long, Long> modelInstanceMap, 
			Map<Long, KickstartModelRepresentation> subProcessMap,
			Map<Long, DecisionTableDefinitionRepresentation> decisionTableMap);
	
	void fillSubProcessMap(Long containingInstanceId, KickstartModelDefinition kickstartModelDefinition, Map<Long, KickstartModelRepresentation> subProcessMap, Map<Long, DecisionTableDefinitionRepresentation> decisionTableMap);
	
	List<FormDefinitionRepresentation> getForms(AbstractModel model, User currentUser);
	
	List<SubProcessDefinition> getSubProcessDefinitions(AbstractModel model);
	
	List<DecisionTableRepresentation> getDecisionTableDefinitions(AbstractModel model);
}
