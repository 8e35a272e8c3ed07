/*
 * Shows the user's VPN plan and access details, read from the fragment arguments, and wires its
 * buttons to the hosting MainActivity for upgrade, back and support requests. The upgrade button
 * is hidden for premium users, and the back button pops the fragment back stack.
 */
package com.obletec.android.app.profile;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obletec.android.R;
import com.obletec.android.app.MainActivity;
import com.obletec.android.data.Application;

public class ProfileFragment extends Fragment {
    public static final String VPN_PLAN_KEY = "plankey";
    public static final String VPN_ACCESS_KEY = "accesskey";
    public static final String VPN_DATA_KEY = "datakey";
    public static final String PREMIUM_KEY = "ispremium";
    public static final String TOKEN_KEY = "tokenkey";
    private OnSendSupportReqListener mReqListener;
    private TextView mConnectMoreDevsBtn;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a MainActivity or the cast throws ClassCastException; the assignment
        // also requires MainActivity to implement OnSendSupportReqListener.
        mReqListener = (MainActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.analytics().profileView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Arguments must be set before the view is created, as every getArguments() call below
        // dereferences the bundle.
        View view = inflater.inflate(R.layout.fragment_profile, null);

        view.findViewById(R.id.upgrade_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onUpgradeVPNPlanClicked(getArguments().getString(TOKEN_KEY), 0);
            }
        });
        // A missing PREMIUM_KEY reads as false, so the upgrade button is then shown.
        view.findViewById(R.id.upgrade_btn).setVisibility(getArguments().getBoolean(PREMIUM_KEY) ? View.GONE : View.VISIBLE);

        view.findViewById(R.id.profile_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getFragmentManager().popBackStack();
            }
        });

        ((TextView) view.findViewById(R.id.profile_vpn_plan_val)).setText(getArguments().getString(VPN_PLAN_KEY));
        ((TextView) view.findViewById(R.id.profile_vpn_access_val)).setText(getArguments().getString(VPN_ACCESS_KEY));

        view.findViewById(R.id.support_req_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReqListener.onSendRequestClicked();
            }
        });

        return view;
    }

    public interface OnSendSupportReqListener {
        void onSendRequestClicked();
    }
}
