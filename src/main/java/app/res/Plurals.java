/*
 * Aliases the min_length_error plural as a constant readable through this class.
 */
package app.res;

import jp.renronex.larappneo.R;

/**
 * Plurals resource ids used by the validators.
 */
public final class Plurals {
    public static final int minLengthError = R.plurals.min_length_error;
}
