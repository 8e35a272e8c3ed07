/*
 * Shows one of two alert dialogs, picked by the fragment tag that the static show helpers set, and
 * reports the user's answer to the hosting activity through Callbacks. onAttach binds the activity
 * as the callbacks and reads the arguments for the tag. onCreate creates a DialogListener, and
 * onCreateDialog builds the alert with that listener on its positive button. Button clicks travel
 * from the listener back into the fragment's private onClick, which dispatches by tag, while
 * cancellation goes through onCancel. Events are acted on only while they come from the dialog
 * held in mDialog, and the callbacks revert to no-op stubs once the fragment detaches.
 */
package com.obletec.android.app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.obletec.android.R;

import java.lang.ref.WeakReference;

/**
 * A {@link DialogFragment} subclass that shows alert dialogs to the user, chosen by the
 * fragment's tag.
 */
public final class DialogFragment extends android.support.v4.app.DialogFragment {

    /**
     * Implemented by the hosting activity; onAttach throws IllegalStateException if the activity
     * does not implement it.
     */
    public interface Callbacks {
        void onNoInternetAlertRetry();
        void onNoInternetAlertCancel();
        void onFreeTrafficAlertConfirmed(int freeTrafficRequestId);
        void onRestrictionAlertUpgrade();
    }

    private static final String ARG_RESTRICT_ID = "restrictId";
    private static final String ARG_FREE_TRAFFIC_REQUEST = "freeTrafficRequestId";
    private static final String TAG = "Dialog Fragment";

    private static final String NO_INTERNET = "No Internet Alert";
    private static final String FREE_TRAFFIC = "Free Traffic Alert";

    /**
     * No-op implementation used while the fragment is not attached, so late dialog events call
     * nothing instead of dereferencing a null reference.
     */
    private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

    private Callbacks mCallbacks = DUMMY_CALLBACKS;
    /**
     * The dialog returned by onCreateDialog, cleared on dismiss; the listener and onCancel compare
     * incoming dialogs against it to drop events from a dialog this fragment no longer shows.
     */
    private Dialog mDialog = null;
    private DialogListener mDialogListener = null;

    /**
     * Request id from the arguments, passed back unchanged in onFreeTrafficAlertConfirmed; it
     * stays 0 for the no-internet alert.
     */
    private int mFreeTrafficRequestId = 0;

    /*
     * Shows an alert message about a missing internet connection.
     */
    static final void showNoInternetAlert(FragmentManager manager) {
        if (manager != null) {
            final DialogFragment fragment = new DialogFragment();
            // An empty bundle rather than null, so onAttach still enters its tag switch; the tag
            // itself is what selects the no-internet content.
            fragment.setArguments(new Bundle());
            fragment.show(manager, NO_INTERNET);
        } else {
            throw new IllegalArgumentException("The Fragment Manager can't be a null!");
        }
    }

    /*
     * Shows an alert message about the traffic that has been added to the user's account.
     */
    static final void showFreeTrafficAlert(FragmentManager manager, int freeTrafficRequestId) {
        if (manager != null) {
            final DialogFragment fragment = new DialogFragment();
            Bundle bundle = new Bundle();
            // For example, id 7 is stored here, read back in onAttach, and returned as
            // onFreeTrafficAlertConfirmed(7) when the user taps OK.
            bundle.putInt(ARG_FREE_TRAFFIC_REQUEST, freeTrafficRequestId);
            fragment.setArguments(bundle);
            fragment.show(manager, FREE_TRAFFIC);
        } else {
            throw new IllegalArgumentException("The Fragment Manager can't be a null!");
        }
    }

    private static final void logUnknownDialogState() {
        Log.wtf(TAG, "What The Dialog ???");
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
        else {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        final Bundle args = getArguments();
        if (args != null) {
            // The tag must be non-null, since switching on a null String throws
            // NullPointerException; both show helpers pass a constant tag.
            switch(getTag()) {
                case NO_INTERNET:
                    break;
                case FREE_TRAFFIC:
                    mFreeTrafficRequestId = getArguments().getInt(ARG_FREE_TRAFFIC_REQUEST);
                    break;
                default:
                    logUnknownDialogState();
            }
        }
    }

    @Override
    public final void onDetach() {
        mCallbacks = DUMMY_CALLBACKS;
        super.onDetach();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs before onCreateDialog in the fragment lifecycle, so the listener already
        // exists when configureDialog attaches it to the positive button.
        regDialogListener();
    }

    @Override
    public final void onDestroy() {
        unRegDialogListener();
        super.onDestroy();
    }

    private final void regDialogListener() {
        if (mDialogListener != null) return;
        mDialogListener = DialogListener.onCreate(this);
    }

    private final void unRegDialogListener() {
        if (mDialogListener == null) return;
        // Clearing the weak reference makes any button still holding the listener stop forwarding
        // clicks to this destroyed fragment.
        mDialogListener.onDestroy();
        mDialogListener = null;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        // Without an activity there is nothing to build an AlertDialog with, so the base class's
        // plain dialog is returned instead.
        mDialog = (activity != null) ? configureDialog(
                new AlertDialog.Builder(activity), activity.getLayoutInflater()).create() :
                super.onCreateDialog(savedInstanceState);
        return mDialog;
    }

    /*
     * Configure the dialog and all its children elements.
     */
    private final AlertDialog.Builder configureDialog(AlertDialog.Builder builder,
                                                      LayoutInflater inflater) {
        switch(getTag()) {
            case NO_INTERNET:
                builder.setIcon(R.drawable.ic_warning)
                        .setTitle(R.string.nia_title)
                        .setMessage(R.string.nia_message)
                        .setPositiveButton(R.string.nia_button, mDialogListener);
                break;
            case FREE_TRAFFIC:
                builder.setMessage(R.string.traf_add_notif)
                        .setPositiveButton(android.R.string.ok, mDialogListener);
                break;
            default:
                // Unknown tag: the builder is returned unchanged, giving an alert with no title,
                // message or buttons.
                logUnknownDialogState();
        }
        return builder;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Only the dialog this fragment created resets mDialog; after that, its clicks and cancels
        // are ignored.
        if (dialog == mDialog) {
            mDialog = null;
        }
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // Only the no-internet alert reports cancellation; cancelling the free-traffic alert
        // reaches the default branch and is only logged.
        if (dialog != mDialog) return;
        switch(getTag()) {
            case NO_INTERNET:
                mCallbacks.onNoInternetAlertCancel();
                break;
            default:
                logUnknownDialogState();
        }
    }

    /**
     * Dispatches a button index from DialogListener by tag; only BUTTON_POSITIVE maps to a
     * callback, and any other index is logged.
     */
    private final void onClick(int which) {
        switch(getTag()) {
            case NO_INTERNET:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mCallbacks.onNoInternetAlertRetry();
                }
                else {
                    Log.wtf(NO_INTERNET, "What the button?");
                }
                break;
            case FREE_TRAFFIC:
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    mCallbacks.onFreeTrafficAlertConfirmed(mFreeTrafficRequestId);
                }
                else {
                    Log.wtf(FREE_TRAFFIC, "What the button?");
                }
                break;
            default:
                logUnknownDialogState();
        }
    }

    private static final class DummyCallbacks implements Callbacks {
        @Override
        public final void onNoInternetAlertRetry() {}
        @Override
        public final void onNoInternetAlertCancel() {}
        @Override
        public final void onFreeTrafficAlertConfirmed(int freeTrafficRequestId) {}
        @Override
        public final void onRestrictionAlertUpgrade() {}
    }

    /**
     * Holds the fragment weakly, so the dialog's buttons, which keep this listener, do not keep
     * the fragment itself reachable.
     */
    private static final class DialogListener implements
            DialogInterface.OnClickListener, View.OnClickListener {

        private final WeakReference<DialogFragment> mFragment;

        private DialogListener(DialogFragment fragment) {
            mFragment = new WeakReference<>(fragment);
        }

        private static DialogListener onCreate(DialogFragment fragment) {
            return new DialogListener(fragment);
        }

        @Override
        public final void onClick(View view) {
            final DialogFragment fragment = mFragment.get();
            if (fragment == null) return;
            fragment.onClick(DialogInterface.BUTTON_POSITIVE);
        }

        @Override
        public final void onClick(DialogInterface dialog, int which) {
            final DialogFragment fragment = mFragment.get();
            if (fragment == null) return;
            // Drops clicks from a dialog other than the one currently held, for example one
            // already dismissed.
            if (fragment.mDialog != dialog) return;
            fragment.onClick(which);
        }

        private final void onDestroy() {
            mFragment.clear();
        }
    }

}
