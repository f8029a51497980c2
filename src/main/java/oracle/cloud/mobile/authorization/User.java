package oracle.cloud.mobile.authorization;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user of the mobile backend: username, password (only for the signed-in user, never read from
 * the server), first and last name, email, and the server's other user fields as properties.
 */
public class User {

    private static final String USERNAME = "username";
    private static final String FIRST_NAME = "firstName";
    private static final String LAST_NAME = "lastName";
    private static final String EMAIL = "email";

    private final String username;
    private final String password;
    private String firstName;
    private String lastName;
    private String email;
    private final Map<String, String> properties;

    /**
     * @param username the user's name
     * @param password the user's password, or null
     * @param properties the user's other fields
     */
    public User(String username, String password, Map<String, String> properties) {
        this.username = username;
        this.password = password;
        // A null map becomes empty so objectToJson can iterate it. A given map is kept as is, not
        // copied.
        this.properties = properties == null ? new HashMap<String, String>() : properties;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    /**
     * @return the user's fields other than name, password, first and last name and email
     */
    public Map<String, String> getProperties() {
        return properties;
    }

    /**
     * Reads a user as the server returns it.
     * @param json the response body
     * @return the user, or null when the body is not a JSON object with a username
     */
    public static User jsonToObject(String json) {
        // The body is parsed here and again below.
        if (!isJSONCompatible(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            // A JSON object without username yields null, not a user.
            if (!object.has(USERNAME)) {
                return null;
            }
            Map<String, String> properties = new HashMap<String, String>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Every value is kept as a string; nested objects or arrays become their JSON
                // text.
                properties.put(key, object.optString(key, null));
            }
            // The named fields are removed, so properties keeps only the server's other fields.
            User user = new User(properties.remove(USERNAME), null, properties);
            user.firstName = properties.remove(FIRST_NAME);
            user.lastName = properties.remove(LAST_NAME);
            user.email = properties.remove(EMAIL);
            return user;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Writes a user as the server reads it; the password is left out.
     * @param user the user
     * @return the user's fields as JSON
     * @throws JSONException when a field can't be written
     */
    public static JSONObject objectToJson(User user) throws JSONException {
        JSONObject object = new JSONObject();
        // Properties go first, so the named fields below overwrite a property with the same key.
        for (Map.Entry<String, String> property : user.properties.entrySet()) {
            object.put(property.getKey(), property.getValue());
        }
        // In org.json a null value removes the key, so a null username leaves it out.
        object.put(USERNAME, user.username);
        // putOpt skips a null value, so a property with this key is kept when the field is null.
        object.putOpt(FIRST_NAME, user.firstName);
        object.putOpt(LAST_NAME, user.lastName);
        object.putOpt(EMAIL, user.email);
        return object;
    }

    /**
     * @param json a response body
     * @return whether it is a JSON object
     */
    public static boolean isJSONCompatible(String json) {
        if (json == null) {
            return false;
        }
        try {
            // Only an object passes; a JSON array or a bare value fails.
            new JSONObject(json);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
}
