/*
 * Rejects text shorter than minLength. Its error message comes from a plurals resource, with
 * minLength used both to pick the quantity form and as the format argument.
 */
package app.validation;

import app.res.Plurals;

import android.content.res.Resources;

import androidx.annotation.RestrictTo;

import com.google.android.material.textfield.TextInputLayout;

@RestrictTo({RestrictTo.Scope.LIBRARY_GROUP})
public class MinLengthValidator extends FieldValidator {
    private int minLength;

    public MinLengthValidator(TextInputLayout textInputLayout, int minLength) {
        super(textInputLayout);
        this.minLength = minLength;
        Resources resources = textInputLayout.getResources();
        // getQuantityString picks the plural form by minLength and fills it in with the same
        // number.
        this.errorMessage = resources.getQuantityString(Plurals.minLengthError, minLength, Integer.valueOf(minLength));
    }

    @Override
    protected boolean isValid(CharSequence charSequence) {
        // Counts chars: with minLength 8, seven characters fail and eight pass. requiredMessage
        // stays null, so empty text also reaches this check and fails whenever minLength is above
        // 0.
        return charSequence.length() >= minLength;
    }
}
