/*
 * Drives the home screen of a VPN client: two selectable cards show the chosen server and a
 * fast-location server, map markers show server locations, and the connect button starts a
 * connection. onCreateView binds the views, wires the listeners and shows a blurred first-use
 * disclosure. onViewCreated then adds the banner for non-subscribers, fills the cards and
 * highlights the card that matches Constant.isFastServerSelected. Selection state lives in static
 * fields on Constant and in fields of MainActivity, so the cards, the connect button and
 * findServer all read and write the same server. A connect tap may show an interstitial first, and
 * that tap then does not connect.
 */
package zoo.servicesvp.app.fragments;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.fyber.fairbid.ads.Interstitial;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.card.MaterialCardView;

import eightbitlab.com.blurview.BlurView;
import eightbitlab.com.blurview.RenderScriptBlur;

import java.util.ArrayList;
import java.util.Collections;

import zoo.servicesvp.app.MainActivity;
import zoo.servicesvp.app.R;
import zoo.servicesvp.app.enums.ProtocolEnums;
import zoo.servicesvp.app.models.response.ServerResponse;
import zoo.servicesvp.app.sslsocks.service.StunnelProcessManager;
import zoo.servicesvp.app.utils.AdsManager;
import zoo.servicesvp.app.utils.Constant;
import zoo.servicesvp.app.utils.FairBidManager;
import zoo.servicesvp.app.utils.PrefUtils;

public class HomeFragment extends Fragment {

    /**
     * Positions of the unselected markers, kept so that addMarkers can skip repeated locations.
     * addMarker appends to this list and to markers together, so the two stay index-aligned until
     * changeMarker clears both.
     */
    ArrayList<LatLng> latLngs = new ArrayList<>();

    MainActivity mainActivity;

    BlurView blurView;


    public Button acceptBtn;
    public ArrayList<Marker> markers = new ArrayList<>();
    GoogleMap map;
    public TextView tvCountryName, tvFastLocation;
    public ImageView fastServerIcon, selectedServerIcon, imgMap, imgRectangle;

    public CardView btnConnect;
    public ConstraintLayout customRectangle;
    public ConstraintSet constraintSet;
    MaterialCardView cardFastLocation, cardSelectedServer;
    /**
     * Marker for the chosen location. findServer uses its position as the reference point and
     * falls back to the current server's country coordinates while it is null.
     */
    Marker lastSelectedMarker;

    public HomeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast assumes MainActivity hosts the fragment; later code reads servers, ad state and
        // the server list from it.
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        initViews(view);
        // Must run after initViews, because it sets handlers on buttons and cards that initViews
        // looks up; before that those fields are null.
        listeners();
        showDisclosure(view);
        return view;
    }

    private void showDisclosure(View view) {
        blurView = view.findViewById(R.id.blurView);
        // The flag defaults to true, so the disclosure appears on every start until acceptBtn
        // stores false.
        boolean isFirst = (Boolean) PrefUtils.getFromPrefs(requireContext(), "isFirstUse", true);
        if (isFirst) {
            blurView.setVisibility(View.VISIBLE);
            View decorView = getActivity().getWindow().getDecorView();
            ViewGroup rootView = decorView.findViewById(android.R.id.content);

            Drawable windowBackground = decorView.getBackground();

            // Blurs the activity's content behind the overlay; the window background clears each
            // frame so the blur has a backdrop to draw on.
            blurView.setupWith(rootView, new RenderScriptBlur(requireContext()))
                    .setFrameClearDrawable(windowBackground)
                    .setBlurRadius(20f);
            TextView tv = view.findViewById(R.id.disclosure_link_terms);

            customTextView(tv);
        } else {
            blurView.setVisibility(View.GONE);
        }
    }

    private void customTextView(TextView view) {
        SpannableStringBuilder spanTxt = new SpannableStringBuilder(
                "By using application you agree the \n");
        spanTxt.append("Term of services");
        // The prefix is 36 characters, so after the append the length is 52 and this link spans 52
        // - 16 = 36 to 52, exactly "Term of services".
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Handle click for "Term of services" link
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-legal.example/terms"));
                requireActivity().startActivity(intent);
            }
        }, spanTxt.length() - "Term of services".length(), spanTxt.length(), 0);
        // Index 35 is the newline that ends the prefix, so this underline covers 35 to 52 as the
        // text stands now: the newline plus the first link text.
        spanTxt.setSpan(new UnderlineSpan(), 35, spanTxt.length(), 0);
        spanTxt.append(" and");
        spanTxt.append(" Privacy Policy");
        // Measured after both appends: 52 + 4 + 15 = 71, so this span runs 56 to 71 and includes
        // the leading space of " Privacy Policy".
        spanTxt.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Handle click for "Privacy Policy" link
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-legal.example/policy"));
                requireActivity().startActivity(intent);
            }
        }, spanTxt.length() - " Privacy Policy".length(), spanTxt.length(), 0);
        // Without LinkMovementMethod the clickable spans still draw, but taps never reach their
        // onClick.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setText(spanTxt, TextView.BufferType.SPANNABLE);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!Constant.USER_IS_SUBSCRIBE) {
            initAdmob();
        }
        // Fills both cards before the stroke is restored. The highlight comes from the stored
        // flag, so it matches the mode after the view is recreated.
        updateDataOfServer();
        if (Constant.isFastServerSelected) {
            cardSelectedServer.setStrokeWidth(0);
            cardFastLocation.setStrokeColor(getResources().getColor(R.color.colorPrimary));
            cardFastLocation.setStrokeWidth(3);
        } else {
            cardFastLocation.setStrokeWidth(0);
            cardSelectedServer.setStrokeColor(getResources().getColor(R.color.colorPrimary));
            cardSelectedServer.setStrokeWidth(3);
        }
    }

    public void updateDataOfServer() {
        // In fast mode the selected card keeps showing the earlier manual choice saved in
        // lastSelectedServer, or the first free server if none was saved; otherwise it shows
        // MainActivity's current server. The fast card always shows Constant.fastServer.
        ServerResponse.Data.Items server = Constant.isFastServerSelected ? (null != Constant.lastSelectedServer ? Constant.lastSelectedServer : Constant.freeServices.get(0)) : mainActivity.server;
        Glide.with(mainActivity).load(server.getFlag()).into(selectedServerIcon);
        tvCountryName.setText(server.getCountry().getName());
        tvFastLocation.setText(Constant.fastServer.getCountry().getName());
        Glide.with(mainActivity).load(Constant.fastServer.getFlag()).into(fastServerIcon);
    }

    /**
     * Rebuilds every marker around a new selected position. The lists are cleared along with the
     * map so the duplicate check in addMarkers starts empty.
     */
    public void changeMarker(LatLng latLng) {
        map.clear();
        latLngs.clear();
        markers.clear();
        addMarkers(latLng);
    }

    private void addMarkers(LatLng latLng) {
        // Zoom 0 is the widest world view, centred on the selection. The camera moves even when
        // the context check below returns early.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 0));
        if (getContext() == null) return;
        lastSelectedMarker = map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(new Constant().bitmapDescriptorFromVector(getContext(), R.drawable.ic_marker_select)));

        // Add markers for the other servers, one per location
        for (ServerResponse.Data.Items item : Constant.freeServices) {
            // Skips MainActivity's current server and entries without a latitude. Example: two
            // servers in one country share coordinates, so only the first adds a marker, because
            // LatLng compares by value.
            if (!item.equals(mainActivity.server) && item.getCountry() != null && item.getCountry().getLat() != null) {
                LatLng serverLatLng = new LatLng(Double.parseDouble(item.getCountry().getLat()), Double.parseDouble(item.getCountry().getLng()));
                if (!latLngs.contains(serverLatLng)) {
                    addMarker(serverLatLng);
                }
            }
        }
    }


    /**
     * Appends without checking; the caller has already ruled out a repeated position.
     */
    private void addMarker(LatLng latLng) {
        latLngs.add(latLng);
        markers.add(map.addMarker(new MarkerOptions()
                .position(latLng)
                .icon(new Constant().bitmapDescriptorFromVector(requireContext(), R.drawable.ic_marker))));
    }

    private void listeners() {
        btnConnect.setOnClickListener(view -> {
            if (Constant.APP_AD_TYPE == Constant.AdEnum.Admob) {
                // Under Admob, the first tap with a loaded ad only shows the ad, queues the next
                // one and sets the flag, so the next tap connects. When no ad is loaded, the tap
                // connects at once.
                if (AdsManager.beforeConnectInterstitialAd != null && !mainActivity.beforeConnectAdsShowed) {
                    AdsManager.showBeforeConnectAd(requireActivity());
                    AdsManager.loadBeforeConnectAd(mainActivity);
                    mainActivity.beforeConnectAdsShowed = true;
                } else {
                    AdsManager.loadBeforeConnectAd(mainActivity);
                    // Fast mode rewrites the stunnel config for Constant.fastServer and connects
                    // to it directly; otherwise findServer picks the lowest-ping server at the
                    // chosen location.
                    if (Constant.isFastServerSelected) {
                        mainActivity.server = Constant.fastServer;
                        StunnelProcessManager.changeConfigContent(requireContext(), Constant.fastServer);
                        mainActivity.connectTOVpn(null);
                    } else {
                        findServer(true);
                    }
                }
            } else {
                // Under the other ad network the first tap only sets the flag, even when no
                // interstitial is available, so that tap never connects and the second one does.
                if (!mainActivity.beforeConnectAdsShowed) {
                    if (Interstitial.isAvailable(FairBidManager.beforeConnectPlacementId)) {
                        Interstitial.show(FairBidManager.beforeConnectPlacementId, mainActivity);
                    }
                    mainActivity.beforeConnectAdsShowed = true;
                } else if (Constant.isFastServerSelected) {
                    // A fast connect uses Constant.fastServer, as under Admob.
                    mainActivity.server = Constant.fastServer;
                    StunnelProcessManager.changeConfigContent(requireContext(), Constant.fastServer);
                    mainActivity.connectTOVpn(null);
                } else {

                    findServer(true);
                }
            }
        });
        // Switching to a manual choice clears fast mode and opens the server list.
        cardSelectedServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cardFastLocation.setStrokeWidth(0);
                cardSelectedServer.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                cardSelectedServer.setStrokeWidth(3);
                mainActivity.showServerList(null);
                Constant.isFastServerSelected = false;

            }
        });
        cardFastLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the manual server only when leaving manual mode. Repeated taps therefore
                // don't overwrite it with Constant.fastServer, which a fast connect stores in
                // mainActivity.server.
                if(!Constant.isFastServerSelected){
                    Constant.lastSelectedServer = mainActivity.server;
                }
                cardSelectedServer.setStrokeWidth(0);
                cardFastLocation.setStrokeColor(getResources().getColor(R.color.colorPrimary));
                cardFastLocation.setStrokeWidth(3);

                Constant.isFastServerSelected = true;
            }
        });
        acceptBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the disclosure and saves the choice, so showDisclosure keeps it hidden on
                // later starts.
                blurView.setVisibility(View.GONE);
                PrefUtils.saveToPrefs(requireContext(), "isFirstUse", false);
            }
        });
    }

    /**
     * Chooses, among the free servers whose coordinates exactly equal the reference point, the one
     * with the lowest ping. Example: pings 80, 35 and 120 at one location sort to 35, 80, 120, and
     * the 35 ms server wins. With isConnect true, MainActivity receives that server through
     * newServer; with false, only the card and the list selection change.
     */
    private void findServer(boolean isConnect) {
        ArrayList<ServerResponse.Data.Items> serverItems = new ArrayList<>();
        for (ServerResponse.Data.Items item : Constant.freeServices) {
            if (item.getCountry() != null && item.getCountry().getLat() != null) {
                double currentLatitude;
                if (lastSelectedMarker == null) {
                    currentLatitude = Double.parseDouble(mainActivity.server.getCountry().getLat());
                } else {
                    currentLatitude = lastSelectedMarker.getPosition().latitude;
                }
                double currentLongitude;
                if (lastSelectedMarker == null) {
                    currentLongitude = Double.parseDouble(mainActivity.server.getCountry().getLng());
                } else {
                    currentLongitude = lastSelectedMarker.getPosition().longitude;
                }

                double itemLatitude = Double.parseDouble(item.getCountry().getLat());
                double itemLongitude = Double.parseDouble(item.getCountry().getLng());

                // Exact equality, so a server at any other location, even a nearby one, is
                // excluded.
                if (itemLatitude == currentLatitude && itemLongitude == currentLongitude) {
                    serverItems.add(item);
                }
            }
        }

        // Sort serverItems based on ping
        Collections.sort(serverItems, (item1, item2) -> Double.compare(item1.getPing(), item2.getPing()));

        // Only if Stunnel
        if (Constant.options.getProtocol().equalsIgnoreCase(ProtocolEnums.Stunnel.name().toLowerCase())) {
            // Rewrites the config only when the stored protocol name equals Stunnel, ignoring
            // case; other protocols skip it.
            StunnelProcessManager.changeConfigContent(requireContext(), serverItems.get(0));
        }

        // Select the server item with the lowest ping
        ServerResponse.Data.Items newServer = serverItems.get(0);

        if (isConnect) {
            mainActivity.newServer(newServer);
        } else {
            Glide.with(mainActivity).load(newServer.getFlag()).into(selectedServerIcon);
            tvCountryName.setText(newServer.getCountry().getName());
            // Keeps MainActivity in step with the card: the current server and the adapter's
            // selection both become newServer before the list redraws.
            mainActivity.server = newServer;
            mainActivity.serverAdapter.lastSelect = newServer;
            mainActivity.serverAdapter.notifyDataSetChanged();
            mainActivity.checkboxSelected.setVisibility(View.GONE);
            mainActivity.imgUncheck.setVisibility(View.VISIBLE);
        }
    }


    private void initViews(View view) {
        tvCountryName = view.findViewById(R.id.tv_country_name);
        tvFastLocation = view.findViewById(R.id.tvFastLocation);
        fastServerIcon = view.findViewById(R.id.imgFastLocation);
        imgMap = view.findViewById(R.id.imgMap);
        btnConnect = view.findViewById(R.id.btn_connect);
        selectedServerIcon = view.findViewById(R.id.selectedServerIcon);
        customRectangle = view.findViewById(R.id.mainConstraint);
        constraintSet = new ConstraintSet();
        cardFastLocation = view.findViewById(R.id.cardFastLocation);
        cardSelectedServer = view.findViewById(R.id.cardSelectedLocation);
        acceptBtn = view.findViewById(R.id.btnAccept);
    }


    /**
     * Reuses one shared banner view and returns early when none has been created.
     */
    private void initAdmob() {
        if (AdsManager.homeAdBanner == null)
            return;
        // A view can have only one parent, and addView throws IllegalStateException if the shared
        // banner is still attached to the layout of an earlier view.
        if (AdsManager.homeAdBanner.getParent() != null) {
            ((ViewGroup) AdsManager.homeAdBanner.getParent()).removeView(AdsManager.homeAdBanner);
        }
        // The large elevation draws the banner above its sibling views.
        AdsManager.homeAdBanner.setElevation(1000f);
        customRectangle.addView(AdsManager.homeAdBanner);
        // Pins the banner's top, start and end to imgMap so it sits over the top of the map, with
        // height fixed at 120 pixels and width wrapping its content.
        constraintSet.connect(AdsManager.homeAdBanner.getId(), ConstraintSet.TOP, R.id.imgMap, ConstraintSet.TOP, 0);
        constraintSet.connect(AdsManager.homeAdBanner.getId(), ConstraintSet.END, R.id.imgMap, ConstraintSet.END, 0);
        constraintSet.connect(AdsManager.homeAdBanner.getId(), ConstraintSet.START, R.id.imgMap, ConstraintSet.START, 0);
        constraintSet.constrainHeight(AdsManager.homeAdBanner.getId(), 120);
        constraintSet.constrainWidth(AdsManager.homeAdBanner.getId(), ConstraintSet.WRAP_CONTENT);
        constraintSet.applyTo(customRectangle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
}
