/*
 * Static helpers for form definitions and the process models behind them.
 * transformFormRepresentation reorders a form's flat field list (row, then column, for gridster
 * forms). It lifts wide or structural fields to the root and packs the rest into two-column
 * containers. It then passes the new list to processFieldTypes, which uses copyField to swap
 * dropdown-like and upload fields for RestFieldRepresentation and AttachFileFieldRepresentation
 * objects. fillCustomFieldInfo parses a stencil set JSON with the shared objectMapper into the
 * form's custom field maps, and getStartFormKey reads the form key from a process's start event.
 */
package com.welvaren.util;

import com.welvaren.model.editor.form.AttachFileFieldRepresentation;
import com.welvaren.model.editor.form.ContainerRepresentation;
import com.welvaren.model.editor.form.DynamicTableRepresentation;
import com.welvaren.model.editor.form.FieldValueInfo;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.model.editor.form.HyperlinkRepresentation;
import com.welvaren.model.editor.form.RestFieldRepresentation;
import com.welvaren.service.exception.InternalServerErrorException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.activiti.bpmn.model.BpmnModel;
import org.activiti.bpmn.model.FlowElement;
import org.activiti.bpmn.model.StartEvent;
import org.activiti.engine.repository.ProcessDefinition;
import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormUtil {

    private static final Logger logger = LoggerFactory.getLogger(FormUtil.class);

    /**
     * Shared parser; only fillCustomFieldInfo uses it here.
     */
    protected static ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Works in place: a null form or an empty field list is left untouched, otherwise the field
     * list is replaced by a new root-level list. stencilItemMap must be non-null whenever there
     * are fields, since every field is looked up in it.
     */
    @SuppressWarnings ({"unchecked", "rawtypes"})
    public static void transformFormRepresentation(FormDefinitionRepresentation formDefinition, Map<String, JsonNode> stencilItemMap) {

        // Converts the posted form fields into the container layout used for rendering the form

        if (formDefinition != null && CollectionUtils.isNotEmpty(formDefinition.getFields())) {

            // Only gridster forms are sorted, and the sort reorders the form's own list; other
            // forms keep the order the fields arrived in.
            if (formDefinition.isGridsterForm()) {

                // Sort fields based on column and row info from data model
                Collections.sort(formDefinition.getFields(), new Comparator<FormFieldRepresentation>() {
                    // Orders by row, then by column. For example, a field at row 0, column 1 sorts
                    // before one at row 1, column 0, because the rows differ.
                    public int compare(FormFieldRepresentation field1, FormFieldRepresentation field2) {

                        int aRow = 0;
                        int aCol = 0;
                        int bRow = 0;
                        int bCol = 0;

                        if (field1.getLayout() != null) {
                            aRow = field1.getLayout().getRow();
                            // The layout's column wins, but a layout without a column falls back
                            // to the field's own col value.
                            aCol = field1.getLayout().getColumn() != null ? field1.getLayout().getColumn() : field1.getCol();

                        } else {
                            aRow = field1.getRow();
                            aCol = field1.getCol();
                        }

                        if (field2.getLayout() != null) {
                            bRow = field2.getLayout().getRow();
                            bCol = field2.getLayout().getColumn() != null ? field2.getLayout().getColumn() : field2.getCol();

                        } else {
                            bRow = field2.getRow();
                            bCol = field2.getCol();
                        }

                        if (aRow < bRow) {
                            return -1;
                        } else if (aRow > bRow) {
                            return 1;
                        } else {
                            if (aCol < bCol) {
                                return -1;
                            } else if (aCol > bCol) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }
                    }
                });
            }

            // The rebuilt root-level list; every root field and generated container ends up here
            // in walk order.
            List<FormFieldRepresentation> finalFormFields = new ArrayList<FormFieldRepresentation>();

            // The container that non-root fields are appended to. Every root-level branch resets
            // it to null, so the next non-root field opens a fresh container. A just-created group
            // also sits here, so a following "container" field can fill it, and plain fields that
            // follow go into the group's columns.
            ContainerRepresentation currentContainer = null;
            // Numbers generated containers from 1, giving ids "container1", "container2" and so
            // on.
            int containerCount = 1;

            for (FormFieldRepresentation field : formDefinition.getFields()) {

                boolean rootLevelField = false;

                // Custom components that are 2 wide aren't placed inside a container but on the root level
                if (stencilItemMap.containsKey(field.getType())) {
                    // A type found in the stencil map is decided by its width alone; the
                    // dynamic-table, container, group and readonly checks below are then skipped.
                    JsonNode customFieldNode = stencilItemMap.get(field.getType());
                    JsonNode widthNode = customFieldNode.get("width");

                    // Only a width of exactly 2 lifts the field. A missing, null or other width
                    // sends it into a column container.
                    if (widthNode != null && !widthNode.isNull() && widthNode.asInt() == 2) {
                        rootLevelField = true;
                    }

                } else if (field instanceof DynamicTableRepresentation ||
                        field instanceof ContainerRepresentation ||
                                "group".equalsIgnoreCase(field.getType())) {
                    rootLevelField = true;

                } else if ("readonly".equalsIgnoreCase(field.getType()) && field.getParams() != null && field.getParams().containsKey("field")) {

                    // Special case for readonly field which can contain a dynamic-table
                    // which should be treated as a 2-wide custom field, so placed on the root level

                    if (field.getParams().get("field") instanceof Map) {
                        // The params entry describes the wrapped field; only its "type" key is
                        // read, compared without regard to case.
                        Map<String, Object> fieldMap = (Map<String, Object>) field.getParams().get("field");
                        if (fieldMap.containsKey("type")) {
                            Object typeValue = fieldMap.get("type");
                            if (typeValue != null && "dynamic-table".equalsIgnoreCase(typeValue.toString())) {
                                rootLevelField = true;
                            }
                        }
                    }
                }

                if (rootLevelField) {

                    // Groups take one of two routes: a plain field of type "group" is replaced by
                    // a new, empty two-column container, while an existing ContainerRepresentation
                    // is kept.
                    if ("group".equalsIgnoreCase(field.getType())) {
                        if (!(field instanceof ContainerRepresentation)) {

                            Map<String, List<FormFieldRepresentation>> emptyFields = new HashMap<String, List<FormFieldRepresentation>>();
                            emptyFields.put("1", new ArrayList<FormFieldRepresentation>());
                            emptyFields.put("2", new ArrayList<FormFieldRepresentation>());

                            // The new group copies only name, layout, overrideId and id from the
                            // original field, and stays current so a following "container" field
                            // can donate its columns.
                            currentContainer = new ContainerRepresentation();
                            currentContainer.setType("group");
                            currentContainer.setName(field.getName());
                            currentContainer.setLayout(field.getLayout());
                            currentContainer.setOverrideId(field.isOverrideId());
                            currentContainer.setId(field.getId());
                            currentContainer.setFields(emptyFields);

                            finalFormFields.add(currentContainer);

                        } else {
                            ContainerRepresentation containerField = (ContainerRepresentation) field;
                            // Fills missing columns with empty "1" and "2" lists, so code that
                            // walks the columns never meets a null map.
                            if (containerField.getFields() == null) { // Protection against null fields
                                Map<String, List<FormFieldRepresentation>> emptyFields = new HashMap<String, List<FormFieldRepresentation>>();
                                emptyFields.put("1", new ArrayList<FormFieldRepresentation>());
                                emptyFields.put("2", new ArrayList<FormFieldRepresentation>());
                                containerField.setFields(emptyFields);
                            }
                            finalFormFields.add(field);
                            // An already-built group is closed at once, so a later "container"
                            // field is added on its own rather than merged into it.
                            currentContainer = null;
                        }

                    } else if ("container".equalsIgnoreCase(field.getType())) {
                        // A "container" that directly follows a new group hands its column map to
                        // the group and is not added itself. Otherwise it stands on the root
                        // level.
                        if (currentContainer != null && currentContainer.getType().equalsIgnoreCase("group") ) {
                            currentContainer.setFields(((ContainerRepresentation) field).getFields());
                            currentContainer = null;
                        } else {
                            finalFormFields.add(field);
                            currentContainer = null;
                        }

                    } else if ("dynamic-table".equalsIgnoreCase(field.getType())) {
                        // A dynamic table right after a group checks whether any of the group's
                        // columns hold fields. If none do, the group's field map is set to null
                        // before the table is added.
                        if (currentContainer != null && currentContainer.getType().equalsIgnoreCase("group")) {
                            boolean isEmpty = true;
                            for (String fieldKey : currentContainer.getFields().keySet()) {
                                if (CollectionUtils.isNotEmpty(currentContainer.getFields().get(fieldKey))) {
                                    isEmpty = false;
                                    break;
                                }
                            }

                            if (isEmpty) {
                                currentContainer.setFields(null); // an empty group gets no fields
                            }
                        }

                        // This will add it to the final list too as it is still root-level
                        finalFormFields.add(field);
                        currentContainer = null;
                    } else {
                        finalFormFields.add(field);
                        currentContainer = null;
                    }

                } else {

                    // The first non-root field after a root-level one, or at the start, opens a
                    // generated container and adds it to the root list at that position.
                    if (currentContainer == null) {

                        // no container started yet
                        currentContainer = new ContainerRepresentation();
                        currentContainer.setId("container" + containerCount++);
                        currentContainer.setType("container");

                        List<FormFieldRepresentation> columnFields = new ArrayList<FormFieldRepresentation>();
                        List<FormFieldRepresentation> columnFields2 = new ArrayList<FormFieldRepresentation>();
                        currentContainer.getFields().put("1", columnFields);
                        currentContainer.getFields().put("2", columnFields2);

                        finalFormFields.add(currentContainer);
                    }

                    // Default column value, in case it's missing
                    int column = 1;
                    // Converts the 0-based column to a column key. Layout column 0 gives "1" and
                    // column 1 gives "2"; a negative or missing value leaves the default key "1".
                    if (field.getLayout() != null && field.getLayout().getColumn() != null && field.getLayout().getColumn() >= 0) {
                        column = field.getLayout().getColumn() + 1;

                    } else {
                        if (field.getCol() >= 0) {
                            column = field.getCol() + 1;
                        }
                    }

                    List<FormFieldRepresentation> columnFields = currentContainer.getFields().get(String.valueOf(column));
                    columnFields.add(field);
                }
            }

            // Type conversion runs on the rebuilt list, so fields already packed into containers
            // are converted too.
            processFieldTypes(finalFormFields);

            formDefinition.setFields(finalFormFields);
        }
    }

    /**
     * Replaces fields by index with formFields.set, so the list must be mutable. Containers are
     * walked column by column, recursing into each column list. Rest, hyperlink and dynamic-table
     * objects are left as they are.
     */
    protected static void processFieldTypes(List<FormFieldRepresentation> formFields) {

        if (CollectionUtils.isNotEmpty(formFields)) {

            for (int i=0; i < formFields.size(); i++ ) {
                FormFieldRepresentation formField = formFields.get(i);

                if (formField instanceof ContainerRepresentation) {

                    Map<String, List<FormFieldRepresentation>> nestedFields = ((ContainerRepresentation) formField).getFields();
                    if (nestedFields != null) {
                        for (String fieldKey : nestedFields.keySet()) {
                            processFieldTypes(nestedFields.get(fieldKey));
                        }
                    }

                } else if (formField instanceof RestFieldRepresentation || formField instanceof HyperlinkRepresentation || formField instanceof DynamicTableRepresentation) {

                    // do nothing, these need no conversion

                } else {

                    // Dropdown, radio-button and typeahead fields of the plain type become
                    // RestFieldRepresentation objects that carry the same copied properties.
                    if ("dropdown".equalsIgnoreCase(formField.getType()) ||
                                "radio-buttons".equalsIgnoreCase(formField.getType()) ||
                                    "typeahead".equalsIgnoreCase(formField.getType())) {

                        RestFieldRepresentation restField = new RestFieldRepresentation();
                        copyField(formField, restField);

                        formFields.set(i, restField);
                    }

                    // Tests the original object, not the replacement set above. An upload field
                    // that is already an AttachFileFieldRepresentation is kept unchanged.
                    if ("upload".equalsIgnoreCase(formField.getType()) && !(formField instanceof AttachFileFieldRepresentation)) {

                        // Convert a file upload field to an attach field
                        AttachFileFieldRepresentation attachFileFieldRepresentation =
                                new AttachFileFieldRepresentation();

                        copyField(formField, attachFileFieldRepresentation);

                        // The converted field starts with an empty list of metadata column
                        // definitions.
                        attachFileFieldRepresentation.setMetaDataColumnDefinitions(new ArrayList<>());
                        formFields.set(i, attachFileFieldRepresentation);
                    }
                }
            }
        }
    }

    /**
     * Only the properties set here reach the target; anything else on the source object is not
     * carried over.
     */
    protected static void copyField(FormFieldRepresentation from, FormFieldRepresentation to) {
        to.setCol(from.getCol());
        to.setHasEmptyValue(from.getHasEmptyValue());
        to.setId(from.getId());
        to.setLayout(from.getLayout());
        to.setName(from.getName());
        to.setOptions(from.getOptions());
        to.setOptionType(from.getOptionType());
        to.setOverrideId(from.isOverrideId());
        to.setParams(from.getParams());
        to.setPlaceholder(from.getPlaceholder());
        to.setReadOnly(from.isReadOnly());
        to.setRequired(from.isRequired());
        to.setRestIdProperty(from.getRestIdProperty());
        to.setRestLabelProperty(from.getRestLabelProperty());
        to.setRestUrl(from.getRestUrl());
        to.setRow(from.getRow());
        to.setSizeX(from.getSizeX());
        to.setSizeY(from.getSizeY());
        to.setType(from.getType());
        to.setValue(from.getValue());
        to.setVisibilityCondition(from.getVisibilityCondition());
    }

    /**
     * Fills the form's customFieldTemplates and customFieldsValueInfo maps, keyed by customType,
     * from the stencil set's "fieldTypes". A null JSON does nothing. Any exception inside, not
     * only a parse error, is logged with the stencil set id and rethrown as
     * InternalServerErrorException naming the form id.
     */
    public static void fillCustomFieldInfo(Long formId,
                                           FormDefinitionRepresentation formDefinitionRepresentation,
                                           Long stencilSetId,
                                           byte[] stencilSetJson) {

        if (stencilSetJson != null) {

            try {

                JsonNode stencilSetNode = objectMapper.readTree(stencilSetJson);
                JsonNode fieldTypesNode = stencilSetNode.get("fieldTypes");
                if (fieldTypesNode != null) {

                    for (JsonNode fieldTypeNode : fieldTypesNode) {

                        JsonNode typeValueNode = fieldTypeNode.get("type");
                        JsonNode customTypeValueNode = fieldTypeNode.get("customType");
                        JsonNode templateNode = fieldTypeNode.get("template");

                        // Only entries whose type is exactly "custom" (case-sensitive) and that
                        // have a non-null customType are used. A repeated customType overwrites
                        // the earlier entry in both maps.
                        if (typeValueNode != null && "custom".equals(typeValueNode.asText())
                                && customTypeValueNode != null && !customTypeValueNode.isNull()) {

                            // A template is stored only when present; the value info below is
                            // stored either way, with value and type left unset when their nodes
                            // are missing or null.
                            if (templateNode != null && !templateNode.isNull()) {
                                formDefinitionRepresentation.getCustomFieldTemplates().put(customTypeValueNode.asText(), templateNode.asText());
                            }

                            FieldValueInfo valueInfo = new FieldValueInfo();
                            JsonNode filedInfoNode = fieldTypeNode.get("fieldValue");
                            if (filedInfoNode != null && !filedInfoNode.isNull()) {
                                valueInfo.setValue(filedInfoNode.asText());
                            }

                            JsonNode valueTypeNode = fieldTypeNode.get("valueType");
                            if (valueTypeNode != null && !valueTypeNode.isNull()) {
                                valueInfo.setType(valueTypeNode.asText());
                            }

                            formDefinitionRepresentation.getCustomFieldsValueInfo().put(customTypeValueNode.asText(), valueInfo);
                        }
                    }
                }

            } catch (Exception e) {
                logger.error("Error reading form stencil set json " + stencilSetId, e);
                throw new InternalServerErrorException("Error reading stencil set for form " + formId);
            }
        }
    }

    /**
     * Finds the process by the definition's key and returns the form key of its initial flow
     * element. Returns null when that element is not a StartEvent.
     */
    public static String getStartFormKey(ProcessDefinition processDefinition, BpmnModel bpmnModel) {
        String startFormKey = null;

        org.activiti.bpmn.model.Process process = bpmnModel.getProcessById(processDefinition.getKey());
        FlowElement startElement = process.getInitialFlowElement();
        if (startElement instanceof StartEvent) {
            StartEvent startEvent = (StartEvent) startElement;
            startFormKey = startEvent.getFormKey();
        }
        return startFormKey;
    }

}
