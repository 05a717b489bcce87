// Stand-in for Play Core's ReviewManagerFactory. There is no app store here: a review request
// completes unsuccessful, unless a test itself calls setStoreAvailable(true).
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import com.google.android.play.core.tasks.Task;

public class ReviewManagerFactory {

	private static boolean storeAvailable = false;

	public static void setStoreAvailable(boolean available) {
		storeAvailable = available;
	}

	public static ReviewManager create(Context context) {
		return new ReviewManager() {
			@Override
			public Task<ReviewInfo> requestReviewFlow() {
				return new Task<>(storeAvailable, storeAvailable ? new ReviewInfo() : null);
			}

			@Override
			public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
				return new Task<>(reviewInfo != null, null);
			}
		};
	}
}
