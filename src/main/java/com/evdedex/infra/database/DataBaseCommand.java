package com.evdedex.infra.database;

import android.os.Handler;
import android.os.Looper;

/**
 * One database query, run on the database thread by {@link #execute()} or on the caller's thread by
 * {@link #executeSynchronously()}. Work can be added before the query and, with its result, after
 * it on the database thread and then on the main thread.
 */
public class DataBaseCommand<T> {

    public interface QueryCommand<T> {
        T query();
    }

    public interface QueryCallback<T> {
        void onResult(T data);
    }

    private final QueryCommand<T> mQueryCommand;
    private Runnable mPreQueryOnBackground;
    private QueryCallback<T> mPostQueryOnBackground;
    private QueryCallback<T> mPostQueryOnUI;

    public DataBaseCommand(QueryCommand<T> queryCommand) {
        mQueryCommand = queryCommand;
    }

    public DataBaseCommand<T> setPreQueryOnBackground(Runnable preQueryOnBackground) {
        mPreQueryOnBackground = preQueryOnBackground;
        return this;
    }

    public DataBaseCommand<T> setPostQueryOnBackground(QueryCallback<T> postQueryOnBackground) {
        mPostQueryOnBackground = postQueryOnBackground;
        return this;
    }

    public DataBaseCommand<T> setPostQueryOnUI(QueryCallback<T> postQueryOnUI) {
        mPostQueryOnUI = postQueryOnUI;
        return this;
    }

    /**
     * Runs the query on the caller's thread and returns its result; the pre and post steps are not
     * run.
     */
    public T executeSynchronously() {
        return mQueryCommand.query();
    }

    public void execute() {
        // All commands share one thread, so they run one at a time, in the order execute was
        // called.
        DataBaseExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mPreQueryOnBackground != null) {
                    mPreQueryOnBackground.run();
                }
                // Runs after the pre step on the same thread, so the query sees that step's
                // writes.
                final T result = mQueryCommand.query();
                // If the query throws, neither post step runs.
                if (mPostQueryOnBackground != null) {
                    mPostQueryOnBackground.onResult(result);
                }
                if (mPostQueryOnUI != null) {
                    // The background step has finished before this task is posted, so the UI step
                    // sees its effects.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            mPostQueryOnUI.onResult(result);
                        }
                    });
                }
            }
        });
    }
}
