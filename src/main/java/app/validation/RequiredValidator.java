package app.validation;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class RequiredValidator extends FieldValidator {
    public RequiredValidator(TextInputLayout textInputLayout, String str) {
        super(textInputLayout);
        this.errorMessage = str;
    }

    // requiredMessage stays null, so blank input reaches this check and shows str instead.
    @Override
    protected boolean isValid(CharSequence charSequence) {
        return charSequence != null && charSequence.length() > 0;
    }
}
