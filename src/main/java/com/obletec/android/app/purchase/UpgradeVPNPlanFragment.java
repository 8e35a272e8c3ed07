/*
 * Shows the subscription purchase screen and reports the annual button to the host activity
 * through Callbacks. Arguments from newInstance are copied into fields in onAttach. onCreateView
 * loads the annual subscription details on a background thread, then posts the per-month price
 * back to the main thread to label the annual button. The refresh and monthly buttons both call
 * the activity's back handling. The callbacks fall back to no-op stubs after detach, so a click
 * arriving then does nothing.
 */
package com.obletec.android.app.purchase;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obletec.android.InAppBillingHelper2;
import com.obletec.android.R;
import com.obletec.android.Subscriptions;
import com.obletec.android.data.Application;
import com.obletec.android.widgets.SimpleButton;

import java.util.Currency;

public class UpgradeVPNPlanFragment extends Fragment implements View.OnClickListener {
    public interface Callbacks {
        void onUpgradeOptionsClicked();
        void onMonthlyClicked();
        void onAnnualClicked();
    }


    static final String TAG = "Upgrade VPN Plan Fragment";
    private static final String ARG_PROMO_KEY = "promo";
    private static final String ARG_TOKEN = "token";
    private static final Callbacks DUMMY_CALLBACKS = new DummyCallbacks();

    private Callbacks mCallbacks = DUMMY_CALLBACKS;
    /**
     * The defaults -1 and null stay in place when the arguments lack the matching key, since
     * onAttach only overwrites keys that are present.
     */
    private int mPromoKey = -1;
    private String mToken = null;

    public static final UpgradeVPNPlanFragment newInstance(int promoKey, String token) {
        final UpgradeVPNPlanFragment fragment = new UpgradeVPNPlanFragment();
        final Bundle bundle = new Bundle();
        bundle.putInt(ARG_PROMO_KEY, promoKey);
        bundle.putString(ARG_TOKEN, token);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.analytics().purchaseView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
        else {
            // A host that does not implement Callbacks fails immediately on attach rather than on
            // the first click.
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        final Bundle args = getArguments();
        if (args != null) {
            mPromoKey = args.containsKey(ARG_PROMO_KEY)
                    ? args.getInt(ARG_PROMO_KEY) : mPromoKey;
            mToken = args.containsKey(ARG_TOKEN)
                    ? args.getString(ARG_TOKEN) : mToken;

        }
    }

    @Override
    public void onDetach() {
        mCallbacks = DUMMY_CALLBACKS;
        super.onDetach();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_purchases, null);

        root.findViewById(R.id.button_purchase_refresh).setOnClickListener(
                (view) ->  getActivity().onBackPressed());
        root.findViewById(R.id.button_purchase_monthly).setOnClickListener(
                (view) -> getActivity().onBackPressed());

        root.findViewById(R.id.button_purchase_annual).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallbacks.onAnnualClicked();
            }
        });

        getActivity().getSharedPreferences("store", Context.MODE_PRIVATE);
        final SimpleButton button = root.findViewById(R.id.button_purchase_annual);
        // Created on the thread running onCreateView, which is the main thread, so posted work
        // runs where views may be touched.
        final Handler handler = new Handler();
        // Loads the annual subscription price off the main thread, then shows it per month
        new Thread(new Runnable() {
            @Override
            public void run() {
                final InAppBillingHelper2.SkuDetails[] skus = Subscriptions.getSubscriptions2(getActivity(), "premium1_annual");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        String price;
                        // With no subscription details, a fixed fallback text is shown instead of
                        // a computed price.
                        if (skus == null || skus.length == 0) {
                            price = "304,16 rub";
                        }
                        else {
                            long micros = Long.parseLong(skus[0].getPriceAmountMicros());
                            Currency currency = Currency.getInstance(skus[0].getPriceCurrencyCode());
                            // The amount is in micros, so dividing by 12,000,000 gives one twelfth
                            // of the yearly price: 2,400,000,000 micros becomes 200.00 per month;
                            // %.2f uses the default locale, so the decimal separator may be a
                            // comma.
                            price = String.format("%.2f", (float) micros / 12000000.0f) + " " + currency.getSymbol();
                        }
                        // The computed or fallback text fills the format argument of the
                        // purchase_annual string.
                        button.setText(getContext().getString(R.string.purchase_annual, price));
                    }
                });
            }
        }).start();

        return root;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onClick(View view) {
    }

    /**
     * No-op callbacks used before attach and after detach.
     */
    private static final class DummyCallbacks implements Callbacks {
        @Override
        public void onUpgradeOptionsClicked() {}
        @Override
        public void onMonthlyClicked() {}
        @Override
        public void onAnnualClicked() {}
    }
}
