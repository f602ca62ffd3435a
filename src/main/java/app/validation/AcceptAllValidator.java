/*
 * Validator that accepts every input: isValid returns true and requiredMessage stays null, so
 * validate clears the error even for empty text.
 */
package app.validation;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class AcceptAllValidator extends FieldValidator {
    public AcceptAllValidator(TextInputLayout textInputLayout) {
        super(textInputLayout);
    }

    @Override
    protected boolean isValid(CharSequence charSequence) {
        return true;
    }
}
