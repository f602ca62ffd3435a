// Stand-in for the cloud realtime database: the error a cancelled read reports.
package com.google.firebase.database;

import androidx.annotation.NonNull;

/**
 * The SDK's DatabaseError also has a code, details and toException.
 */
public class DatabaseError {

    private final String message;

    DatabaseError(@NonNull String message) {
        this.message = message;
    }

    @NonNull
    public String getMessage() {
        return message;
    }
}
