// Stand-in for the hosted sign-in UI, under the name MainActivity uses: the activity result
// contract that starts the sign-in Intent and reads its result.
package a;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import b.b_2;

public class g_2 extends ActivityResultContract<Intent, b_2> {

    /** The Intent built by d_2 is started as it is. */
    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, Intent input) {
        return input;
    }

    @NonNull
    @Override
    public b_2 parseResult(int resultCode, @Nullable Intent intent) {
        return new b_2(resultCode, intent);
    }
}
