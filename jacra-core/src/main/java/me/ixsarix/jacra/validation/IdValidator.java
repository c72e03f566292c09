/*
 * Bean Validation check that a ReportWeb has a report id: a null object, a null id, or an empty or
 * whitespace-only id all give false.
 */
package me.ixsarix.jacra.validation;

import java.util.Optional;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

import me.ixsarix.jacra.validation.annotation.Identified;
import me.ixsarix.jacra.web.model.ReportWeb;

import org.apache.commons.lang3.StringUtils;

public class IdValidator implements ConstraintValidator<Identified, ReportWeb> {
    @Override
    public void initialize(Identified constraintAnnotation) {
    }

    @Override
    public boolean isValid(ReportWeb value, ConstraintValidatorContext context) {
        // Each map step yields empty on null, so orElse supplies false.
        return Optional.ofNullable(value)
                .map(ReportWeb::getReportId)
                .map(StringUtils::isNotBlank)
                .orElse(Boolean.FALSE);
    }
}
