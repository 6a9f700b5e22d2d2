/*
 * Maps the notification-list answer, with the items nested under data. Each item is read-only
 * except its read flag, which NotificationActivity sets locally after the server confirms a read.
 */
package zoo.servicesvp.app.models.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Notifications of this device, each with its read flag.
 */
public class NotificationResponse {
    private Data data;

    public Data getData() {
        return data;
    }

    public static class Data {
        private ArrayList<Item> items;

        public ArrayList<Item> getItems() {
            return items;
        }

        public static class Item {
            /**
             * Maps the JSON key id onto the upper-case field; without this, Gson would look for a
             * key literally named ID.
             */
            @SerializedName("id")
            private long ID;
            private String title;
            private String message;
            private String created;
            /**
             * Same renaming as for id: the JSON key url fills this field.
             */
            @SerializedName("url")
            private String URL;
            /**
             * Stays false when the JSON omits it, since Gson leaves primitive fields at their
             * default.
             */
            private boolean read;

            public long getID() {
                return ID;
            }

            public String getTitle() {
                return title;
            }

            public String getMessage() {
                return message;
            }

            public String getCreated() {
                return created;
            }

            public String getURL() {
                return URL;
            }

            public boolean getRead() {
                return read;
            }

            /**
             * Lets a confirmed read show on the client without refetching the list.
             */
            public void setRead(boolean read) {
                this.read = read;
            }
        }
    }
}
