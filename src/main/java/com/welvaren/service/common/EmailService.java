/*
 * Builds and sends notification emails for model and stencil-set sharing, account activation,
 * password reset, feedback, task creation and process creation. Each public queue method first
 * checks the enabled flag set in setEnvironment. It then builds a model map of names and links,
 * renders it through EmailTemplateService, and hands the result to sendEmail, which wraps it in a
 * MIME preparator for JavaMailSender. The link patterns are built once from the configured base
 * URL and filled with MessageFormat. A rendering failure is logged and yields null, and sendEmail
 * then sends nothing for that recipient.
 */
package com.welvaren.service.common;

import com.welvaren.domain.idm.User;
import com.welvaren.domain.idm.UserEmailAction;
import com.welvaren.domain.idm.UserStatus;
import com.welvaren.repository.idm.UserRepository;
import com.welvaren.service.idm.EmailActionService;
import com.welvaren.service.runtime.EmailTemplateService;
import com.welvaren.service.runtime.EmailTemplateService.ProcessedEmailTemplate;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.activiti.engine.RepositoryService;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every public method runs asynchronously where marked, and in a new transaction on the
 * activitiTransactionManager, which suspends any transaction of the caller.
 */
@Service
@Transactional(value = "activitiTransactionManager", propagation = Propagation.REQUIRES_NEW)
public class EmailService implements EnvironmentAware {

    /**
     * Used as the default for mailBatchSize when email.send.batch.size is not set.
     */
    private static final int DB_USER_FETCH_BATCH_SIZE = 100;

    private final Logger log = LoggerFactory.getLogger(EmailService.class);

    /**
     * Stays false unless email.enabled is true. While it is false, every queue and post method
     * returns at once, and the fields below keep their default values of null and zero.
     */
    private boolean isEmailEnabled;
    private String defaultFrom;
    private String defaultFromName;
    private String defaultFeedbackEmailAddress;
    /**
     * After setEnvironment this always ends with a slash, so the patterns below can append
     * relative paths to it.
     */
    private String baseUrl;
    private String urlHome;
    private String urlTask;
    /**
     * The {0} slot takes the URL-encoded recipient address (see addSignupUrl).
     */
    private String urlSignup;
    private String urlProcessModel;
    private String urlFormModel;
    private String urlAppModel;
    private String urlNotificationSettings;
    private String urlModelSignup;
    private String urlStencil;
    private String urlAccountActivate;
    private String urlResetPassword;

    /**
     * Upper bound on how many addresses one call of emailAddressesToArray removes.
     */
    private int mailBatchSize;

    @Autowired
    protected JavaMailSender mailSender;

    @Autowired
    protected EmailActionService emailActionService;

    @Autowired
    protected UserRepository userRepository;

    @Autowired
    protected RepositoryService repositoryService;

    @Autowired
    protected EmailTemplateService emailTemplateService;

    /**
     * Spring calls this once with the environment. When email is enabled, getRequiredProperty
     * throws if the default sender, sender name, feedback address or base URL is missing, so a bad
     * configuration fails at startup rather than at send time.
     */
    @Override
    public void setEnvironment(Environment env) {

        //
        // Email notifications specific parameters
        //

        this.isEmailEnabled = env.getProperty("email.enabled", Boolean.class, false);
        if (isEmailEnabled) {
            this.defaultFrom = env.getRequiredProperty("email.from.default");
            this.defaultFromName = env.getRequiredProperty("email.from.default.name");
            this.defaultFeedbackEmailAddress = env.getRequiredProperty("email.feedback.default");

            this.baseUrl = env.getRequiredProperty("email.base.url");

            // For example, a base ending in "app" becomes "app/", so urlTask reads base +
            // "workflow/#/task/{0}" with exactly one slash between the two parts.
            if (!this.baseUrl.endsWith("/")) {
                this.baseUrl += "/";
            }

            this.urlHome = this.baseUrl;
            // Each {0} is filled by MessageFormat.format. Callers pass ids as strings, so the
            // values are inserted unchanged and not number-formatted.
            this.urlTask = this.baseUrl + "workflow/#/task/{0}";
            this.urlSignup = this.baseUrl + "#/signup?email={0}";
            this.urlProcessModel = this.baseUrl + "editor/#/processes/{0}";
            this.urlFormModel = this.baseUrl + "editor/#/forms/{0}";
            this.urlAppModel = this.baseUrl + "editor/#/apps/{0}";
            this.urlNotificationSettings = this.baseUrl + "#/settings";
            this.urlModelSignup = this.baseUrl + "signup?initialModelId={0}";
            this.urlStencil = this.baseUrl + "editor/#/stencils/{0}";
            this.urlAccountActivate = this.baseUrl + "#/account/activate/{0}";
            this.urlResetPassword = this.baseUrl + "#/account/reset-password/{0}";
            this.mailBatchSize = env.getProperty("email.send.batch.size", Integer.class, DB_USER_FETCH_BATCH_SIZE);
        }
    }

    /**
     * Sends the share notice to each address the repository returns for the group. It always uses
     * an active-user template because no recipient status is known here. A modelType outside 0 to
     * 3 gives a null template, and then nothing is sent.
     */
    @Async
    public void queueModelSharedEmailForGroupOfUsers(Long modelId, int modelType,
            String name, String description, Long groupId, User sharedBy) {
        if (!isEmailEnabled) {
            return;
        }
        String template = getEmailTemplateForModelShared(modelType);
        if (template == null) {
            return;
        }
        // Each address goes through sendEmailForModelShared on its own, which catches its own
        // exceptions, so one failing recipient does not stop the rest.
        List<String> emails = getEmailsForUsersOfGroup(groupId);
        emails.forEach(
            email -> sendEmailForModelShared(modelId, modelType, name, description, sharedBy, email, template));
    }

    /**
     * Skips users without an address. The template depends on the user's status: ACTIVE gives the
     * shared template and PENDING gives the signup template. Any other status, or an unknown
     * modelType, gives null and no email.
     */
    @Async
    public void queueModelSharedEmailForSingleUser(Long modelId, int modelType,
            String name, String description, User user, User sharedBy) {

        String email = user.getEmail();
        if (!isEmailEnabled || StringUtils.isEmpty(email)) {
            return;
        }
        String template = getEmailTemplateForModelShared(modelType, user);
        if (template == null) {
            return;
        }
        sendEmailForModelShared(modelId, modelType, name, description, sharedBy, email, template);
    }

    /**
     * Renders with the sharer's tenant and sends. Any exception while building the model is logged
     * and swallowed, so the forEach in the group path carries on.
     */
    private void sendEmailForModelShared(Long modelId, int modelType, String name, String description,
            User sharedBy, String email, String template) {
        try {
            // A signup template gets a null user, so the model links to the signup page. Otherwise
            // sharedBy is passed as the non-null user and the model links to the model itself.
            ProcessedEmailTemplate processedEmailTemplate = processSystemEmailDetails(sharedBy.getTenantId(), template,
                getModelForShareInfo(String.valueOf(modelId), modelType, name, description,
                    template.endsWith("-signup.ftl") ? null : sharedBy, sharedBy));
            sendEmail(email, processedEmailTemplate);
        } catch (Exception e) {
            log.error(String.format("An error occurred when processing the model shared email template with id %s",
                modelId) + e.getMessage());
        }
    }

    /**
     * Every group member gets the active-user stencil template. Because the status that drives the
     * model is the sharer's, a PENDING sharer would give every recipient a signup link instead of
     * a stencil link.
     */
    @Async
    public void queueStencilSetSharedEmail(Long stencilSetId, String name,
            Long groupId, User sharedBy) {

        if (!isEmailEnabled) {
            return;
        }

        String template = "stencil-set-shared-template.ftl";
        List<String> emails = getEmailsForUsersOfGroup(groupId);
        emails.forEach(
            email -> sendEmailForStencilShared(stencilSetId, name, email, template, sharedBy));
    }

    /**
     * Single-user variant. Users without an address are skipped.
     */
    @Async
    public void queueStencilSetSharedEmail(Long stencilSetId, String name,
            User user, User sharedBy) {

        String email = user.getEmail();
        if (!isEmailEnabled || StringUtils.isEmpty(email)) {
            return;
        }

        // ACTIVE gives the shared template and PENDING gives the signup template. Any other status
        // returns null, and nothing is sent.
        String template = getEmailTemplateForStencilSetShare(user);
        if (template == null) {
            return;
        }
        sendEmailForStencilShared(stencilSetId, name, email, template, sharedBy, user);
    }

    private void sendEmailForStencilShared(Long stencilSetId, String name, String email, String template,
            User sharedBy) {
        // For group recipients the status checked is that of sharedBy.
        sendEmailForStencilShared(stencilSetId, name, email, template, sharedBy, sharedBy);
    }

    /**
     * The user argument only decides, by its status, between a signup link and a stencil link.
     * sharedBy supplies the tenant and the sender name.
     */
    private void sendEmailForStencilShared(Long stencilSetId, String name, String email, String template,
            User sharedBy, User user) {
        try {
            // The status checked when building the model is that of the given user.
            ProcessedEmailTemplate processedEmailTemplate = processSystemEmailDetails(sharedBy.getTenantId(), template,
                getModelForShareInfo(String.valueOf(stencilSetId), name, user, sharedBy, email));
            sendEmail(email, processedEmailTemplate);
        } catch (Exception e) {
            log.error(String.format("An error occurred when processing the stencil shared email template with id %s",
                stencilSetId) + e.getMessage());
        }
    }

    /**
     * Renders activate-account.ftl with a link carrying the token of the given action. A rendering
     * failure returns null, so nothing is sent. Any other exception is logged.
     */
    @Async
    public void queueAccountActivation(User user, UserEmailAction action) {
        if (!isEmailEnabled) {
            return;
        }

        String email = user.getEmail();
        try {
            ProcessedEmailTemplate processedEmailTemplate = processSystemEmailDetails(user.getTenantId(),
                "activate-account.ftl", getModelForAcountActivation(user, action));
            sendEmail(email, processedEmailTemplate);
        } catch (Exception e) {
            log.error("Error while processing the account activation email template" + e.getMessage());
        }

    }

    /**
     * Same flow as activation, but renders reset-password.ftl with the reset link built from the
     * action token.
     */
    @Async
    public void queueResetPassword(User user, UserEmailAction action) {
        if (!isEmailEnabled) {
            return;
        }

        String email = user.getEmail();
        try {
            ProcessedEmailTemplate processedEmailTemplate = processSystemEmailDetails(user.getTenantId(),
                "reset-password.ftl", getModelForPasswordReset(user, action));
            sendEmail(email, processedEmailTemplate);
        } catch (Exception e) {
            log.error("Error while processing the reset password mail template" + e.getMessage());
        }
    }

    /**
     * The mail goes to the configured feedback address, not to the user. The user's own address
     * appears only in the model and in the error log.
     */
    @Async
    public void postFeedback(User user, String feedback, String modelId) {
        if (!isEmailEnabled) {
            return;
        }
        // This is null while email is disabled, but the early return above keeps it from being
        // used then.
        String email = defaultFeedbackEmailAddress;
        try {
            ProcessedEmailTemplate processedEmailTemplate = processSystemEmailDetails(user.getTenantId(),
                "feedback.ftl", getModelForFeedback(user, feedback, modelId));
            sendEmail(email, processedEmailTemplate);
        } catch (Exception e) {
            log.error("Error while processing the feedback mail (" + user.getEmail() + ") " + e.getMessage());
        }
    }

    /**
     * Sends one email per recipient of a created task. USER and EMAIL assignees get the detailed
     * user-task model with a signup link. Candidate group and candidate user assignees get the
     * candidate model. The template is chosen by emailTemplateType: null uses a system template
     * picked by assignee kind, "template" uses a tenant custom template by id, and any other value
     * renders the given text subject and body.
     */
    @Async
    public void queueTaskCreated(UserTaskEmailDetails userTaskEmailDetails,
            UserTaskEmailDetails.TaskAssignee taskAssignee) {
        Set<String> emails = userTaskEmailDetails.getEmails();
        // The whole batch is dropped if the set is empty or holds a null or empty address, so no
        // recipient gets a mail in that case.
        if (!isEmailEnabled || (emails.isEmpty() || emails.contains(null) || emails.contains(""))) {
            return;
        }

        Map<String, Object> model = null;
        if (taskAssignee.equals(UserTaskEmailDetails.TaskAssignee.EMAIL)
            || taskAssignee.equals(UserTaskEmailDetails.TaskAssignee.USER)) {
            model = prepareModelForUserTask(userTaskEmailDetails, true);
        } else { // candidate group or candidate user
            model = prepareModelForCandidateAssignee(userTaskEmailDetails);
        }

        String emailTemplateType = userTaskEmailDetails.getEmailTemplateType();
        Optional<String> optionalType = Optional.ofNullable(emailTemplateType);
        // Effectively-final alias so the lambda below can read the model.
        final Map<String, Object> sharedModel = model;

        // Each recipient gets its own rendering, so a signup link carries that recipient's address.
        // If rendering failed it is null and sendEmail sends nothing.
        emails.forEach(email -> {
            // A fresh copy per recipient keeps one recipient's signupUrl from leaking into the
            // next recipient's mail.
            final Map<String, Object> finalModel = new HashMap<>(sharedModel);
            // Only the user-task model holds signupUrl. A task variable named signupUrl takes
            // precedence and is left untouched. For example, a plus sign in an address becomes %2B
            // and the at sign becomes %40 in that recipient's link.
            if (sharedModel.containsKey("signupUrl")
                && !userTaskEmailDetails.getVariables().containsKey("signupUrl")) {
                addSignupUrl(email, finalModel);
            }

            // A non-null type selects either a custom template by id or a plain text template. The
            // process methods return null on failure instead of throwing.
            ProcessedEmailTemplate processedEmailTemplate = optionalType.map(templateType -> {
                if (templateType.equals("template")) {
                    return processCustomEmailDetails(userTaskEmailDetails.getEmailTemplateId(), finalModel);
                }
                return processTextEmailDetails(userTaskEmailDetails.getTextEmailSubject(),
                    userTaskEmailDetails.getTextEmailTemplate(),
                    finalModel);
            }).orElseGet(() -> {
                Long tenantId = userTaskEmailDetails.getTenantId();
                if (taskAssignee.equals(UserTaskEmailDetails.TaskAssignee.USER)) {
                    return processSystemEmailDetails(tenantId, "task-created-template.ftl", finalModel);
                } else if (taskAssignee.equals(UserTaskEmailDetails.TaskAssignee.EMAIL)) {
                    return processSystemEmailDetails(tenantId, "task-created-signup.ftl", finalModel);
                } else if (taskAssignee.equals(UserTaskEmailDetails.TaskAssignee.CANDIDATE_GROUP)) {
                    return processSystemEmailDetails(tenantId, "task-created-for-group-template.ftl", finalModel);
                } else {
                    return processSystemEmailDetails(tenantId, "task-created-candidate-user-template.ftl", finalModel);
                }
            }
            );

            sendEmail(email, processedEmailTemplate);
        });
    }

    /**
     * Notifies an address involved in a new process, using the signup template and a signup link
     * for that same address. An empty address sends nothing.
     */
    @Async
    public void queueProcessCreatedWithEmailInvolved(Long tenantId, String processId, String email,
            String processName, String processCreator) {

        if (!isEmailEnabled || StringUtils.isEmpty(email)) {
            return;
        }

        try {
            ProcessedEmailTemplate processedEmailTemplate = processSystemEmailDetails(tenantId,
                "process-created-signup.ftl",
                prepareModelForProcess(processName, processCreator, email));

            sendEmail(email, processedEmailTemplate);
        } catch (Exception e) {
            log.error("Error while sending mail about a created process (" + processId + ") " + e.getMessage());
        }
    }

    /**
     * Null task id, name or creator become "", so a task without an id links to base +
     * "workflow/#/task/". Task variables are merged last and override built-in keys such as
     * taskName or homeUrl.
     */
    private Map<String, Object> prepareModelForUserTask(UserTaskEmailDetails userTaskEmailDetails, boolean signup) {
        Task task = userTaskEmailDetails.getTask();
        String finalTaskId = (task.getId() != null) ? task.getId() : "";
        String finalTaskName = (task.getName() != null) ? task.getName() : "";
        String finalTaskCreator = (userTaskEmailDetails.getTaskCreator() != null) ? userTaskEmailDetails.getTaskCreator() : "";
        Set<String> emails = userTaskEmailDetails.getEmails();
        Map<String, Object> model = new HashMap<>();
        model.put("taskCreator", finalTaskCreator);
        model.put("taskName", finalTaskName);
        model.put("taskDirectUrl", MessageFormat.format(urlTask, finalTaskId));
        model.put("homeUrl", urlHome);
        if (signup) {
            // Each pass overwrites "signupUrl"; queueTaskCreated sets it again for each recipient.
            emails.forEach(email -> {
                // A null address is passed as "", so the link ends in "email=". Without this, the
                // fallback in addSignupUrl would insert the word null.
                addSignupUrl(email != null ? email : "", model);
            });
        }
        model.putAll(userTaskEmailDetails.getVariables());
        return model;
    }

    /**
     * No signupUrl is set here, so queueTaskCreated skips its per-recipient signup step for
     * candidate assignees. groupName is added only when present, and task variables again override
     * built-in keys.
     */
    private Map<String, Object> prepareModelForCandidateAssignee(UserTaskEmailDetails userTaskEmailDetails) {
        Task task = userTaskEmailDetails.getTask();
        Map<String, Object> model = new HashMap<>();

        Optional.ofNullable(userTaskEmailDetails.getGroupName())
            .ifPresent(groupName -> model.put("groupName", groupName));
        model.put("taskName", task.getName());
        model.put("taskDirectUrl", MessageFormat.format(urlTask, task.getId()));
        model.put("homeUrl", urlHome);
        model.putAll(userTaskEmailDetails.getVariables());
        return model;
    }

    private Map<String, Object> prepareModelForProcess(String processName, String processCreator, String email) {
        Map<String, Object> model = new HashMap<>();
        model.put("processCreator", processCreator);
        model.put("processName", processName);
        model.put("homeUrl", urlHome);
        addSignupUrl(email, model);
        return model;
    }

    /**
     * URLEncoder applies form encoding, so a space becomes "+". If encoding throws, the raw
     * address is used instead. Any earlier signupUrl in the model is overwritten.
     */
    private void addSignupUrl(String email, Map<String, Object> model) {
        String encodedEmail = null;
        try {
            encodedEmail = URLEncoder.encode(email, "UTF-8");
        } catch (Exception e) {
            encodedEmail = email;
        }
        model.put("signupUrl", MessageFormat.format(urlSignup, encodedEmail));
    }

    /**
     * Thin pass-through so callers can create an action token without depending on
     * EmailActionService directly.
     */
    public UserEmailAction createAction(User user, UserEmailAction.UserEmailActionType action) {
        return emailActionService.createAction(user, action);
    }

    /**
     * A null user means a signup recipient: the link points to the model signup page with
     * initialModelId, and no notification-settings link is added. The description is included only
     * when it is non-empty.
     */
    protected Map<String, Object> getModelForShareInfo(String modelId, int modelType, String name, String description,
            User user, User sharedBy) {
        Map<String, Object> model = new HashMap<>();
        model.put("modelName", name);
        model.put("sharedBy", sharedBy.getFullName());

        if (!StringUtils.isEmpty(description)) {
            model.put("processModelDescription", description);
        }

        String url = null;
        // Types 0 and 1 share the process editor. For example, type 2 with id "42" gives base +
        // "editor/#/forms/42". Other types are filtered out earlier by the template lookup, which
        // returns null for them.
        if (0 == modelType || 1 == modelType) {
            url = urlProcessModel;
        } else if (2 == modelType) {
            url = urlFormModel;
        } else if (3 == modelType) {
            url = urlAppModel;
        }

        if (user != null) {
            model.put("modelUrl", MessageFormat.format(url, modelId));
            model.put("notificationSettingsUrl", urlNotificationSettings);
        } else {
            model.put("modelUrl", MessageFormat.format(urlModelSignup, modelId));
        }
        model.put("homeUrl", urlHome);
        return model;
    }

    /**
     * A PENDING user gets only a signup link for the given address. Any other status gets the
     * stencil editor link and the notification settings link.
     */
    protected Map<String, Object> getModelForShareInfo(String stencilSetId, String name, User user, User sharedBy,
            String email) {
        Map<String, Object> model = new HashMap<>();
        model.put("stencilName", name);
        model.put("sharedBy", sharedBy.getFullName());
        if (UserStatus.PENDING.equals(user.getStatus())) {
            addSignupUrl(email, model);
        } else {
            model.put("notificationSettingsUrl", urlNotificationSettings);
            model.put("stencilUrl", MessageFormat.format(urlStencil, stencilSetId));
        }
        model.put("homeUrl", urlHome);
        return model;
    }

    /**
     * The activation link is base + "#/account/activate/" followed by the token that
     * EmailActionService returns for the action.
     */
    protected Map<String, Object> getModelForAcountActivation(User user, UserEmailAction action) {
        Map<String, Object> model = new HashMap<>();
        model.put("userFullname", user.getFullName());
        model.put("homeUrl", urlHome);
        model.put("activationUrl",
            MessageFormat.format(urlAccountActivate, emailActionService.getActionToken(action)));
        return model;
    }

    protected Map<String, Object> getModelForPasswordReset(User user, UserEmailAction action) {
        Map<String, Object> model = new HashMap<>();
        model.put("userFullname", user.getFullName());
        model.put("homeUrl", urlHome);
        model.put("resetUrl", MessageFormat.format(urlResetPassword, emailActionService.getActionToken(action)));
        return model;
    }

    /**
     * Carries no homeUrl. The model id is passed through as text.
     */
    protected Map<String, Object> getModelForFeedback(User user, String feedback, String modelId) {
        Map<String, Object> model = new HashMap<>();
        model.put("userFullname", user.getFullName());
        model.put("userEmail", user.getEmail());
        model.put("feedback", feedback);
        model.put("modelId", modelId);
        return model;
    }

    /**
     * Addresses come straight from the repository query, unfiltered.
     */
    public List<String> getEmailsForUsersOfGroup(Long groupId) {
        return userRepository.findUserEmailsForGroup(groupId);
    }

    /**
     * Removes up to mailBatchSize addresses from the front of the list, so repeated calls drain it
     * in batches. For example, 250 addresses with a batch of 100 yield 100, 100, 50, and then
     * empty arrays. While mailBatchSize is 0, each call returns an empty array and leaves the list
     * as it was.
     */
    protected String[] emailAddressesToArray(LinkedList<String> emails) {
        int emailArraySize = (emails.size() > mailBatchSize) ? mailBatchSize : emails.size();
        String[] emailArray = new String[emailArraySize];
        for (int emailIndex = 0; emailIndex < emailArraySize; emailIndex++) {
            emailArray[emailIndex] = emails.removeFirst();
        }
        return emailArray;
    }

    /**
     * Any rendering exception is logged and turned into null. Callers rely on sendEmail ignoring
     * null.
     */
    protected ProcessedEmailTemplate processSystemEmailDetails(Long tenantId, String systemTemplateId,
            Map<String, Object> model) {
        try {
            return emailTemplateService.processSystemTemplate(tenantId, systemTemplateId, model);
        } catch (Exception e) {
            log.error(String.format("Error while processing the default system template '%s'", systemTemplateId) + e.getMessage());
            return null;
        }
    }

    /**
     * Same null-on-failure contract as the system template path, for a tenant's stored template
     * looked up by id.
     */
    protected ProcessedEmailTemplate processCustomEmailDetails(Long templateId,
            Map<String, Object> model) {
        try {
            return emailTemplateService.processCustomEmailTemplate(templateId, model);
        } catch (Exception e) {
            log.error(String.format("Error while processing the tenant custom template '%s'", templateId) + e.getMessage());
            return null;
        }
    }

    /**
     * The subject and body are themselves template text rendered against the model, with the same
     * null-on-failure contract.
     */
    protected ProcessedEmailTemplate processTextEmailDetails(String subject, String body, Map<String, Object> model) {
        try {
            return emailTemplateService.processCustomTextTemplate(subject, body, model);
        } catch (Exception e) {
            log.error(String.format("Error while processing the user custom template with subject '%s'", subject) + e.getMessage());
            return null;
        }
    }

    /**
     * The returned lambda runs only when the mail sender prepares the message. It sets the
     * configured sender and name, UTF-8 encoding, and an HTML body, since the second setText
     * argument is true.
     */
    public MimeMessagePreparator getMimeMessagePreparator(String email, ProcessedEmailTemplate processedEmailTemplate) {
        return mimeMessage -> {
            MimeMessageHelper message = new MimeMessageHelper(mimeMessage, StandardCharsets.UTF_8.name());
            message.setFrom(defaultFrom, defaultFromName);
            message.setTo(email);
            message.setSubject(processedEmailTemplate.getSubject());
            message.setText(processedEmailTemplate.getBody(), true);
        };
    }

    /**
     * A null template sends nothing. A MailException is logged and not rethrown, while other
     * runtime exceptions reach the caller.
     */
    private void sendEmail(String email, ProcessedEmailTemplate processedEmailTemplate) {
        Optional.ofNullable(processedEmailTemplate).ifPresent(processTemplate -> {
            MimeMessagePreparator preparator = getMimeMessagePreparator(email, processTemplate);
            try {
                mailSender.send(preparator);
                log.info(String.format("An email was sent to '%s'", email));
            } catch (MailException e) {
                log.error(String.format("Could not sent email to %s", email) + e.getMessage());
            }
        });
    }

    /**
     * Statuses other than ACTIVE and PENDING, and modelType values outside 0 to 3, return null,
     * which callers treat as "send nothing".
     */
    private String getEmailTemplateForModelShared(int modelType, User user) {
        if (user.getStatus().equals(UserStatus.ACTIVE)) {
            if (0 == modelType || 1 == modelType) {
                return "process-model-shared-template.ftl";
            } else if (2 == modelType) {
                return "form-model-shared-template.ftl";
            } else if (3 == modelType) {
                return "app-model-shared-template.ftl";
            }
        } else if (user.getStatus().equals(UserStatus.PENDING)) {
            if (0 == modelType || 1 == modelType) {
                return "process-model-shared-signup.ftl";
            } else if (2 == modelType) {
                return "form-model-shared-signup.ftl";
            } else if (3 == modelType) {
                return "app-model-shared-signup.ftl";
            }
        }
        return null;
    }

    /**
     * Group variant with no status check. It always returns an active-user template, or null for
     * an unknown type.
     */
    private String getEmailTemplateForModelShared(int modelType) {
        if (0 == modelType || 1 == modelType) {
            return "process-model-shared-template.ftl";
        } else if (2 == modelType) {
            return "form-model-shared-template.ftl";
        } else if (3 == modelType) {
            return "app-model-shared-template.ftl";
        }
        return null;
    }

    /**
     * Returns null for any status other than ACTIVE or PENDING.
     */
    private String getEmailTemplateForStencilSetShare(User user) {
        if (user.getStatus().equals(UserStatus.ACTIVE)) {
            return "stencil-set-shared-template.ftl";
        } else if (user.getStatus().equals(UserStatus.PENDING)) {
            return "stencil-set-shared-signup.ftl";
        }
        return null;
    }

}
