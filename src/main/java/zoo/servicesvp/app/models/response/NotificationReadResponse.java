package zoo.servicesvp.app.models.response;

/**
 * Answer to marking a notification as read.
 */
public class NotificationReadResponse {

    private Boolean state;
    private String message;

    public Boolean getState() {
        return state;
    }

    public String getMessage() {
        return message;
    }
}
