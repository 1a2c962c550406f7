/*
 * Helpers for building PDF documents with the Aspose library. A caller obtains a document from
 * createDocument, adds pages, and then appends titles, text, proportionally scaled images, a table
 * of a submitted form's field values and numbered comments. Finally it turns the document into
 * bytes with getData. Form rendering parses the form definition and the submitted values JSON,
 * then maps each field to a DisplayField through createDisplayField, looking up group, user and
 * upload names via the injected services. The only shared state is the injected services and two
 * date formatters.
 */
package com.welvaren.service.common;

import com.welvaren.content.transform.aspose.TransformationService;
import com.welvaren.domain.idm.Group;
import com.welvaren.domain.idm.User;
import com.welvaren.domain.runtime.Comment;
import com.welvaren.domain.runtime.Form;
import com.welvaren.domain.runtime.RelatedContent;
import com.welvaren.domain.runtime.SubmittedForm;
import com.welvaren.model.editor.form.AmountFieldRepresentation;
import com.welvaren.model.editor.form.FormDefinitionRepresentation;
import com.welvaren.model.editor.form.FormFieldRepresentation;
import com.welvaren.repository.runtime.SubmittedFormRepository;
import com.welvaren.service.api.GroupService;
import com.welvaren.service.api.UserCache;
import com.welvaren.service.api.UserService;
import com.welvaren.service.runtime.RelatedContentService;
import com.welvaren.util.ISO8601Utils;
import com.aspose.pdf.BorderInfo;
import com.aspose.pdf.Cell;
import com.aspose.pdf.Document;
import com.aspose.pdf.Image;
import com.aspose.pdf.MarginInfo;
import com.aspose.pdf.Page;
import com.aspose.pdf.Row;
import com.aspose.pdf.Table;
import com.aspose.pdf.TextFragment;
import com.aspose.pdf.TextState;
import com.aspose.pdf.XImage;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.IntNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class AbstractPdfService {

    private static final Logger logger = LoggerFactory.getLogger(AbstractPdfService.class);

    @Autowired
    protected UserCache userCache;

    @Autowired
    protected TransformationService transformationService;

    @Autowired
    protected SubmittedFormRepository submittedFormRepository;

    @Autowired
    protected UserService userService;

    @Autowired
    protected GroupService groupService;

    @Autowired
    protected RelatedContentService relatedContentService;

    @Autowired
    protected ObjectMapper objectMapper;

    /**
     * Used to render "date" form fields. FastDateFormat is thread-safe, so one instance can serve
     * concurrent calls.
     */
    protected FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");
    /**
     * Used for comment timestamps. The time part uses hyphens, not colons, for example 14-05-09.
     */
    protected FastDateFormat dateTimeFormat = FastDateFormat.getInstance("yyyy-MM-dd HH-mm-ss");

    /**
     * Asks the transformation service to load its license before creating the document. If the
     * service is absent, it only logs an error and still returns a new document.
     */
    protected Document createDocument() {
        if (transformationService != null) {
            transformationService.ensureLicenseLoaded();
        } else {
            logger.error("No TransformationService found.");
        }
        return new Document();
    }

    protected Page addPage(Document doc) {
        return doc.getPages().add();
    }

    /**
     * A null title is rendered as an empty fragment rather than failing. The same holds for every
     * text helper below.
     */
    protected void addTitle(Page page, String titleText) {
        TextFragment title = new TextFragment(titleText != null ? titleText : "");
        title.getTextState().setFontSize(24);
        title.setMargin(new MarginInfo(0, 10, 0, 30));
        page.getParagraphs().add(title);
    }

    /**
     * Differs from addTitle in its smaller font and the spacing fragment added after it.
     */
    protected void addSubTitle(Page page, String titleText) {
        TextFragment title = new TextFragment(titleText != null ? titleText : "");
        title.getTextState().setFontSize(20);
        title.setMargin(new MarginInfo(0, 10, 0, 30));
        page.getParagraphs().add(title);
        addMargin(page);
    }

    protected void addStrongText(Page page, String text) {
        TextFragment textFragment = new TextFragment(text != null ? text : "");
        textFragment.getTextState().setFontStyle(1); // bold
        page.getParagraphs().add(textFragment);
        addMargin(page);
    }

    /**
     * Each text helper appends a spacing fragment so consecutive items do not run together.
     */
    protected void addText(Page page, String text) {
        TextFragment taskTextFragment = new TextFragment(text != null ? text : "");
        page.getParagraphs().add(taskTextFragment);
        addMargin(page);
    }

    /**
     * Behaves the same as addText.
     */
    protected void addParagraph(Page page, String text) {
        TextFragment taskTextFragment = new TextFragment(text != null ? text : "");
        page.getParagraphs().add(taskTextFragment);
        addMargin(page);
    }
    
    /**
     * Adds an empty 10pt fragment that serves as vertical space between page elements.
     */
    protected void addMargin(Page page) {
        TextFragment textFragment = new TextFragment("");
        textFragment.getTextState().setFontSize(10.0F);
        page.getParagraphs().add(textFragment);
    }

    /**
     * The bytes are read twice: once into the page resources, to learn the pixel size, and once
     * into the Image paragraph that is actually laid out.
     */
    protected void addImage(Page page, byte[] buf) {
        // add the image to the page resources first to read its dimensions
        InputStream is = new ByteArrayInputStream(buf);
        try {
            page.getResources().getImages().add(is);
        } finally {
            IOUtils.closeQuietly(is);
        }

        // Aspose image collections are 1-based, so index size() is the image just added.
        XImage ximage = page.getResources().getImages().get_Item(page.getResources().getImages().size());
        int imageWidth = ximage.getWidth();
        int imageHeight = ximage.getHeight();

        int maximumWidth = 200;

        is = new ByteArrayInputStream(buf);
        Image image = new Image();
        try {
            image.setImageStream(is);
        } finally {
            IOUtils.closeQuietly(is);
        }

        // Wider images are scaled to a width of 200 while keeping the aspect ratio, using integer
        // division. For example, 800x600 becomes 200x150 (200*600/800). Images up to 200 wide keep
        // their natural size.
        if (imageWidth > maximumWidth) {
            image.setFixWidth(maximumWidth);
            image.setFixHeight(maximumWidth * imageHeight / imageWidth);
        }

        image.setMargin(new MarginInfo(90, 10, 0, 0));
        page.getParagraphs().add(image);
    }

    /**
     * If the form definition cannot be parsed, this logs and adds nothing. If the submitted values
     * are malformed, it returns silently, also adding nothing. If the values are empty, fields are
     * listed with blank values and no outcome is shown.
     */
    protected void addSubmittedFormTable(Page page, SubmittedForm submittedForm) {

        Form form = submittedForm.getForm();

        FormDefinitionRepresentation formDefinitionRepresentation = null;
        try {
            formDefinitionRepresentation = objectMapper.readValue(form.getDefinition(), FormDefinitionRepresentation.class);
        } catch (Exception e) {
            logger.error("Error deserializing form", e);
            return;
        }

        JsonNode submittedFormFieldValuesNode = null;
        String fieldValues = submittedForm.getFieldsValueDefinition();
        if (StringUtils.isNotEmpty(fieldValues)) {
            try {
                submittedFormFieldValuesNode = objectMapper.readTree(fieldValues);
            } catch (Exception e) {
                return;
            }
        }

        List<FormFieldRepresentation> allFields = formDefinitionRepresentation.listAllFields();

        // if there are any (text) fields, show them in a table
        if (hasFields(allFields)) {
            Table table = new Table();
            table.setMargin(new MarginInfo(0, 10, 0, 15));
            page.getParagraphs().add(table);
            // Three equal columns of 150 points for the name, id and value.
            table.setColumnWidths("150 150 150");
            MarginInfo defaultTableMargin = new MarginInfo(5, 5, 5, 5);
            table.setDefaultCellPadding(defaultTableMargin);

            TextState boldTextState = new TextState();
            boldTextState.setFontStyle(1); // bold

            Row headerRow = table.getRows().add();
            headerRow.getCells().add("Field name", boldTextState);
            headerRow.getCells().add("Field id", boldTextState);
            headerRow.getCells().add("Value", boldTextState);

            // Submitted values sit under "values" and are keyed by field id. A missing id makes
            // get return null, which renders as an empty value.
            JsonNode valuesNode = submittedFormFieldValuesNode != null ? submittedFormFieldValuesNode.get("values") : null;

            for (FormFieldRepresentation fieldRepresentation : allFields) {
                // Uses the same container/group filter as hasFields. createDisplayField can still
                // return null for the display-only types it excludes, and only non-null results
                // fill the row's cells.
                if (fieldRepresentation.getType() != null && !fieldRepresentation.getType().equals("container") && !fieldRepresentation.getType().equals("group")) {
                    Row row = table.getRows().add();
                    row.setBorder(new BorderInfo(2));

                    DisplayField displayField = this.createDisplayField(fieldRepresentation, valuesNode != null ? valuesNode.get(fieldRepresentation.getId()) : null);
                    if (displayField != null) {
                        row.getCells().add(displayField.getName());
                        row.getCells().add(displayField.getId());
                        Cell valueCell = row.getCells().add(displayField.getValuesAsString());
                        // Word wrapping keeps long values, such as multiple upload names, inside
                        // the 150-point column.
                        valueCell.setWordWrapped(true);
                    }
                }
            }
        }

        // The outcome is printed after the table, even when the form has no listable fields.
        if (submittedFormFieldValuesNode != null && submittedFormFieldValuesNode.has("outcome")) {
            String outcome = submittedFormFieldValuesNode.get("outcome").asText();
            TextFragment taskTextFragment = new TextFragment("Selected outcome: " + outcome);
            taskTextFragment.getTextState().setFontStyle(1); // bold
            taskTextFragment.setMargin(new MarginInfo(0, 10, 10, 10));
            page.getParagraphs().add(taskTextFragment);
        }
    }

    /**
     * Returns true as soon as any field has a type other than container or group. An empty list or
     * untyped fields give false.
     */
    protected boolean hasFields(List<FormFieldRepresentation> allFields) {
        int count = 0;
        for (FormFieldRepresentation field : allFields) {
            if (field.getType() != null && !field.getType().equals("container") && !field.getType().equals("group")) {
                count++;
            }
        }
        return count > 0;
    }

    /**
     * Returns null for types that carry no submitted data. Otherwise the result depends on the
     * JSON node kind and then on the field type. Numeric ids that fail Long.valueOf throw, and
     * nothing in addSubmittedFormTable catches that.
     */
    protected DisplayField createDisplayField(FormFieldRepresentation field, Object value) {

        String type = field.getType();
        String name = field.getName();
        String id = field.getId();

        if ("group".equals(type) || "hyperlink".equals(type) || "readonly-text".equals(type) || "readonly".equals(type)) {
            return null;

        } else {

            if (value == null) {
                return new DisplayField(name, id, "");

            } else if (value instanceof TextNode) {

                TextNode textNode = (TextNode) value;
                String textNodeStringValue = null;
                if (!textNode.isNull()) {
                    textNodeStringValue = textNode.asText();
                }
                // A null or whitespace-only text is shown as an empty value, whatever the field
                // type.
                if (textNodeStringValue != null && textNodeStringValue.trim().length() != 0) {

                    if ("date".equals(type)) {
                        // The value is expected in ISO 8601 and is shown as yyyy-MM-dd.
                        Date d = ISO8601Utils.parse(textNodeStringValue);
                        return new DisplayField(name, id, dateFormat.format(d));

                    } else if ("functional-group".equals(type)) {
                        Group group = groupService.getFunctionalGroup(Long.valueOf(textNodeStringValue));
                        return new DisplayField(name, id, group.getName());

                    } else if ("people".equals(type)) {
                        User user = userService.findUser(Long.valueOf(textNodeStringValue));
                        return new DisplayField(name, id, user.getFullName());

                    } else if ("upload".equals(type)) {
                        // Holds comma-separated content ids. For example, "12,15" becomes two file
                        // names, later joined as "a.pdf, b.pdf" by getValuesAsString.
                        String[] contentIds = textNodeStringValue.split(",");
                        List<String> fileNames = new ArrayList<String>(contentIds.length);
                        for (String contentId : contentIds) {
                            RelatedContent content = relatedContentService.getRelatedContent(Long.valueOf(contentId), false);
                            fileNames.add(content.getName());
                        }
                        return new DisplayField(name, id, fileNames);

                    } else if ("amount".equals(type)) {
                        // Requires amount fields to have been deserialized as
                        // AmountFieldRepresentation; otherwise the cast throws ClassCastException.
                        AmountFieldRepresentation amountField = (AmountFieldRepresentation) field;
                        if (amountField.getCurrency() != null && !StringUtils.isEmpty(amountField.getCurrency())) {
                            // For example, currency "EUR" and value "10.50" give "EUR 10.50".
                            // Without a currency, "$ " is used as the prefix.
                            return new DisplayField(name, id, amountField.getCurrency() + " " + textNodeStringValue);
                        } else {
                            return new DisplayField(name, id, "$ " + textNodeStringValue);
                        }
                        
                    } else {
                        return new DisplayField(name, id, textNodeStringValue);
                    }

                } else {
                    return new DisplayField(name, id, "");
                }

            } else if (value instanceof IntNode) {
                return new DisplayField(name, id, ((IntNode) value).asText());

            } else if (value instanceof ArrayNode) {
                // Array values are summarized by size only, for example 1 gives "1 row" and 3
                // gives "3 rows".
                int size = ((ArrayNode) value).size();
                return new DisplayField(name, id, size + " " + (size == 1 ? "row" : "rows"));
            } else {
                // Other node kinds fall back to the field's value from the definition, not the
                // submitted node.
                return new DisplayField(name, id, "" + field.getValue());
            }

        }
    }

    /**
     * Comments are numbered from 1. Each gets a bold header with the author's full name and
     * creation time, followed by its message as a plain paragraph.
     */
    protected void addComments(Page page, List<Comment> comments) {
        for (int i = 0; i < comments.size(); i++) {
            Comment comment = comments.get(i);
            addStrongText(page, (i + 1) + ". " + comment.getCreatedBy().getFullName() + " - " + dateTimeFormat.format(comment.getCreated()));
            addParagraph(page, comment.getMessage());
        }
    }

    /**
     * Serializes the whole document into memory and returns the resulting bytes.
     */
    protected byte[] getData(Document doc) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        doc.save(baos);
        return baos.toByteArray();
    }

    /**
     * Looks the user up including inactive ones. An empty id, an unknown user, or any exception
     * from the cache all yield "<unknown>".
     */
    protected String userIdToName(String userIdString) {
        if (StringUtils.isNotEmpty(userIdString)) {
            try {
                User user = userCache.getUserEvenInActive(userIdString);

                if (user == null) {
                    return "<unknown>";
                } else {
                    return user.getFullName();
                }
            } catch (Exception e) {
                return "<unknown>";
            }
        } else {
            return "<unknown>";
        }
    }

    /**
     * Inner (non-static) holder pairing a field's label and id with one or more display strings.
     */
    class DisplayField {

        private String name;
        private String id;
        private List<String> values;

        public DisplayField(String name, String id, List<String> values) {
            this.name = name;
            this.id = id;
            this.values = values;
        }

        /**
         * Wraps a single value in a mutable list so both constructors share the same
         * representation.
         */
        public DisplayField(String name, String id, String value) {
            this(name, id, new ArrayList<String>());
            values.add(value);
        }

        public String getName() {
            return name;
        }

        public String getId() {
            return id;
        }

        public List<String> getValues() {
            return values;
        }

        /**
         * The separator is null on the first pass, so no leading ", " is added. An empty list
         * yields "".
         */
        public String getValuesAsString() {
            String result = "";
            String separator = null;
            for (String value : values) {
                if (separator == null)
                    separator = ", ";
                else
                    result += separator;
                result += value;
            }
            return result;
        }
    }
}
