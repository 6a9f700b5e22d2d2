package zoo.servicesvp.app.models.response;

/**
 * Base-URL document: the address of the API server.
 */
public class BaseApi {

    private String server;

    public String getServer() {
        return server;
    }
}
