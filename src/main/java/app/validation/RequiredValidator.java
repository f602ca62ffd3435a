package app.validation;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class RequiredValidator extends FieldValidator {
    public RequiredValidator(TextInputLayout textInputLayout, String errorMessage) {
        super(textInputLayout);
        this.errorMessage = errorMessage;
    }

    // requiredMessage stays null, so blank input reaches this check and shows errorMessage instead.
    @Override
    protected boolean isValid(CharSequence charSequence) {
        return charSequence != null && charSequence.length() > 0;
    }
}
