/*
 * Callback that receives the new review-mode flag on each change.
 */
package com.lorvezo.vpn.event;

public interface AppReviewListener {

    void onReviewChanged(boolean isReview);
}
