/*
 * Checks that a text field holds an email address. Both messages come from string resources, so
 * empty input gets the required message and any other input must match Patterns.EMAIL_ADDRESS.
 */
package app.validation;

import app.res.Strings;

import android.util.Patterns;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class EmailValidator extends FieldValidator {
    public EmailValidator(TextInputLayout textInputLayout) {
        super(textInputLayout);
        this.errorMessage = textInputLayout.getResources().getString(Strings.emailInvalid);
        this.requiredMessage = textInputLayout.getResources().getString(Strings.emailRequired);
    }

    @Override
    protected boolean isValid(CharSequence charSequence) {
        // matches() needs the whole text to fit the pattern, so trailing spaces or extra words
        // make the input fail.
        return Patterns.EMAIL_ADDRESS.matcher(charSequence).matches();
    }
}
