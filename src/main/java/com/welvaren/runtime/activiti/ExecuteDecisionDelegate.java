/*
 * The delegate resolves a decision table by key and tenant, builds an input map from the process
 * variables, and walks the rules in order, evaluating input entries and then, for matching rules,
 * output entries through MVEL. The audit container is the one state the steps share. The rule loop
 * writes condition results, conclusion results and outputs into it, the save step persists it, and
 * its output map becomes the process variables. A runtime error in the rule loop is caught and
 * marks the audit failed; it is rethrown only after the trail is saved.
 */
package com.welvaren.runtime.activiti;

import com.welvaren.dmn.engine.domain.entity.DmnDecisionTable;
import com.welvaren.dmn.engine.impl.audit.DecisionExecutionAuditContainer;
import com.welvaren.dmn.engine.impl.audit.ExpressionExecution;
import com.welvaren.dmn.engine.impl.audit.RuleExecutionAuditContainer;
import com.welvaren.dmn.model.DecisionRule;
import com.welvaren.dmn.model.DecisionTable;
import com.welvaren.dmn.model.InputClause;
import com.welvaren.dmn.model.RuleInputClauseContainer;
import com.welvaren.dmn.model.RuleOutputClauseContainer;
import com.welvaren.service.runtime.DecisionAuditService;
import com.welvaren.service.runtime.DecisionTableService;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ActivitiException;
import org.activiti.engine.delegate.DelegateExecution;
import org.activiti.engine.delegate.Expression;
import org.activiti.engine.delegate.JavaDelegate;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The decision task (${activiti_executeDecisionDelegate}, field decisionTableReferenceKey): runs the
 * latest decision table of that key in the process's tenant against the process variables and sets
 * its outputs as variables. A rule matches when each input entry, an MVEL condition on the input
 * expression's variable ("== 'gold'", "> 10", ".startsWith('a')", "== empty", blank for any),
 * holds; its output entries are MVEL expressions. With hit policy FIRST (the default) the first
 * matching rule applies, with UNIQUE more than one match is an error, with any other policy every
 * matching rule applies in rule order. Dates: fn_date('yyyy-MM-dd'), fn_now(), fn_addDate and
 * fn_subtractDate(date, years, months, days). Every run's audit trail is saved; a failed run
 * throws after saving it in a transaction of its own, so the trail outlasts the rollback. One new
 * delegate per resolution, because the engine injects the field.
 */
@Component("activiti_executeDecisionDelegate")
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class ExecuteDecisionDelegate implements JavaDelegate {

    /**
     * Evaluated against each execution, so the key may be an expression over process variables.
     */
    protected Expression decisionTableReferenceKey;

    @Autowired
    protected DecisionTableService decisionTableService;

    @Autowired
    protected DecisionAuditService decisionAuditService;

    /**
     * Bound to the engine's transaction manager, so the REQUIRES_NEW save suspends the engine's
     * own transaction.
     */
    @Autowired
    @Qualifier("activitiTransactionManager")
    protected PlatformTransactionManager transactionManager;

    @Override
    public void execute(DelegateExecution execution) {
        // The cast throws ClassCastException if the expression yields something other than a
        // String.
        String key = (String) decisionTableReferenceKey.getValue(execution);
        DmnDecisionTable dmnDecisionTable = decisionTableService.getDmnDecisionTableByKey(key, execution.getTenantId());
        if (dmnDecisionTable == null) {
            throw new ActivitiException("No decision table with key " + key + " in tenant " + execution.getTenantId());
        }
        // Loads the DMN model from the deployment's resource to get the inputs, rules and hit
        // policy.
        DecisionTable decisionTable = decisionTableService.getDmnDefinitionForDecisionTable(dmnDecisionTable.getDeploymentId(),
                dmnDecisionTable.getResourceName()).getCurrentDecisionTable();

        // The audit is filled before evaluation, so the inputs and partial rule results are kept
        // even when a rule throws.
        DecisionExecutionAuditContainer audit = new DecisionExecutionAuditContainer();
        audit.setDecisionKey(key);
        audit.setDecisionName(dmnDecisionTable.getName());
        audit.setDmnDeploymentId(dmnDecisionTable.getDeploymentId());

        // Copied so that the null placeholders added below do not touch the process variables.
        Map<String, Object> variables = new HashMap<>(execution.getVariables());
        for (InputClause input : decisionTable.getInputs()) {
            String variableName = input.getInputExpression().getText();
            // An input with no process variable gets a null entry, so its name still resolves, to
            // null, in MVEL. An existing value is kept.
            variables.putIfAbsent(variableName, null);
            audit.getInputVariables().put(variableName, variables.get(variableName));
            audit.getInputVariableTypes().put(variableName, input.getInputExpression().getTypeRef());
        }

        // Non-null marks a failed run and holds the message for the exception thrown after saving.
        String failure = null;
        try {
            // Counts only rules whose input entries all held. It is used only for the UNIQUE
            // check.
            int matches = 0;
            for (DecisionRule rule : decisionTable.getRules()) {
                // Every visited rule gets an audit entry, even one that fails its first condition.
                // Under FIRST, rules after the first match are never visited.
                RuleExecutionAuditContainer ruleAudit = new RuleExecutionAuditContainer();
                audit.getRuleExecutions().add(ruleAudit);
                boolean ruleMatches = true;
                for (RuleInputClauseContainer entry : rule.getInputEntries()) {
                    // The input clause's expression text serves as the variable name, matching the
                    // keys added to the map above.
                    boolean result = condition(entry.getInputClause().getInputExpression().getText(), entry.getInputEntry().getText(), variables);
                    ruleAudit.getConditionResults().add(new ExpressionExecution(entry.getInputEntry().getId(), result));
                    // Stops at the first false entry, so the rule's later entries are neither
                    // evaluated nor audited.
                    if (!result) {
                        ruleMatches = false;
                        break;
                    }
                }
                if (ruleMatches) {
                    matches++;
                    // Throws on the second match, after the first match's outputs are already in
                    // the audit.
                    if (matches > 1 && "UNIQUE".equals(decisionTable.getHitPolicy())) {
                        throw new ActivitiException("More than one rule matches in decision table " + key + " with hit policy UNIQUE");
                    }
                    for (RuleOutputClauseContainer entry : rule.getOutputEntries()) {
                        String text = entry.getOutputEntry().getText();
                        // A blank output entry yields null, which still overwrites that output.
                        // E.g. rule 1 sets discount to 10; a later matching rule with a blank
                        // entry resets it to null under a non-FIRST policy.
                        Object value = text == null || text.trim().isEmpty() ? null : evaluate(text, variables);
                        ruleAudit.getConclusionResults().add(new ExpressionExecution(entry.getOutputEntry().getId(), value));
                        // Keyed by output clause name, so later matching rules overwrite earlier
                        // values of the same name.
                        audit.getOutputVariables().put(entry.getOutputClause().getName(), value);
                    }
                    if (decisionTable.getHitPolicy() == null || "FIRST".equals(decisionTable.getHitPolicy())) {
                        break;
                    }
                }
            }
        } catch (RuntimeException e) {
            // Catches MVEL errors, date-function errors, cast failures and the UNIQUE error alike.
            audit.setFailed(true);
            // Falls back to toString for exceptions without a message, e.g. a
            // NullPointerException, so the thrown text names the exception class.
            failure = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        // Used by both paths. A flow element with no name stores a null activity name.
        Runnable saveTrail = () -> decisionAuditService.saveDecisionAuditTrail(execution.getCurrentActivityId(),
                execution.getCurrentFlowElement() != null ? execution.getCurrentFlowElement().getName() : null,
                execution.getId(), execution.getProcessInstanceId(), execution.getProcessDefinitionId(), audit);
        // On the failure path the trail is saved and the method throws, so no output variables are
        // set.
        if (failure != null) {
            // in a transaction of its own, which the engine's rollback on the exception leaves alone
            new TransactionTemplate(transactionManager, new DefaultTransactionDefinition(TransactionDefinition.PROPAGATION_REQUIRES_NEW))
                    .executeWithoutResult(status -> saveTrail.run());
            // The engine sees this exception and rolls back its transaction, while the separately
            // committed audit stays.
            throw new ActivitiException("Decision table " + key + " failed: " + failure);
        }
        // On success the trail is saved without a separate transaction template, before the
        // outputs become variables.
        saveTrail.run();
        // Only matching rules add outputs, so when no rule matched nothing was added and no
        // variable is set or cleared.
        execution.setVariables(audit.getOutputVariables());
    }

    /**
     * Builds an MVEL boolean expression by joining the variable name and the entry: age with '>
     * 10' gives 'age > 10', and name with ".startsWith('a')" gives "name.startsWith('a')". Any
     * result other than Boolean.TRUE, including null, counts as no match.
     */
    protected boolean condition(String variableName, String entry, Map<String, Object> variables) {
        String text = entry != null ? entry.trim() : "";
        // A null, blank or '-' entry matches any value.
        if (text.isEmpty() || "-".equals(text)) {
            return true;
        }
        return Boolean.TRUE.equals(evaluate(variableName + (text.startsWith(".") ? "" : " ") + text, variables));
    }

    /**
     * Builds a new parser context and compiles on every call, so each entry is compiled afresh per
     * run. The fn_ helpers are imported as functions under their own names.
     */
    protected Object evaluate(String expression, Map<String, Object> variables) {
        ParserContext context = new ParserContext();
        try {
            // getMethod finds these because they are public static methods of this class with
            // exactly these parameter types.
            context.addImport("fn_date", ExecuteDecisionDelegate.class.getMethod("fn_date", Object.class));
            context.addImport("fn_now", ExecuteDecisionDelegate.class.getMethod("fn_now"));
            context.addImport("fn_addDate", ExecuteDecisionDelegate.class.getMethod("fn_addDate", Object.class, Object.class, Object.class, Object.class));
            context.addImport("fn_subtractDate", ExecuteDecisionDelegate.class.getMethod("fn_subtractDate", Object.class, Object.class, Object.class, Object.class));
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
        Serializable compiled = MVEL.compileExpression(expression, context);
        // Runs against a copy of the variables, so an assignment inside an expression cannot
        // change the map shared across rules.
        return MVEL.executeExpression(compiled, new HashMap<>(variables));
    }

    /**
     * A Date passes through unchanged. Anything else goes through String.valueOf, so null becomes
     * 'null' and fails to parse.
     */
    public static Date fn_date(Object value) {
        if (value instanceof Date) {
            return (Date) value;
        }
        try {
            // A new formatter on each call, since SimpleDateFormat is not thread-safe. Parsing is
            // lenient, so a month of 13 rolls into the next year, and text after the date is
            // ignored. The result is midnight in the JVM's default time zone.
            return new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(value));
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date (yyyy-MM-dd): " + value, e);
        }
    }

    public static Date fn_now() {
        return new Date();
    }

    /**
     * Adds years, then months, then days. Calendar clamps the day of month, so day 31 plus one
     * month, landing in a 30-day month, becomes day 30. Each count must be a Number, or the cast
     * throws.
     */
    public static Date fn_addDate(Object date, Object years, Object months, Object days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fn_date(date));
        calendar.add(Calendar.YEAR, ((Number) years).intValue());
        calendar.add(Calendar.MONTH, ((Number) months).intValue());
        calendar.add(Calendar.DAY_OF_MONTH, ((Number) days).intValue());
        return calendar.getTime();
    }

    public static Date fn_subtractDate(Object date, Object years, Object months, Object days) {
        // Negates each count and reuses fn_addDate, so the same order and day clamping apply.
        return fn_addDate(date, -((Number) years).intValue(), -((Number) months).intValue(), -((Number) days).intValue());
    }

    /**
     * The engine calls this to inject the field expression before execute runs.
     */
    public void setDecisionTableReferenceKey(Expression decisionTableReferenceKey) {
        this.decisionTableReferenceKey = decisionTableReferenceKey;
    }
}
