/*
 * Maps the login answer, whose token is nested under a data object. getData is null when that
 * object is absent.
 */
package zoo.servicesvp.app.models.response;

/**
 * Login answer carrying the application token.
 */
public class LoginResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private String token;

        public String getToken() {
            return token;
        }
    }
}
