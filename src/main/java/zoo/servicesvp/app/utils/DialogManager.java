/*
 * Builds a titled, non-cancelable ProgressDialog without showing it; show displays a given dialog
 * and ignores null.
 */
package zoo.servicesvp.app.utils;

import android.app.ProgressDialog;
import android.content.Context;

public class DialogManager {

    public ProgressDialog init(Context context, String message, String title) {
        ProgressDialog pd = new ProgressDialog(context);
        pd.setTitle(title);
        pd.setMessage(message);
        pd.setCancelable(false);
        return pd;
    }

    void show(ProgressDialog pd) {
        if (pd != null) {
            pd.show();
        }
    }

}
