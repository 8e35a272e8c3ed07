/*
 * Lists the servers passed in the fragment arguments, sorted by num, and marks the current one
 * with a blue check. onAttach takes the host as the listener. onCreate reads the server map, the
 * current name and the premium flag. That must happen before onCreateView builds CountriesAdapter,
 * whose constructor reads them. A tap on a premium server by a non-premium user opens a dialog
 * that leads to the upgrade table. Any other tap moves the selection in both the fragment and the
 * adapter and passes the server name to the listener.
 */
package com.obletec.android.app.servers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obletec.android.R;
import com.obletec.android.ServAnswer;
import com.obletec.android.ServAnswer.ServerDescription;
import com.obletec.android.app.MainActivity;
import com.obletec.android.data.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

//================================================================================================

public class CountryListFragment extends Fragment implements AdapterView.OnItemClickListener {

	//====================================
    public final static String CURRENT_COUNTRY_KEY = "current";
    /**
     * The server map under this key must be a serializable HashMap of names to ServerDescription.
     * CURRENT_COUNTRY_KEY must be one of its keys.
     */
    public final static String SERVERS_DESCR_KEY = "srvdescr";
    public final static String IS_PREMIUM_KEY = "ispremium";

    //====================================
    final String ATTRIBUTE_NAME_IMAGE = "image";
    final String ATTRIBUTE_NAME_TEXT = "name";
    final String ATTRIBUTE_NAME_CHECKED = "checked";

    //====================================
    public interface OnServerSelectedListener {
        /**
         * Implemented by the host activity. It receives the chosen server's name, or a request to
         * show the upgrade options.
         */
        public void onServerSelected(String name);
        public void onShowUpgradeTable();
    }
    
    //====================================
	private HashMap<String, ServerDescription> mServsDescr;
    /**
     * mCurrent holds the selected server's name, which is its key in mServsDescr. The adapter
     * keeps its num separately.
     */
    private OnServerSelectedListener mSelectedListener;
    private String mCurrent;
    private boolean mIsPremium;

    //====================================
    private class ServerDescriptionComparator implements Comparator<ServerDescription> {
		@Override
		public int compare(ServerDescription lhs, ServerDescription rhs) {
			// Ascending by num. For nums 2 and 5 this returns -3, so num 2 is listed first.
			return lhs.num - rhs.num;
		}
    };

    //====================================
    class CountriesAdapter extends BaseAdapter {
    	
        private ArrayList<ServerDescription> mServers;
        /**
         * Shadows the fragment's String mCurrent; the constructor reaches the outer field through
         * CountryListFragment.this.
         */
        int mCurrent = 0;

        private LayoutInflater lInflater;

        public CountriesAdapter() {
        	// The adapter keeps the current server's num, not its name. getView compares that num
        	// with the row position, so the highlight only matches when nums equal the sorted
        	// indexes (0, 1, 2 ...). The CURRENT_COUNTRY_KEY argument must name an entry in the
        	// map.
        	mCurrent = mServsDescr.get(CountryListFragment.this.mCurrent).num;
        	// The map's values are copied into a list, because the list must be indexed and
        	// sorted.
        	mServers = new ArrayList<ServAnswer.ServerDescription>(mServsDescr.values());
        	Collections.sort(mServers, new ServerDescriptionComparator());
        	
            lInflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        // кол-во элементов
        @Override
        public int getCount() {
            return mServers.size();
        }

        // элемент по позиции
        @Override
        public Object getItem(int position) {
            return mServers.get(position);
        }

        // id по позиции
        @Override
        public long getItemId(int position) {
            // Row ids are just positions; getItem gives the server for a row.
            return position;
        }

        // пункт списка
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // используем созданные, но не используемые view
            View view = convertView;
            ViewHolder vh;
            // New rows store a ViewHolder in their tag. Recycled rows reuse it, so findViewById
            // runs once per inflated row.
            if (convertView == null) {
            	vh = new ViewHolder();
                view = lInflater.inflate(R.layout.item_countislist, parent, false);
                
                vh.flag = view.findViewById(R.id.country_flag_img);
                vh.name = view.findViewById(R.id.country_name);
                vh.selected = view.findViewById(R.id.country_selected_img);
                view.setTag(vh);
            }
            else {
            	vh = (ViewHolder)convertView.getTag(); 
            }

            ServerDescription desc = (ServerDescription)getItem(position);

            // заполняем View в пункте списка данными из server description
            vh.name.setText(desc.name);
            // The flag is chosen from the country code. A code other than these five gets resource
            // id 0.
            vh.flag.setImageResource(
            		   "LU".equals(desc.code) ? R.drawable.ic_country_lu
            		: "US".equals(desc.code) ? R.drawable.ic_country_us 
            		: "NL".equals(desc.code) ? R.drawable.ic_country_nl
            		: "SG".equals(desc.code) ? R.drawable.ic_country_sg 
            		: "HK".equals(desc.code) ? R.drawable.ic_country_hk 
            		: 0);
            
            // Compares the row position with a server num, per the constructor's note.
            if(position == mCurrent) {
            	vh.selected.setImageDrawable(getResources().getDrawable(R.drawable.ic_icon_check_active));
            	vh.selected.getDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
            }
            else {
            	vh.selected.setImageDrawable(null);
            }
            
            return view;
        }

        class ViewHolder {
        	ImageView flag;
        	TextView name;
        	ImageView selected;
        };
    }

    //====================================
	@Override
    public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that is not MainActivity throws ClassCastException here.
		mSelectedListener = (MainActivity)activity;
    }
	
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be set before the fragment is created, or this line throws.
		mServsDescr = (HashMap<String, ServerDescription>)getArguments().getSerializable(SERVERS_DESCR_KEY);
		mCurrent = getArguments().getString(CURRENT_COUNTRY_KEY);
		mIsPremium = getArguments().getBoolean(IS_PREMIUM_KEY);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_serverslist, null);
		
		rootView.findViewById(R.id.servers_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getFragmentManager().popBackStack();
			}
		});
		
		ListView list = rootView.findViewById(R.id.servers_list);
		// A new adapter is built each time the view is created, from the map and name read in
		// onCreate.
		list.setAdapter(new CountriesAdapter());
		list.setOnItemClickListener(this);

		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		Application.analytics().serversView();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The item comes from the sorted list, so the position matches what the row shows.
		ServerDescription desc = (ServerDescription)parent.getAdapter().getItem(position);
		
		// Premium servers stay unselectable until the premium flag is true. The selection is left
		// as it was.
		if(desc.accessLevel == ServerDescription.PREMIUM_LEVEL && mIsPremium == false) {
			showPremiumServerDlg();
		}
		else {
			// Both copies of the selection are updated, then notifyDataSetChanged redraws the rows
			// so the check moves.
			mCurrent = desc.name;
			((CountriesAdapter)parent.getAdapter()).mCurrent = desc.num;
			((CountriesAdapter)parent.getAdapter()).notifyDataSetChanged();
	        
	        mSelectedListener.onServerSelected(mCurrent);
		}
	}

	/**
	 * Positive opens the upgrade table through the listener after closing; negative only closes.
	 */
	private void showPremiumServerDlg() {
		new AlertDialog.Builder(getActivity())
    	.setMessage(R.string.premium_server_update_dlg)
    	.setPositiveButton(R.string.premium_server_update_dlg_pos_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				mSelectedListener.onShowUpgradeTable();
			}
		})
		.setNegativeButton(R.string.premium_server_update_dlg_neg_btn, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		})
		.show();
	}
}
