// Stand-in for the MRAID kit, which can't be had here: an MRAIDView shown in a full-screen dialog.
package com.lanvaza.sourcekit.mraid;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

public class MRAIDInterstitial implements MRAIDViewListener {

    private final Context context;
    private final MRAIDInterstitialListener listener;
    private final MRAIDView mraidView;
    private Dialog dialog;

    public MRAIDInterstitial(Context context, String baseUrl, String data, String[] supportedNativeFeatures,
                             MRAIDInterstitialListener listener, MRAIDNativeFeatureListener nativeFeatureListener,
                             boolean useExtension) {
        this.context = context;
        this.listener = listener;
        mraidView = new MRAIDView(context, baseUrl, data, supportedNativeFeatures, this, nativeFeatureListener,
                true, useExtension);
    }

    public void show() {
        dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(mraidView);
        // Both the creative's close and the back key end here
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                listener.mraidInterstitialHide(MRAIDInterstitial.this);
            }
        });
        dialog.show();
        listener.mraidInterstitialShow(this);
    }

    @Override
    public void mraidViewLoaded(MRAIDView view) {
        listener.mraidInterstitialLoaded(this);
    }

    @Override
    public void mraidViewExpand(MRAIDView view) {
    }

    @Override
    public void mraidViewClose(MRAIDView view) {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public boolean mraidViewResize(MRAIDView view, int width, int height, int offsetX, int offsetY) {
        return false;
    }

    @Override
    public void mraidViewFailed(MRAIDView view) {
        listener.mraidInterstitialFailed(this);
    }
}
