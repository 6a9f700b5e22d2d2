/*
 * Builds three fixed plans in code and shows them through PlansAdapter in a vertical list. The
 * back icon closes the screen.
 */
package zoo.servicesvp.app.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import zoo.servicesvp.app.R;
import zoo.servicesvp.app.adapters.PlansAdapter;
import zoo.servicesvp.app.models.Plan;

/**
 * Menu screen listing the plans; tapping a row selects it, nothing is bought here.
 */
public class ProfileActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        findViewById(R.id.imgBack).setOnClickListener(v -> finish());

        // The plan figures are constants, not fetched. Changing a plan means editing these
        // constructor calls, which use two different Plan overloads.
        List<Plan> plans = new ArrayList<>();
        plans.add(new Plan(1, 0, 9.99));
        plans.add(new Plan(6, 6.66, 39.99, true, true));
        plans.add(new Plan(12, 4.99, 59.99, 119.88, true));

        RecyclerView recyclerView = findViewById(R.id.rvPlans);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new PlansAdapter(plans, this));
    }
}
