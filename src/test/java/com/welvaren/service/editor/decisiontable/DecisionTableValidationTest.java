/*
 * Builds small one-input, one-output decision tables and runs them through a validator from the
 * factory, checking the problem codes it returns. The validator's config reads tenant settings
 * through the tenant config service, so the test first creates a tenant and logs in one of its
 * users. It then checks that expression checks stay off until the tenant property is set. After
 * that it covers bad expressions, a table with nothing in it, and an unknown hit policy.
 */
package com.welvaren.service.editor.decisiontable;

import static org.assertj.core.api.Assertions.assertThat;

import com.welvaren.AbstractIntegrationTest;
import com.welvaren.model.editor.decisiontable.DecisionTableDefinitionRepresentation;
import com.welvaren.model.editor.decisiontable.DecisionTableExpressionRepresentation;
import com.welvaren.model.editor.validation.DecisionTableValidationError;
import com.welvaren.service.api.TenantConfigService;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableModelValidator;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableModelValidatorFactory;
import com.welvaren.service.editor.decisiontable.validation.DecisionTableValidationConfig;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.context.SecurityContextHolder;

class DecisionTableValidationTest extends AbstractIntegrationTest {

    @Autowired private TenantConfigService tenantConfigService;

    @AfterEach
    void clearUser() {
        // Clears the logged-in user after each test, so one test's security context does not carry
        // into the next.
        SecurityContextHolder.clearContext();
    }

    /**
     * The variable type is always "variable", and type is the column's data type, such as "number"
     * or "string".
     */
    private static DecisionTableExpressionRepresentation column(String id, String variableId, String type) {
        DecisionTableExpressionRepresentation column = new DecisionTableExpressionRepresentation();
        column.setId(id);
        column.setVariableId(variableId);
        column.setVariableType("variable");
        column.setType(type);
        return column;
    }

    /**
     * The rule map is keyed by the column ids "in1" and "out1", so each rule cell binds to its
     * column by id, not by position.
     */
    private static DecisionTableDefinitionRepresentation table(String key, String condition, String conclusion) {
        DecisionTableDefinitionRepresentation table = new DecisionTableDefinitionRepresentation();
        table.setKey(key);
        table.setName("Discount");
        table.setInputExpressions(List.of(column("in1", "amount", "number")));
        table.setOutputExpressions(List.of(column("out1", "discount", "string")));
        table.setRules(List.of(Map.of("in1", condition, "out1", conclusion)));
        return table;
    }

    /**
     * Reduces errors to their problem codes so that assertions compare plain strings.
     */
    private static List<String> problems(List<DecisionTableValidationError> errors) {
        return errors.stream().map(DecisionTableValidationError::getProblem).collect(Collectors.toList());
    }

    @Test
    void faultyTablesReportTheirProblemsAndAGoodOneNothing() {
        Long tenantId = newTenant();
        login(newUser(tenantId));
        // The validator is built before the tenant property exists and is reused after it is set,
        // so the test expects the setting to be read at validation time, not when the validator is
        // built.
        DecisionTableModelValidator validator = new DecisionTableModelValidatorFactory()
                .createDecisionTableValidator(new DecisionTableValidationConfig(tenantConfigService));

        // expression checks are off until the tenant switches them on
        assertThat(validator.validate(table("discount", "like 'x'", "'gold'"))).isEmpty();
        // Once switched on, "> 100" with the quoted "'gold'" passes. "like 'x'" gives an invalid
        // operator, and the unquoted "gold member" is not a string; both errors belong to rule 0.
        tenantConfigService.createProperty(tenantId, "validator.editor.dmn.expression", "true");
        assertThat(validator.validate(table("discount", "> 100", "'gold'"))).isEmpty();
        List<DecisionTableValidationError> errors = validator.validate(table("discount", "like 'x'", "gold member"));
        assertThat(problems(errors)).containsExactlyInAnyOrder("mvel.invalid-operator", "mvel.value-is-not-a-string");
        assertThat(errors).extracting(DecisionTableValidationError::getRuleIndex).containsOnly(0);

        // Key "1a" is expected to be reported as key-invalid. contains, not containsExactly, lets
        // the validator report more codes than these.
        DecisionTableDefinitionRepresentation empty = new DecisionTableDefinitionRepresentation();
        empty.setKey("1a");
        assertThat(problems(validator.validate(empty))).contains("input-expression-mandatory", "output-expression-mandatory",
                "rules-mandatory", "key-invalid", "xml-validation-error");
        // Apart from the unknown hit indicator this table passed above, so xml-validation-error
        // must be its only problem.
        DecisionTableDefinitionRepresentation unknownPolicy = table("discount", "> 100", "'gold'");
        unknownPolicy.setHitIndicator("SOMETIMES");
        assertThat(problems(validator.validate(unknownPolicy))).containsExactly("xml-validation-error");
    }
}
