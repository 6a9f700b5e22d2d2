/*
 * Shows subscription plans as a single-choice list of item_plan rows. Binding reads each Plan's
 * selected, discount and most-popular flags to pick the radio state, background, badges and price
 * styling, and records the selected plan in lastSelected and last_position. A tap moves the
 * selection by clearing the old plan's flag, setting the new one and redrawing every row, and the
 * next bind pass refreshes lastSelected. The selection lives in the Plan objects themselves, so
 * callers can read it from plans or from last_position.
 */
package zoo.servicesvp.app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import zoo.servicesvp.app.R;
import zoo.servicesvp.app.models.Plan;

public class PlansAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public List<Plan> plans;
    /**
     * Position of the selected plan as of the latest bind. After a tap it keeps its old value
     * until the redraw rebinds the newly selected row.
     */
    public int last_position;
    private Activity mContext;
    /**
     * The plan whose selected flag was last seen true during binding. The click handler clears
     * this plan's flag before selecting another, so the previous choice is dropped.
     */
    private Plan lastSelected;

    public PlansAdapter(List<Plan> plans, Activity mContext) {
        this.plans = plans;
        this.mContext = mContext;
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.item_plan, parent, false);

        return new CustomViewHolder(view);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof CustomViewHolder) {
            Plan item = plans.get(position);
            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            // The plain backgrounds are set first so a recycled or rebound holder loses any
            // selected or discount styling before the branches below apply their own.
            customViewHolder.linearParent.setBackgroundResource(R.drawable.rounded_item_plan);
            customViewHolder.rbSelect.setBackground(null);
            if (item.isSelected()) {
                lastSelected = item;
                last_position = position;
                customViewHolder.rbSelect.setChecked(true);
                customViewHolder.linearParent.setBackgroundResource(R.drawable.rounded_item_plan_selected);

            } else {
                customViewHolder.rbSelect.setChecked(false);
            }

            // A selected discounted plan gets a discount background in place of the plain selected
            // one. Without most-popular, its radio button also gets the discount background. A
            // selected plan that is only most-popular keeps rounded_item_plan_selected.
            if (item.isDiscounted() && item.isMostPopular()) {
                customViewHolder.txtDiscount.setVisibility(View.VISIBLE);
                customViewHolder.txtMostPopular.setVisibility(View.VISIBLE);
                if (item.isSelected()) {
                    customViewHolder.linearParent.setBackgroundResource(R.drawable.rounded_item_plan_discounted_most_popular);
                }
            } else if (item.isDiscounted()) {
                customViewHolder.txtDiscount.setVisibility(View.VISIBLE);
                customViewHolder.txtMostPopular.setVisibility(View.GONE);
                    if (item.isSelected()) {
                        customViewHolder.linearParent.setBackgroundResource(R.drawable.rounded_item_plan_discounted);
                        customViewHolder.rbSelect.setBackgroundResource(R.drawable.custom_radiobutton_plan_discount);
                    }
            } else if (item.isMostPopular()) {
                customViewHolder.txtDiscount.setVisibility(View.GONE);
                customViewHolder.txtMostPopular.setVisibility(View.VISIBLE);
            } else {
                customViewHolder.txtDiscount.setVisibility(View.GONE);
                customViewHolder.txtMostPopular.setVisibility(View.GONE);

            }

            // The raw month count is written first and replaced only for plans of a year or more.
            // For example, 6 months shows 6, and txtPeriod is not touched.
            customViewHolder.txtMonth.setText(item.getMonth() + "");
            // Plans of 12 months or more are shown in whole years: 24 months is "2 Year".
            if (item.getMonth() > 11){
                customViewHolder.txtPeriod.setText("Year");
                customViewHolder.txtMonth.setText(item.getMonth() / 12 + "");

            }
            // A monthly price of 0 gets no per-month line. Otherwise txtPerMonth is filled and
            // made visible; in the zero case its visibility is left as it is.
            if (item.getPricePerMonth() != 0) {
                customViewHolder.txtPerMonth.setText(item.getPricePerMonth() + "$ per month");
                customViewHolder.txtPerMonth.setVisibility(View.VISIBLE);
            }
            customViewHolder.txtPrice.setText(item.getPrice() + " $");
            // A discounted plan shows its current price in orange and its undiscounted price
            // struck through. The strike-through bit is OR-ed into the view's existing paint
            // flags.
            if (item.isDiscounted()) {
                customViewHolder.txtPrice.setTextColor(mContext.getResources().getColor(R.color.orange));
                customViewHolder.txtPriceWithoutDiscount.setPaintFlags(customViewHolder.txtPriceWithoutDiscount.getPaintFlags() |Paint.STRIKE_THRU_TEXT_FLAG);
                customViewHolder.txtPriceWithoutDiscount.setVisibility(View.VISIBLE);
                customViewHolder.txtPriceWithoutDiscount.setText(item.getPriceWithoutDiscount()+" $");

            }

            // set click listeners
            customViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the plan that is already selected does nothing. Otherwise the old
                    // plan is unselected, if a bind has recorded one, and this plan is selected.
                    // notifyDataSetChanged then rebinds the rows, which updates lastSelected and
                    // last_position.
                    if (!item.equals(lastSelected)) {
                        if (lastSelected != null) {
                            lastSelected.setSelected(false);
                        }
                        item.setSelected(true);
                        notifyDataSetChanged();
                    }
                }
            });
        }
    }


    @Override
    public int getItemCount() {
        return plans.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Each position is its own view type, so a holder is never shared between two plans and
        // cannot carry styling from another plan.
        return position;
    }


    /**
     * Nested holder for item_plan rows. Inside this adapter it shadows the package's server-row
     * CustomViewHolder.
     */
    public static class CustomViewHolder extends RecyclerView.ViewHolder {
        RadioButton rbSelect;
        TextView txtMonth;
        TextView txtPeriod;
        TextView txtPerMonth;
        TextView txtPrice;
        TextView txtPriceWithoutDiscount;
        LinearLayout linearParent;
        TextView txtDiscount;
        TextView txtMostPopular;

        public CustomViewHolder(View view) {
            super(view);
            rbSelect = view.findViewById(R.id.rbSelect);
            txtMonth = view.findViewById(R.id.txtMonth);
            txtPeriod = view.findViewById(R.id.txtPeriod);
            txtPerMonth = view.findViewById(R.id.txtPerMonth);
            txtPrice = view.findViewById(R.id.txtPrice);
            txtPriceWithoutDiscount = view.findViewById(R.id.txtPriceWithoutDiscount);
            linearParent = view.findViewById(R.id.linearParent);
            txtDiscount = view.findViewById(R.id.txtDiscount);
            txtMostPopular = view.findViewById(R.id.txtMostPopular);
        }
    }
}
