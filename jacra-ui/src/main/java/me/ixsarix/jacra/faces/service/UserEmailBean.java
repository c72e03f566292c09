/*
 * Runs a two-step email change for the current user within one view. The first changeEmail call
 * asks for a verification code for the entered address and mails it. A later call, made while a
 * code is awaited, checks the code and, on a match, stores the address through the submitter
 * service. The state field records which step has been reached, and isAwaitingCode decides which
 * step changeEmail runs. Demo users get an EJBAccessException before either step.
 */
package me.ixsarix.jacra.faces.service;

import java.io.Serializable;

import javax.annotation.ManagedBean;
import javax.ejb.EJBAccessException;
import javax.enterprise.inject.Instance;
import javax.faces.application.FacesMessage;
import javax.faces.component.UIInput;
import javax.inject.Inject;
import javax.inject.Named;

import lombok.AllArgsConstructor;
import lombok.Getter;

import me.ixsarix.jacra.faces.utils.ErrorUtils;
import me.ixsarix.jacra.faces.utils.code.CodeCreationResponse;
import me.ixsarix.jacra.faces.utils.code.VerificationCodeUtils;
import me.ixsarix.jacra.utils.EmailUtils;
import me.ixsarix.jacra.web.service.SubmitterWebService;

import org.apache.commons.configuration.Configuration;
import org.joda.time.Duration;
import org.joda.time.format.PeriodFormat;
import org.omnifaces.cdi.ViewScoped;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
@ManagedBean
@ViewScoped
public class UserEmailBean implements Serializable {
    private static final Logger log = LoggerFactory.getLogger(UserEmailBean.class);
    private static final long serialVersionUID = -4267517683811324208L;
    
    @Inject
    private EmailUtils emailUtils;
    
    @Inject
    private VerificationCodeUtils verifications;
    
    @Inject
    private ErrorUtils errors;
    
    @Inject
    private SubmitterWebService submitters;
    
    @Inject
    private Instance<Configuration> config;
    
    @Inject
    private CurrentUser currentUser;
    
    private String email;
    private String verificationCode;
    
    private UIInput emailInput;
    private UIInput codeInput;
    
    /**
     * Starts as PREPARED; SENT and FAILED_VALIDATION await a code, VALIDATED is final, and
     * FAILED_SEND leads to a new send attempt.
     */
    private State state = State.PREPARED;
    
    /**
     * Example: PREPARED sends a code and becomes SENT. A wrong code then gives FAILED_VALIDATION,
     * and the next call validates again. FAILED_SEND makes the next call send again.
     */
    public void changeEmail() {
        if (currentUser.isDemo()) {
            throw new EJBAccessException("User is prohibited to use E-Mail interactions");
        }
        if (isAwaitingCode()) {
            validateCode();
        } else {
            sendValidation();
        }
    }
    
    public String getEmail() {
        // The first read loads the stored address, so the form starts with the current email; once
        // the view has set a value, that value is used.
        if (email == null) {
            email = getCurrentEmail();
        }
        return email;
    }
    
    public boolean isEnabled() {
        return emailUtils.isEnabled();
    }
    
    public boolean isAwaitingCode() {
        return state == State.SENT || state == State.FAILED_VALIDATION;
    }
    
    public boolean isProcessingFinished() {
        return state == State.VALIDATED;
    }
    
    private void validateCode() {
        // The code is checked against the address currently held in email.
        if (verifications.isValid(getEmail(), getVerificationCode())) {
            submitters.changeEmail(getEmail());
            state = State.VALIDATED;
            // The code is cleared after success, so the field is empty when the form is shown
            // again.
            setVerificationCode(null);
        } else {
            raiseInvalidCode();
        }
    }
    
    private void sendValidation() {
        String address = getEmail();
        CodeCreationResponse response = verifications.createCode(address);
        // When no code is created, the remaining wait is reported, or zero when the response gives
        // none.
        if (!response.isCreated()) {
            raiseTooManyCodeSent(response.getLeft().orElse(Duration.ZERO));
            return;
        }
        // An email is sent only if a code is present; an absent code or a false result from send
        // both end in the invalid-address error.
        Boolean sent = response.getCode()
                .map(this::formatMessage)
                .map(m -> emailUtils.send(address, "E-Mail verification code", m))
                .orElse(Boolean.FALSE);
        if (sent) {
            state = State.SENT;
        } else {
            raiseInvalidEmail();
        }
    }
    
    private String formatMessage(String code) {
        return "Your code is " + code;
    }
    
    private String getCurrentEmail() {
        return submitters.getCurrentReadOnly().getEmail();
    }
    
    private void raiseTooManyCodeSent(Duration left) {
        // The wait is printed in English words; for example, 90000 ms becomes a period of 1 minute
        // 30 seconds, printed as "1 minute and 30 seconds".
        String period = PeriodFormat.getDefault().print(left.toPeriod());
        String message = "Too many codes sent. Next available in " + period;
        errors.reportGlobalValidationError(FacesMessage.SEVERITY_ERROR, "Too many codes requested", message);
        // FAILED_SEND is not an awaiting state, so the next changeEmail call tries to send again.
        state = State.FAILED_SEND;
    }
    
    private void raiseInvalidEmail() {
        // The message is attached to the bound email input.
        errors.reportValidationError(emailInput, FacesMessage.SEVERITY_ERROR, "Invalid email address",
                "Unable to send email to the address supplied");
        state = State.FAILED_SEND;
    }
    
    private void raiseInvalidCode() {
        errors.reportValidationError(codeInput, FacesMessage.SEVERITY_ERROR, "Verification code mismatch",
                "Verification code does not match");
        // FAILED_VALIDATION still counts as awaiting a code, so the user can retry the code
        // without a new send.
        state = State.FAILED_VALIDATION;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public String getVerificationCode() {
        return verificationCode;
    }
    
    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }
    
    public UIInput getEmailInput() {
        return emailInput;
    }
    
    public void setEmailInput(UIInput emailInput) {
        this.emailInput = emailInput;
    }
    
    public UIInput getCodeInput() {
        return codeInput;
    }
    
    public void setCodeInput(UIInput codeInput) {
        this.codeInput = codeInput;
    }
    
    @AllArgsConstructor
    private enum State {
        PREPARED(false),
        SENT(false),
        VALIDATED(false),
        FAILED_SEND(true),
        FAILED_VALIDATION(true);
        
        @Getter
        private final boolean error;
    }
    
}
