/*
 * Maps the server-list answer. Each server carries its connection settings: the accept, connect
 * and SNI values that StunnelProcessManager writes into the stunnel config, plus several file
 * names and ssd_* fields. The list arrives as an encrypted string; after decryption the caller
 * stores the parsed Data through setData, so getData is null until then unless the JSON itself had
 * data. Items compare by id and ip only, so a server saved elsewhere can be matched against a
 * freshly fetched list.
 */
package zoo.servicesvp.app.models.response;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Server list response. The list arrives AES-encrypted in dataEncrypted; the splash decrypts it and
 * puts the result in data.
 */
public class ServerResponse {
    /**
     * Null unless the JSON has a data object or setData is called, so readers must handle null
     * here.
     */
    private Data data;
    private String dataEncrypted;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public String getDataEncrypted() {
        return dataEncrypted;
    }

    public static class Data {
        private ArrayList<Items> items;

        public ArrayList<Items> getItems() {
            return items;
        }

        public static class Items {
            private int id;
            private String ip;
            private String city;
            private String flag;
            private String file;
            private String file_stunnel;
            private boolean fast;
            private int product_category_id;
            private int ping;
            private Country country;
            /**
             * Ports are kept as strings and concatenated unchanged into the stunnel config; a null
             * value there becomes the text null.
             */
            private String connect_address;
            private String connect_port;
            private String accept_port;
            private String sni;
            private String ssd_address;
            private String ssd_port;
            private String ssd_remote;
            private String ssd_remote_port;
            private String ssd_file;

            public String getIp() {
                return ip;
            }

            public String getCity() {
                return city;
            }

            public String getFlag() {
                return flag;
            }

            public String getFile() {
                return file;
            }

            public String getFile_stunnel() {
                return file_stunnel;
            }

            public boolean isFast() {
                return fast;
            }

            public int getProduct_category_id() {
                return product_category_id;
            }

            public int getPing() {
                return ping;
            }

            /**
             * The only setter among the server fields, so a measured latency can replace the
             * parsed one on the same object.
             */
            public void setPing(int ping) {
                this.ping = ping;
            }

            public Country getCountry() {
                return country;
            }

            public String getConnect_address() {
                return connect_address;
            }

            public String getConnect_port() {
                return connect_port;
            }

            public String getAccept_port() {
                return accept_port;
            }

            public String getSni() {
                return sni;
            }

            public String getSsd_address() {
                return ssd_address;
            }

            public String getSsd_port() {
                return ssd_port;
            }

            public String getSsd_remote() {
                return ssd_remote;
            }

            public String getSsd_remote_port() {
                return ssd_remote_port;
            }

            public String getSsd_file() {
                return ssd_file;
            }

            /**
             * Two items are the same server when id and address match, so a copy read back from the
             * preferences finds its entry in the list.
             */
            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof Items)) return false;
                Items other = (Items) o;
                // All other fields are ignored. Two items with id 5 and the same ip are equal even
                // if their ports or ping differ, and a null ip matches only another null ip.
                return id == other.id && Objects.equals(ip, other.ip);
            }

            @Override
            public int hashCode() {
                // Hashes the same two fields that equals compares, keeping hash-based sets and
                // maps consistent with it.
                return Objects.hash(id, ip);
            }

            /**
             * Coordinates arrive as strings, not numbers, so callers must parse them before doing
             * any arithmetic.
             */
            public static class Country {
                private String name;
                private String lat;
                private String lng;

                public String getName() {
                    return name;
                }

                public String getLat() {
                    return lat;
                }

                public String getLng() {
                    return lng;
                }
            }
        }
    }
}
