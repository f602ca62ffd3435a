/*
 * Checks each FieldValidator against one shared TextInputLayout. validate returns whether the
 * input passes, and the layout's error shows that validator's message on failure or is cleared to
 * null on success. check asserts both at once, so a passing case also proves that the previous
 * case's error was removed.
 */
package app.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ContextThemeWrapper;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.renronex.larappneo.R;

@RunWith(RobolectricTestRunner.class)
public class ValidatorTest {

    private final TextInputLayout layout = new TextInputLayout(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));

    @Test
    public void emailAndMinLengthShowTheirMessages() {
        FieldValidator email = new EmailValidator(layout);
        check(email, "", false, "メールアドレスを入力してください");
        // Input with an @ but nothing after it fails with the format message, which differs from
        // the empty-input message.
        check(email, "user@", false, "メールアドレスの形式が正しくありません");
        check(email, "user@example.com", true, null);

        FieldValidator minLength = new MinLengthValidator(layout, 3);
        check(minLength, "ab", false, "3文字以上で入力してください");
        check(minLength, "abc", true, null);
        // An empty input fails with the length message; there is no separate message for empty
        // input.
        check(minLength, "", false, "3文字以上で入力してください");
    }

    @Test
    public void requiredRejectsBlankAndAcceptAllAcceptsIt() {
        FieldValidator required = new RequiredValidator(layout, "必須です");
        check(required, "", false, "必須です");
        // A null input is rejected just like an empty one.
        check(required, null, false, "必須です");
        check(required, "x", true, null);

        FieldValidator acceptAll = new AcceptAllValidator(layout);
        // An error left on the layout beforehand is cleared even though this validator accepts
        // everything.
        layout.setError("前のエラー");
        check(acceptAll, "", true, null);
    }

    private void check(FieldValidator validator, CharSequence input, boolean valid, String error) {
        assertEquals(valid, validator.validate(input));
        CharSequence shown = layout.getError();
        if (error == null) {
            assertNull(shown);
        } else {
            assertEquals(error, shown.toString());
        }
    }
}
