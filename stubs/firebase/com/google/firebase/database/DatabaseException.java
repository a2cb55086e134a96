// Stand-in for Firebase Realtime Database DatabaseException, thrown when a stored value does not fit a class.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    public DatabaseException(String message) {
        super(message);
    }
}
