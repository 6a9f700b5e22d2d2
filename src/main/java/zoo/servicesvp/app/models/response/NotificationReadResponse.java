package zoo.servicesvp.app.models.response;

/**
 * Answer to marking a notification as read.
 */
public class NotificationReadResponse {
}
