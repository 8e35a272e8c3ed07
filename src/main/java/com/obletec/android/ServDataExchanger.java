/*
 * Starts server tasks on AsyncTask's shared thread pool and declares the listener interfaces those
 * tasks are given. sendAuth and downloadKeys each build a task from the fragment manager, the
 * context and a listener, then return at once without waiting. FreeTraffOptions carries five
 * boolean flags and parcels them as a single boolean array.
 */
package com.obletec.android;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentManager;

public class ServDataExchanger {

    public static void sendAuth(@NonNull FragmentManager fragmentManager, Context c, String token, OnAuthListener listener) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        new AuthTask(fragmentManager, c, token, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void downloadKeys(@NonNull FragmentManager fragmentManager, Context c, String country, String token,
                                    OnKeysDownloaded listener) {
        // A null context makes the call a silent no-op: no task starts, and this method never
        // calls the listener.
        if (c == null)
            return;

        // The task receives country first and then token as its parameters.
        new DownloadKeysTask(fragmentManager, c, listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                country, token);
    }

    public interface OnQuotaUpdated {
        void onQuotaUpdated(String status, int time, String nextToken, String keyUrl, boolean premium,
                            int dataHash, FreeTraffOptions traffOptions, boolean hasTraffPref);
    }

    public interface OnKeysDownloaded {
        void onKeysDownloaded(boolean status);
    }

    public interface OnAuthListener {
        void onAuth(ServAnswer answer);
    }

    public static class FreeTraffOptions implements Parcelable {
        public static final Creator<FreeTraffOptions> CREATOR = new Creator<FreeTraffOptions>() {
            @Override
            public FreeTraffOptions createFromParcel(Parcel in) {
                return new FreeTraffOptions(in);
            }

            @Override
            public FreeTraffOptions[] newArray(int size) {
                return new FreeTraffOptions[size];
            }
        };

        public boolean showContacts;
        /**
         * Every flag starts false; the no-argument constructor also sets showContacts to false
         * explicitly.
         */
        public boolean isRateTrafBrought = false;
        public boolean isMailTrafBrought = false;
        public boolean isFbTrafBrought = false;
        public boolean isTwTrafBrought = false;

        public FreeTraffOptions() {
            showContacts = false;
        }

        private FreeTraffOptions(Parcel in) {
            // must match the length written in writeToParcel
            boolean[] array = new boolean[5];
            in.readBooleanArray(array);

            showContacts = array[0];
            isRateTrafBrought = array[1];
            isMailTrafBrought = array[2];
            isFbTrafBrought = array[3];
            isTwTrafBrought = array[4];
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The array length of five and its element positions must stay aligned with the
            // reader's array in the private constructor. A new flag means growing both arrays and
            // appending it at the same index.
            dest.writeBooleanArray(new boolean[] { showContacts, isRateTrafBrought, isMailTrafBrought,
                                                   isFbTrafBrought, isTwTrafBrought });
        }
    }

}
