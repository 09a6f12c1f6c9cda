package com.cyridor.app.util;

/**
 * Small helpers shared by the managers and the screens.
 */
public class Utilities {

    /**
     * An answer that arrives later on the main thread: onResult or onError, then onFinished.
     * Managers deliver through success(...) and failure(...).
     */
    public static abstract class AsyncCallback<T> {
        protected abstract void onResult(T result);

        protected abstract void onError(Exception e);

        protected abstract void onFinished();

        public final void success(T result) {
            onResult(result);
            onFinished();
        }

        public final void failure(Exception e) {
            onError(e);
            onFinished();
        }
    }
}
