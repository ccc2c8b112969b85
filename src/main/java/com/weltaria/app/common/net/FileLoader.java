package com.weltaria.app.common.net;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * A FileLoader allows you to download/cache files with a RequestQueue.
 * A single download request is created for a particular URL.
 * When the response is received, it will dispatch the result to the
 * FileResult's callback {@link LoadCallback#onLoaded(FileResult, boolean)}
 */
public class FileLoader {

    // The RequestQueue for dispatching file requests onto.
    private final RequestQueue queue;

    // The cache implementation to be used as an L1 cache before calling into
    // Volley.
    private final Storage storage;

    /**
     * Completions that arrive within this window are delivered together in one dispatch pass.
     */
    private int delayMs = 100;

    /**
     * Keyed by cache key (currently the URL itself). At most one network request exists per key.
     */
    private final HashMap<String, PendingRequest> inFlight = new HashMap<String, PendingRequest>();
    /**
     * Finished requests waiting for the delayed dispatch; cleared after each pass.
     */
    private final HashMap<String, PendingRequest> completed = new HashMap<String, PendingRequest>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable pendingDispatch;
    private LoadCallback callback;

    private boolean cacheEnabled = true;

    /**
     * When true, public entry points throw unless called on the main looper.
     */
    private boolean mainThread;

    /**
     * Simple cache adapter interface. If provided to the FileLoader, it will be
     * used as an L1 cache before dispatch to Volley.
     */
    public interface Storage {
        void save(String key, byte[] data);

        byte[] read(String key);
    }

    public FileLoader(RequestQueue queue, Storage storage, boolean mainThread) {
        this(queue, storage);
        this.mainThread = mainThread;
    }

    public FileLoader(RequestQueue queue, Storage storage) {
        this.queue = queue;
        this.storage = storage;
    }

    /**
     * Interface for the response handlers on file requests.
     */
    public static interface LoadCallback extends Response.ErrorListener {
        public void onLoaded(FileResult result, boolean fromCache);
    }

    public LoadCallback getCallback() {
        return callback;
    }

    public void setCallback(LoadCallback callback) {
        this.callback = callback;
    }

    public boolean isMainThread() {
        return mainThread;
    }

    public void setMainThread(boolean mainThread) {
        this.mainThread = mainThread;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public boolean hasCache(String url) {
        if (mainThread) {
            checkMainThread();
        }

        String cacheKey = normalizeKey(url);
        return storage.read(cacheKey) != null;
    }

    /**
     * The thread check uses the previous flag, before it is replaced by the mainThread argument.
     * The shared callback is also overwritten, which changes what loadDefault uses.
     */
    public FileResult loadWithThreadFlag(final String url, LoadCallback callback, boolean mainThread) {
        if (this.mainThread) {
            checkMainThread();
        }
        this.mainThread = mainThread;
        this.callback = callback;

        // Tries to look up the request in the storage.
        String cacheKey = normalizeKey(url);
        if (cacheEnabled) {
            // Return the cached file immediately.
            byte[] storageCache = storage.read(cacheKey);
            // On a hit the callback runs synchronously, before this method returns. The result has
            // no callback, so cancelling it does nothing.
            if (storageCache != null) {
                FileResult result = new FileResult(storageCache, cacheKey, null, null);
                callback.onLoaded(result, true);
                return result;
            }
        }

        // The url field holds the cache key, which cancel uses to find the pending entry.
        FileResult result = new FileResult(null, cacheKey, cacheKey, callback);

        // The request is in flight. Add ourselves to its wait list.
        PendingRequest request = this.inFlight.get(cacheKey);
        // A duplicate load of a URL already in flight joins the wait list instead of sending a
        // second request.
        if (request != null) {
            request.addWaiter(result);
            return result;
        }

        // The request is not already in flight. Send a new one.
        Request<byte[]> newRequest = createRequest(url, cacheKey);
        queue.add(newRequest);
        // Registered after queue.add. Delivery is asynchronous, so no callback can look up
        // inFlight before this put.
        inFlight.put(cacheKey, new PendingRequest(newRequest, result));

        return result;
    }

    public FileResult load(final String url, LoadCallback callback) {
        return loadWithThreadFlag(url, callback, mainThread);
    }

    public FileResult loadDefault(final String url) {
        return load(url, callback);
    }

    /**
     * Creates the request for a URL; subclasses may override this to
     * create specialized request instances.
     * 
     * @param url The URL to fetch the data from
     * @param cacheKey The cache key that is associated with the URL
     * @return A new file request
     */
    protected Request<byte[]> createRequest(final String url, final String cacheKey) {
        return new BytesRequest(url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                onBytes(response);
            }

            public void onBytes(byte[] bytes) {
                onBytesLoaded(cacheKey, bytes);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onLoadError(cacheKey, error);
            }
        });
    }

    public void setDelay(int delayMs) {
        this.delayMs = delayMs;
    }

    protected void onBytesLoaded(String cacheKey, byte[] response) {
        // The body is stored even when every waiter has cancelled and nothing is dispatched.
        if (cacheEnabled) {
            storage.save(cacheKey, response);
        }
        // A missing entry means every waiter cancelled. The data is then dropped after caching.
        PendingRequest request = inFlight.remove(cacheKey);
        if (request != null) {
            request.data = response;
            scheduleDispatch(cacheKey, request);
        }
    }

    protected void onLoadError(String cacheKey, VolleyError error) {
        PendingRequest request = inFlight.remove(cacheKey);
        if (request != null) {
            request.setError(error);
            scheduleDispatch(cacheKey, request);
        }
    }

    /**
     * Queues a finished request and posts a delayed dispatch of all finished
     * requests to their waiting callbacks.
     */
    private void scheduleDispatch(String cacheKey, PendingRequest request) {
        // Same-key completions inside one window replace each other in this map.
        completed.put(cacheKey, request);
        // Only one dispatch is posted per window. Later completions ride on the one already
        // scheduled.
        if (pendingDispatch == null) {
            pendingDispatch = new Runnable() {
                @Override
                public void run() {
                    // Runs on the main looper, so callbacks are always delivered on the main
                    // thread regardless of the mainThread flag.
                    for (PendingRequest pending : completed.values()) {
                        for (FileResult result : pending.waiters) {
                            // Cache-hit results carry no callback and are skipped.
                            if (result.callback == null) {
                                continue;
                            }

                            if (pending.getError() == null) {
                                result.data = pending.data;
                                result.callback.onLoaded(result, false);
                            } else {
                                result.callback.onErrorResponse(pending.getError());
                            }
                        }
                    }
                    completed.clear();
                    // Reset last, so the next completion schedules a fresh dispatch.
                    pendingDispatch = null;
                }
            };
            handler.postDelayed(pendingDispatch, delayMs);
        }
    }

    /**
     * Tracks a request in flight and the results waiting on it.
     */
    private class PendingRequest {

        private VolleyError error;
        private byte[] data;
        private final LinkedList<FileResult> waiters;
        private final Request<?> request;

        public PendingRequest(Request<?> req, FileResult fileResult) {
            request = req;
            waiters = new LinkedList<FileResult>();
            waiters.add(fileResult);
        }

        public void setError(VolleyError error) {
            this.error = error;
        }

        public VolleyError getError() {
            return error;
        }

        /**
         * Adds a FileResult to the list of waiters for when the request
         * finishes.
         */
        public void addWaiter(FileResult result) {
            waiters.add(result);
        }

        /**
         * Removes a result waiter from inflight request. If there are no more
         * waiters left, the owning request will cancel itself.
         * 
         * @param result The result object to remove from the inflight request.
         * @return True if the inflight request was canceled
         */
        public boolean removeWaiter(FileResult result) {
            // When the last waiter is removed, the network request is cancelled and true is
            // returned so the caller can drop the entry.
            waiters.remove(result);
            if (waiters.size() == 0) {
                request.cancel();
                return true;
            }
            return false;
        }
    }

    /**
     * Represents a handle to a file response to be delivered via callback. If
     * the callback is non-null, it will be invoked, depending on
     * success or failure.
     */
    public class FileResult {

        private byte[] data = null;
        private final String key;
        private final String url;
        private final LoadCallback callback;

        public FileResult(byte[] data, String key, String url, LoadCallback callback) {
            this.data = data;
            this.key = key;
            this.url = url;
            this.callback = callback;
        }

        /**
         * Cancels load of a result. If it has been dispatched, this is a noop.
         */
        public void cancel() {
            // Results created from a cache hit have no callback and were never registered as
            // waiters.
            if (callback == null) {
                return;
            }

            PendingRequest request = inFlight.get(url);
            if (request != null) {
                if (request.removeWaiter(this)) {
                    inFlight.remove(url);
                }
            } else {
                // Finished but not yet dispatched: the removed waiter is not called back, and the
                // entry goes once it has no waiters left.
                request = completed.get(url);
                if (request != null) {
                    request.removeWaiter(this);
                    if (request.waiters.size() == 0) {
                        completed.remove(url);
                    }
                }
            }
        }

        public byte[] getData() {
            return data;
        }

        public String getKey() {
            return key;
        }
    }

    private void checkMainThread() {
        // Make sure we are running on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("FileLoader must be invoked from the main thread.");
        }
    }

    /**
     * Identity mapping: the cache key is exactly the URL string.
     */
    private static String normalizeKey(String key) {
        return key;
    }

}
