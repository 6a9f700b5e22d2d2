package zoo.servicesvp.app.models.response;

/**
 * Login answer carrying the application token.
 */
public class LoginResponse {

    private Boolean state;
    private String message;
    private Data data;

    public Boolean getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }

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
