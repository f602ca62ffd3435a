/*
 * Gives Firebase Realtime Database references under the root: the "masterPro" and "usersPro"
 * nodes, and the nested masterPro/dataInfo/version path.
 */
package app.anime;

import android.content.Context;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

public class FirebaseRefs {

    private Context context;
    private DatabaseReference databaseRef;

    public FirebaseRefs(Context context) {
        this.context = context;
        // The root reference is taken once here, and each getter builds its child path from it.
        this.databaseRef = FirebaseDatabase.getInstance().getReference();
    }

    public DatabaseReference getMasterProRef(){
        return databaseRef.child("masterPro");
    }

    public DatabaseReference getUsersProRef(){
        return databaseRef.child("usersPro");
    }

    public DatabaseReference getVersionRef(){
        return databaseRef.child("masterPro").child("dataInfo").child("version");
    }

}
