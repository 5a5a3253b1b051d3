/*
 * Stand-in for com.nanotasks (not on Maven Central): the work a task runs off the main thread.
 */
package com.nanotasks;

public interface BackgroundWork<T> {

    T doInBackground() throws Exception;
}
