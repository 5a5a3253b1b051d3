/*
 * Stand-in for com.nanotasks (not on Maven Central): receives a task's outcome on the main thread.
 */
package com.nanotasks;

import android.content.Context;

public interface Completion<T> {

    void onSuccess(Context context, T result);

    void onError(Context context, Exception e);
}
