/*
 * Response holder for a set of nullable Boolean switches, a protocol string and a list of items
 * reusing ServerResponse.Data.Items.
 */
package zoo.servicesvp.app.models.response;

import java.util.List;

public class MagicResponse {


    /**
     * Exposed through getMagic_api_iran and setMagic_api_iran, so the accessor names do not match
     * the field name; aads likewise uses get_aads and set_aads.
     */
    private Boolean magic_api;
    private Boolean aads;
    private Boolean magic_api_international;
    private String magic_api_protocol;
    private List<ServerResponse.Data.Items> items;


    /**
     * Returns a Boolean object that is null when never set; unboxing it straight into a boolean
     * throws NullPointerException.
     */
    public Boolean getMagic_api_iran() {
        return magic_api;
    }

    public void setMagic_api_iran(Boolean magic_api) {
        this.magic_api = magic_api;
    }

    public Boolean get_aads() {
        return aads;
    }

    public void set_aads(Boolean aads) {
        this.aads = aads;
    }

    public String getMagic_api_protocol() {
        return magic_api_protocol;
    }

    public void setMagic_api_protocol(String magic_api_protocol) {
        this.magic_api_protocol = magic_api_protocol;
    }

    public List<ServerResponse.Data.Items> getItems() {
        return items;
    }

    public void setItems(List<ServerResponse.Data.Items> items) {
        this.items = items;
    }

    public Boolean getMagic_api_international() {
        return magic_api_international;
    }

    public void setMagic_api_international(Boolean magic_api_international) {
        this.magic_api_international = magic_api_international;
    }
}
