/*
 * Aliases the email_invalid and email_required strings as constants readable through this class.
 */
package app.res;

import jp.renronex.larappneo.R;

/**
 * String resource ids used by the validators.
 */
public final class Strings {
    public static final int emailInvalid = R.string.email_invalid;
    public static final int emailRequired = R.string.email_required;
}
