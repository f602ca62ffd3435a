/*
 * Base validator that writes its verdict into a TextInputLayout. validate reports missing input
 * when requiredMessage is set; otherwise it asks the overridable isValid and sets either
 * errorMessage or an empty error.
 */
package app.validation;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class FieldValidator {
    protected String errorMessage = "";
    protected TextInputLayout layout;
    protected String requiredMessage;

    public FieldValidator(TextInputLayout textInputLayout) {
        this.layout = textInputLayout;
    }

    protected boolean isValid(CharSequence charSequence) {
        return true;
    }

    public boolean validate(CharSequence charSequence) {
        // When requiredMessage is null, null or empty input goes on to isValid, so subclasses that
        // do not set it receive such input there.
        if (this.requiredMessage != null && (charSequence == null || charSequence.length() == 0)) {
            this.layout.setError(this.requiredMessage);
            return false;
        } else if (isValid(charSequence)) {
            // An empty string hides the layout's error text.
            this.layout.setError("");
            return true;
        } else {
            this.layout.setError(this.errorMessage);
            return false;
        }
    }
}
