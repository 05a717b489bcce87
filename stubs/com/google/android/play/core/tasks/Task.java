// Stand-in for Play Core's Task (com.google.android.play:core 1.x is not served here): a task
// that is already complete, with just the members the app calls.
package com.google.android.play.core.tasks;

public class Task<T> {

	private final boolean successful;
	private final T result;

	public Task(boolean successful, T result) {
		this.successful = successful;
		this.result = result;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public T getResult() {
		return result;
	}

	public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
		listener.onComplete(this);
		return this;
	}
}
