// Stand-in for Firebase Auth FirebaseAuth: phone sign-in checked against the codes PhoneAuthProvider handed out;
// the signed-in user is kept while the process lives.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseAuth {

    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Set<String> knownPhoneNumbers = new HashSet<>();
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        // Only phone credentials work here: any other type fails this cast with
        // ClassCastException, while the library also accepts email, Google and other credentials.
        final String phoneNumber = PhoneAuthProvider.phoneNumberFor((PhoneAuthCredential) credential);
        if (phoneNumber == null) {
            return Tasks.forException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                    "The sms verification code used to create the phone auth credential is invalid."));
        }
        // The uid is derived from the number, so the same number always signs in as the same user.
        String uid = UUID.nameUUIDFromBytes(phoneNumber.getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").substring(0, 28);
        final FirebaseUser user = new FirebaseUser(uid, phoneNumber);
        // New-user status is kept only in this process, so a number counts as new again after a
        // restart or a delete.
        final boolean newUser = knownPhoneNumbers.add(phoneNumber);
        currentUser = user;
        return Tasks.forResult((AuthResult) new AuthResult() {
            @Override
            public FirebaseUser getUser() {
                return user;
            }

            @Override
            public AdditionalUserInfo getAdditionalUserInfo() {
                return new AdditionalUserInfo() {
                    @Override
                    public boolean isNewUser() {
                        return newUser;
                    }
                };
            }
        });
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized Task<Void> delete(FirebaseUser user) {
        knownPhoneNumbers.remove(user.getPhoneNumber());
        if (currentUser != null && currentUser.getUid().equals(user.getUid())) currentUser = null;
        return Tasks.forResult(null);
    }
}
