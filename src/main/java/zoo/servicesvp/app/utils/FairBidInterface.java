/*
 * Callbacks that FairBidManager.loadInterstitial forwards from FairBid's interstitial listener,
 * without placement id or impression data.
 */
package zoo.servicesvp.app.utils;

public interface FairBidInterface {
    public void onShow();

    public void onClick();

    public void onHide();

    public void onShowFailure();

    public void onAvailable();

    public void onUnavailable();

    public void onRequestStart();


}
