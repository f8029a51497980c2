// Stand-in for the oracle.idm.mobile security library: a small working replacement used by this
// project, not the real library.
package oracle.idm.mobile.credentialstore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import okio.ByteString;

/**
 * Credentials kept for offline sign-in, in the app's SharedPreferences file "OMCredentialStore".
 * Passwords are kept only as SHA-256 hex hashes.
 */
public class OMCredentialStore {

    private static final String TAG = "OMCredentialStore";
    private static final String STORE_NAME = "OMCredentialStore";
    private static final String USER_NAME = "userName";
    private static final String PASSWORD_HASH = "passwordHash";

    private final SharedPreferences preferences;

    /**
     * @param context the app's context
     */
    public OMCredentialStore(Context context) {
        this.preferences = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores a credential under a key, replacing any there; the password is stored as its hash.
     *
     * @param key the key, such as an authentication context's offline credential key
     * @param userName the username
     * @param password the password in plain text
     */
    public void addCredential(String key, String userName, String password) {
        try {
            JSONObject json = new JSONObject()
                    .put(USER_NAME, userName)
                    .put(PASSWORD_HASH, hash(password));
            preferences.edit().putString(key, json.toString()).commit();
        } catch (JSONException e) {
            Log.e(TAG, "Could not store the credential for " + key, e);
        }
    }

    /**
     * @param key the key the credential was stored under
     * @return the stored username with the password's SHA-256 hex hash, or null when none
     */
    public OMCredential getCredential(String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(stored);
            return new OMCredential(json.optString(USER_NAME, null),
                    json.optString(PASSWORD_HASH, null));
        } catch (JSONException e) {
            Log.e(TAG, "Unreadable credential under " + key, e);
            return null;
        }
    }

    /**
     * Deletes the credential stored under a key, if any.
     *
     * @param key the key the credential was stored under
     */
    public void deleteCredential(String key) {
        preferences.edit().remove(key).apply();
    }

    /** The SHA-256 hex hash of a password, as the offline check in the service computes it. */
    private static String hash(String password) {
        return password == null ? null : ByteString.encodeUtf8(password).sha256().hex();
    }
}
