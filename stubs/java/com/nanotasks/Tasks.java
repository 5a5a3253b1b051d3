/*
 * Stand-in for com.nanotasks (not on Maven Central): runs the work on a thread of its own and
 * hands the outcome to the main thread, and not at all once the context is gone.
 */
package com.nanotasks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

public final class Tasks {

    private Tasks() {
    }

    public static <T> void executeInBackground(Context context, final BackgroundWork<T> work, final Completion<T> completion) {
        final WeakReference<Context> contextReference = new WeakReference<Context>(context);
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        new Thread(new Runnable() {
            @Override
            public void run() {
                T result = null;
                Exception error = null;
                try {
                    result = work.doInBackground();
                } catch (Exception e) {
                    error = e;
                }
                final T finalResult = result;
                final Exception finalError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Context context = contextReference.get();
                        if (context == null) {
                            return;
                        }
                        if (finalError == null) {
                            completion.onSuccess(context, finalResult);
                        } else {
                            completion.onError(context, finalError);
                        }
                    }
                });
            }
        }).start();
    }
}
