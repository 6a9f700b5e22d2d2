/*
 * Holds the username and password sent as the body of the token request. Both are fixed at
 * construction and only read back.
 */
package zoo.servicesvp.app.models.requests;

/**
 * Application credentials for the token request.
 */
public class LoginRequest {

    String username;
    String password;

    public LoginRequest(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
