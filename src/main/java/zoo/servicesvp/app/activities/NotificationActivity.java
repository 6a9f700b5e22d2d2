/*
 * Shows the shared notification list in a vertical list and marks one item read on request. The
 * adapter is built on Constant.notificationList. readNotification edits that same list in place
 * after the server answers, then redraws every row. A failed call, or one that is not successful,
 * changes nothing locally.
 */
package zoo.servicesvp.app.activities;

import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import zoo.servicesvp.app.R;
import zoo.servicesvp.app.adapters.NotificationAdapter;
import zoo.servicesvp.app.models.requests.NotificationRequest;
import zoo.servicesvp.app.models.response.NotificationReadResponse;
import zoo.servicesvp.app.models.response.NotificationResponse;
import zoo.servicesvp.app.retrofit.APIInterface;
import zoo.servicesvp.app.retrofit.RetrofitInit;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.PrefUtils;

/**
 * Lists the notifications fetched by the splash; a tapped item is marked read on the server.
 */
public class NotificationActivity extends AppCompatActivity {

    private static final String TAG = "NotificationActivity";
    NotificationAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification);
        findViewById(R.id.imgBack).setOnClickListener(v -> finish());
        RecyclerView recyclerView = findViewById(R.id.rvNotifications);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built on the shared static list whose items readNotification later flags, so the rows
        // reflect those flags after a redraw.
        adapter = new NotificationAdapter(Constant.notificationList, this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sends the read request for one id with the stored token and device UUID. The local flag
     * changes only after a successful HTTP answer, so a row stays unread if the request fails.
     */
    public void readNotification(long id) {
        // PrefUtils returns the given default when a key is absent, so both values are non-null
        // strings even before login has stored anything.
        String token = (String) PrefUtils.getFromPrefs(getApplicationContext(), "TOKEN", "YOUR_DEFAULT_TOKEN");
        String uuid = (String) PrefUtils.getFromPrefs(getApplicationContext(), "UUID", "");
        APIInterface apiInterface = RetrofitInit.initialize(Constant.BASE_URL).create(APIInterface.class);
        apiInterface.READ_NOTIFICATION(new NotificationRequest(token, uuid, id))
                .enqueue(new Callback<NotificationReadResponse>() {
                    @Override
                    public void onResponse(Call<NotificationReadResponse> call, Response<NotificationReadResponse> response) {
                        // Non-2xx answers are ignored and every item keeps its read flag.
                        if (!response.isSuccessful()) return;
                        // Every item with the matching id is flagged, so duplicate ids in the list
                        // are all marked together.
                        for (NotificationResponse.Data.Item item : Constant.notificationList) {
                            if (item.getID() == id) item.setRead(true);
                        }
                        // Redraws all rows, because the position of the changed item is not
                        // tracked.
                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFailure(Call<NotificationReadResponse> call, Throwable t) {
                        Log.e(TAG, "onFailure: ", t);
                    }
                });
    }
}
