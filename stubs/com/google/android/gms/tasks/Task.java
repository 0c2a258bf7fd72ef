// Stand-in for Play services' Task (com.google.android.gms.tasks), as ML Kit returns it: a task that
// is already complete and delivers its result to listeners on the main thread; it never fails.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Task<T> {
  private final T result;
  private final Handler main = new Handler(Looper.getMainLooper());

  private Task(T result) {
    this.result = result;
  }

  public static <T> Task<T> completed(T result) {
    return new Task<>(result);
  }

  public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
    main.post(() -> listener.onSuccess(result));
    return this;
  }

  public Task<T> addOnFailureListener(OnFailureListener listener) {
    // The stand-in never fails.
    return this;
  }
}
