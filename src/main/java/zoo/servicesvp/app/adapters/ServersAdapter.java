/*
 * Lists VPN servers as item_server rows using the package's CustomViewHolder, showing the country,
 * city, ping, a pro label, the flag image and a selected marker. The marker follows lastSelect,
 * compared with equals. A tap makes that server the selection and clears MainActivity's fastest
 * choice. It then passes the server to MainActivity.newServer along with its vpnStart value. When
 * the global protocol option is Stunnel, it also rewrites the stunnel configuration for that
 * server.
 */
package zoo.servicesvp.app.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;
import zoo.servicesvp.app.enums.ProtocolEnums;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.sslsocks.service.StunnelProcessManager;
import zoo.servicesvp.app.utils.Constant;

public class ServersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public List<ServerResponse.Data.Items> servers;
    /**
     * Public so the host can set or read the chosen server. While it is null, every row shows the
     * unchecked image.
     */
    public ServerResponse.Data.Items lastSelect = null;
    private final Activity mContext;

    public ServersAdapter(List<ServerResponse.Data.Items> servers, Activity mContext) {
        this.servers = servers;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).
                inflate(R.layout.item_server, parent, false);

        return new CustomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates this holder type.
            CustomViewHolder customViewHolder = (CustomViewHolder) holder;
            final ServerResponse.Data.Items server = servers.get(position);
            customViewHolder.tvCountryName.setText(server.getCountry().getName());
            customViewHolder.tvCityName.setText(server.getCity());
            // A ping of 0 is treated as not yet measured.
            if (server.getPing() == 0)
                customViewHolder.tvPing.setText("Loading...");
            else
                customViewHolder.tvPing.setText(server.getPing() + "");

            // Free servers hide the pro label; every other category shows it.
            customViewHolder.tvProLabel.setVisibility(server.getProduct_category_id() == Constant.SERVER_TYPE.FREE.getValue() ? View.GONE : View.VISIBLE);
                Glide.with(mContext).load(server.getFlag()).into(customViewHolder.imgFlag);
            customViewHolder.checkboxSelected.setVisibility(server.equals(lastSelect) ? View.VISIBLE : View.GONE);
            customViewHolder.imgUncheck.setVisibility(!server.equals(lastSelect) ? View.VISIBLE : View.GONE);
            // The click casts mContext to MainActivity to read and write its fields, so the
            // adapter must be hosted by that activity.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    lastSelect = server;
                    ((MainActivity) mContext).fastest = null;
                    ((MainActivity) mContext).newServer(server, ((MainActivity) mContext).vpnStart);
                    // The protocol names are compared case-insensitively, so any capitalisation of
                    // "stunnel" in the options matches.
                    if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase())){
                        StunnelProcessManager.changeConfigContent(mContext,server);
                    }
                }
            });

    }

    @Override
    public int getItemCount() {
        return servers.size();
    }
}
