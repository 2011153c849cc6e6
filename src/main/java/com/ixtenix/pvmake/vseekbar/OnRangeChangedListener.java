package com.ixtenix.pvmake.vseekbar;

/**
 * Told when a RangeSeekBar's thumbs move, and when a touch on it starts and stops.
 */
public interface OnRangeChangedListener {
    void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser);

    void onStartTrackingTouch(RangeSeekBar view, boolean isLeft);

    void onStopTrackingTouch(RangeSeekBar view, boolean isLeft);
}
