// Stand-in for the hosted sign-in UI, under the name MainActivity uses: builds the sign-in
// Intent and signs the current user out. It signs nobody in.
package a;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;

import java.util.ArrayList;
import java.util.List;

public class d_2 {

    /** Action of the sign-in Intent. */
    static final String ACTION_SIGN_IN = "a.d_2.action.SIGN_IN";
    /** Extra with the chosen provider ids (ArrayList of String). */
    static final String EXTRA_PROVIDERS = "a.d_2.extra.PROVIDERS";
    /** Extra with the theme resource id. */
    static final String EXTRA_THEME = "a.d_2.extra.THEME";

    private static final d_2 INSTANCE = new d_2();

    private d_2() {
    }

    @NonNull
    public static d_2 k() {
        return INSTANCE;
    }

    /** A builder of the sign-in Intent. */
    @NonNull
    public IntentBuilder d() {
        return new IntentBuilder();
    }

    /** Signs the current user out; the task is already complete. */
    @NonNull
    public Task<Void> r(@NonNull Context context) {
        FirebaseAuth.getInstance().signOut();
        return Tasks.forResult(null);
    }

    /** Builds the Intent that starts sign-in with the given providers and theme. */
    public static class IntentBuilder {

        private final ArrayList<String> providers = new ArrayList<>();
        private int theme;

        IntentBuilder() {
        }

        /** Sets the providers offered. */
        @NonNull
        public IntentBuilder c(@NonNull List<c_2> configs) {
            providers.clear();
            for (c_2 config : configs) {
                providers.add(config.providerId);
            }
            return this;
        }

        /** Sets the theme resource. */
        @NonNull
        public IntentBuilder d(int themeRes) {
            theme = themeRes;
            return this;
        }

        @NonNull
        public Intent a() {
            return new Intent(ACTION_SIGN_IN)
                    .putStringArrayListExtra(EXTRA_PROVIDERS, providers)
                    .putExtra(EXTRA_THEME, theme);
        }
    }

    /**
     * A provider offered on the sign-in screen. The three factories stand for the three providers
     * MainActivity offers; each provider id is its factory's name.
     */
    public static class c_2 {

        final String providerId;

        c_2(String providerId) {
            this.providerId = providerId;
        }

        @NonNull
        public static Builder f() {
            return new Builder("f");
        }

        @NonNull
        public static Builder e_2() {
            return new Builder("e_2");
        }

        @NonNull
        public static Builder c_3() {
            return new Builder("c_3");
        }

        /** Builds one provider config. */
        public static class Builder {

            private final String providerId;

            Builder(String providerId) {
                this.providerId = providerId;
            }

            @NonNull
            public c_2 b() {
                return new c_2(providerId);
            }
        }
    }
}
