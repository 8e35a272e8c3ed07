/*
 * A support form with email and message fields. Send checks the input, then gives both strings to
 * the host activity through OnSendSupportRequest. onAttach casts the host to MainActivity as that
 * listener. onStop hides the soft keyboard.
 */
package com.obletec.android.app.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.obletec.android.R;
import com.obletec.android.app.MainActivity;
import com.obletec.android.data.Application;

//================================================================================================

public class SupportRequestFragment extends Fragment implements View.OnClickListener {

	//====================================
    private OnSendSupportRequest mSendListener;

    //====================================
    private EditText mEMail;
    private EditText mMessage;
    
    //====================================
    public interface OnSendSupportRequest {
        public void onSendRequest(String email, String message);
    }
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not MainActivity throws ClassCastException.
		mSendListener = (MainActivity)activity;
	}
    
	@Override
	public void onStop() {
		// Hides the keyboard through the focused view's window token. If nothing has focus,
		// nothing is hidden.
		View v = getActivity().getCurrentFocus();
		if (v != null) {   
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);       
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);  
		} 
		
		super.onStop();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_support_request, null);

		rootView.findViewById(R.id.sup_req_send_btn).setOnClickListener(this);

	    // Set in onCreateView, so onClick relies on the view already being created.
	    mEMail = rootView.findViewById(R.id.sup_req_email);
	    mMessage = rootView.findViewById(R.id.sup_req_msg);
	    
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		Application.analytics().supportView();
	}

	@Override
	public void onClick(View v) {
		if(mEMail.getText().toString().contains("@") == false ||
		   mEMail.getText().toString().contains(".") == false ||
		   mEMail.getText().length() < 5 ||
		   mMessage.getText().length() < 50) {
			new AlertDialog.Builder(getActivity())
		    .setMessage("Please enter valid email and at least 50 symbols message")
		    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.create()
			.show();
		}
		else {
			// The success toast is shown right after the hand-off; it does not wait for any result
			// from the listener.
			mSendListener.onSendRequest(mEMail.getText().toString(), mMessage.getText().toString());

			Toast.makeText(getActivity().getApplicationContext(),
					       "Your message has been sent", Toast.LENGTH_LONG)
			     .show();
		}
	}
}
