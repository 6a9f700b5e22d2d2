/*
 * Holds the views of one server row, found once when the holder is built, so ServersAdapter can
 * fill in the country, city, ping, pro label and flag on each bind without searching the layout
 * again.
 */
package zoo.servicesvp.app.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import zoo.servicesvp.app.R;

class CustomViewHolder extends RecyclerView.ViewHolder {
    ImageView imgFlag;
    ImageView imgUncheck;
    TextView tvCountryName;
    TextView tvCityName;
    TextView tvProLabel;
    TextView tvPing;
    /**
     * checkboxSelected and imgUncheck are bound as opposites, so exactly one of them shows in each
     * row.
     */
    LinearLayout checkboxSelected;
    public CustomViewHolder(View v) {
        super(v);
        imgFlag = v.findViewById(R.id.imgFlag);
        tvCountryName =  v.findViewById(R.id.tvCountryName);
        tvCityName =  v.findViewById(R.id.tvCityName);
        tvProLabel =  v.findViewById(R.id.tvProLabel);
        tvPing =  v.findViewById(R.id.tvPing);
        checkboxSelected =  v.findViewById(R.id.checkboxSelected);
        imgUncheck = v.findViewById(R.id.imgUncheck);

    }
}
