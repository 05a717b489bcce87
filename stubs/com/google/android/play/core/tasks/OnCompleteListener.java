// Stand-in for Play Core's OnCompleteListener: called once a Task is complete.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<T> {
	void onComplete(Task<T> task);
}
