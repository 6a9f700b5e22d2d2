package zoo.servicesvp.app.models.requests;

/**
 * Asks for the newest version of the application on a platform.
 */
public class ApplicationVersionRequest {

    String platform;

    public ApplicationVersionRequest(String platform) {
        this.platform = platform;
    }

    public String getPlatform() {
        return platform;
    }
}
