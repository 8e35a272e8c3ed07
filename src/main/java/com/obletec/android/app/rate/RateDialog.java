/*
 * Shows a rating dialog with a rating bar and Rate and Cancel buttons, and keeps the chosen star
 * count in m_clickedStar. Either the rating bar listener or the star-view click handler writes
 * that count. A rating of 4 or more at once opens the app's store page, shows the with-confirm
 * toast and dismisses. The Rate button uses the stored count later, so it sees whatever the last
 * listener wrote.
 */
package com.obletec.android.app.rate;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.obletec.android.R;

// ================================================================================================

public class RateDialog
		extends DialogFragment
		implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {

	// -----------------------------------
    public static final String DEFAULT_PREF_NAME = "ratedialog_pref";
	
	// -----------------------------------
    private int m_clickedStar = 0;

	// -----------------------------------
	private void setSelectedStars(ViewGroup viewGroup, View clickedStar, int starNum) {
		// go through children
		for(int i=0; i<viewGroup.getChildCount(); i++) {
			// Tags must be Integer; any other tag type throws ClassCastException here.
			View child = viewGroup.getChildAt(i);
			Integer tag = (Integer)child.getTag();
			
			// only children with a tag are stars
			if(tag != null) {
				// Every tagged child up to and including starNum is selected and the rest cleared,
				// so starNum 3 lights tags up to 3 and turns off 4 and 5.
				if(tag <= starNum) {
					child.setSelected(true);
				}
				else {
					child.setSelected(false);
				}
			}
		}
	}
	
	// -----------------------------------
	private void openPlayMarket() {

		// Open PlayMarket
		try {
			// Any failure, such as no app handling the market URI, is swallowed, so callers still
			// go on to show their toast and dismiss.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("market://details?id=" + getActivity().getPackageName()));
			startActivity(intent);
		} catch (Throwable t) {
			
		}
	}
	
	// -----------------------------------
	private void showToast(String text) {
		Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
		toast.show();
	}
	
	// -----------------------------------
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

	    // Get the layout inflater
	    LayoutInflater inflater = getActivity().getLayoutInflater();
	    // Inflated with no parent because the AlertDialog supplies the container once setView is
	    // called.
	    View rootView = inflater.inflate(R.layout.rate_dialog_view, null);

        // set clicker
	    RatingBar ratingBar = rootView.findViewById(R.id.rating_bar);
	    ratingBar.setOnRatingBarChangeListener(this);

	    Button rateButton = rootView.findViewById(R.id.ratedlg_rateBtn);
	    rateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A count of 1 to 3 only shows the toast and skips the store. A count of 0
				// (nothing chosen) opens the store with no toast. Counts of 4 or more open the
				// store and show the toast.
				if(m_clickedStar < 4 && m_clickedStar != 0) {
					showToast(getResources().getString(R.string.ratedlg_toast_wo_confirm));
				}
				else {
					openPlayMarket();
					if(m_clickedStar != 0) {
						showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
					}
				}
				// Dismissed after either branch, so one Rate tap always closes the dialog.
				dismiss();
			}
		});

	    Button cancelButton = rootView.findViewById(R.id.ratedlg_cancelBtn);
	    cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	    
		builder.setView(rootView);
		
		// Create the AlertDialog object and return it
        return builder.create();
    }

	/**
	 * Reads the star number from the clicked view's Integer tag. The view's parent must be a
	 * ViewGroup whose tagged children are the stars.
	 */
	@Override
	public void onClick(View view) {
		// store the clicked star number
		m_clickedStar = (Integer)view.getTag();
		
		// to confirm dialog
		if(m_clickedStar >= 4) {
			openPlayMarket();
			showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
			dismiss();
		}
		
		// star clicked
		setSelectedStars(((ViewGroup)view.getParent()), view, m_clickedStar);
	}
	
    /**
     * The float rating is truncated, so 3.5 becomes 3 and does not reach the store threshold.
     * fromUser is not checked, so a rating set in code also runs this.
     */
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// store the clicked star number
		m_clickedStar = (int)rating;
		
		// to confirm dialog
		if(m_clickedStar >= 4) {
			openPlayMarket();
			showToast(getResources().getString(R.string.ratedlg_toast_with_confirm));
			dismiss();
		}
    }
	
};
