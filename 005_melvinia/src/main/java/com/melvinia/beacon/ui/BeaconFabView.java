/*
 * A floating action button that reads a beacon id from its XML attributes and opens BeaconActivity
 * when tapped. Each time it is attached to a window, it requires a non-empty id and builds a
 * Beacon from that id and the view's context.
 */
package com.melvinia.beacon.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melvinia.beacon.Beacon;

public class BeaconFabView extends FloatingActionButton {

    private String beaconId;

    /**
     * This constructor sets no icon or click listener, and beaconId stays null, so setBeaconId
     * must be called before attaching.
     */
    public BeaconFabView(Context context) {
        super(context);
    }

    public BeaconFabView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a =
                context.obtainStyledAttributes(
                        attrs, R.styleable.BeaconFabView);
        // getString yields null when the attribute is absent, which makes onAttachedToWindow throw
        // unless setBeaconId supplies an id.
        beaconId = a.getString(R.styleable.BeaconFabView_beacon_id);

        a.recycle();

        setImageResource(R.drawable.ic_fab_chat);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BeaconActivity.open(getContext());
            }
        });
    }

    private void initBeacon() {
        new Beacon.Builder()
                .withBeaconId(beaconId)
                .withContext(getContext())
                .build();
    }

    public void setBeaconId(String beaconId) {
        this.beaconId = beaconId;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // A null or empty id throws here, before any Beacon is built.
        if (beaconId == null || beaconId.isEmpty()) {
            throw new IllegalArgumentException("BeaconId must be set for this View");
        }
        initBeacon();
    }
}
