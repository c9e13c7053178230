/*
 * Lets the user pick a sport from a grid split into two sticky-header groups: their preferred
 * sports first, then the rest by name. The constructor loads the shared sport list from
 * SportManager, flags preferred sports from PreferenceManager for the current user, sorts with
 * SportComparator and attaches ButtonSportAdapter. Tapping a sport writes it back to SportManager
 * as the selected sport and dismisses; the close button dismisses without changing it.
 * showSportSelect and showDefaultSportSelect differ only in the title they set before showing.
 */
package com.pririlio.onconnect.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pririlio.onconnect.BaseActivity;
import com.pririlio.onconnect.R;
import com.pririlio.onconnect.application.SportManager;
import com.pririlio.onconnect.application.SportManager.Sport;
import com.pririlio.onconnect.pref.PreferenceManager;
import com.pririlio.onconnect.utils.ui.OpenImageButton;
import com.pririlio.onconnect.utils.ui.stickyheadergrid.StickyGridHeadersSimpleArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PririlioSportSelectDialog extends BaseDialog implements View.OnClickListener 
{

	private GridView gdMesSports;
	private TextView mTvTitle;
	
	public PririlioSportSelectDialog(BaseActivity context)
	{
		super(context, 0);
		// locContext must be set before the preference lookup below, which uses it to get the
		// current user.
		this.locContext = context;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_sport_select_alert);
		
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		
		
        ImageButton btCloseOpenActivity = (ImageButton)findViewById(R.id.btn_close);
        btCloseOpenActivity.setOnClickListener(this);
        
        mTvTitle = (TextView)findViewById(R.id.tv_global_title);
        
		gdMesSports = (GridView) findViewById(R.id.gdMesSports);
		
		List<Sport> listSports = SportManager.getInstance().getListSport();
		// Read before the adapter is built so getView can mark the currently selected sport as
		// pressed.
		mSelectedSport = SportManager.getInstance().getSelectedSport();
		
		List<Integer> preferedSportList = PreferenceManager.getInstance().getPreferedSport(locContext,locContext.getCurrentUser());
		
		// Mark preferred sports and rank them by their position in the preference list
		int index;
		for(Sport sport:listSports){
			sport.isPrefered = false;
			for(index = 0; index < preferedSportList.size();index++)
				if(sport.id == preferedSportList.get(index).intValue()){
					sport.isPrefered = true;
					// Earlier entries in the preference list get a larger value; with 3
					// preferences, index 0 gives 5 and index 2 gives 3. isPrefered is cleared
					// above first, since the Sport objects are shared.
					sport.occurence = preferedSportList.size()+2-index;
				}
		}
		
		// Sorting puts all preferred sports ahead of the others, so the two header ids from
		// getHeaderId form two contiguous runs.
		Collections.sort(listSports, new SportComparator());

		gdMesSports.setAdapter(new ButtonSportAdapter(mContext,listSports,R.layout.item_header_grid_sport,R.layout.item_select_sport));
				
	}
	private Sport mSelectedSport;
	private View.OnClickListener sportClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The sport comes from the button's tag, set in getView to the item at that position.
			mSelectedSport = (Sport) v.getTag();
			
			// Writing the choice to the SportManager singleton makes it visible outside this
			// dialog, and dismissing ends the selection in one tap.
			SportManager.getInstance().setSelectedSport(mSelectedSport);

			dismiss();			
		}

	};
	public class ButtonSportAdapter extends StickyGridHeadersSimpleArrayAdapter<SportManager.Sport> {
		/**
		 * Holds the same sorted list passed to the superclass, so counts, items and header ids all
		 * follow that order.
		 */
		private List<Sport> mListSports = new ArrayList<SportManager.Sport>();
		private LayoutInflater mInflater;
		private Context mLocContext;

		public ButtonSportAdapter(Context lContext, List<Sport> lListSport, int lHeaderRessId, int lItemRessId) {
			super(lContext, lListSport, lHeaderRessId, lItemRessId);

			mLocContext = lContext;

			mInflater = LayoutInflater.from(mLocContext);
			mListSports = lListSport;
		}

		@Override
		public int getCount() {
			return mListSports.size();
		}

		@Override
		public SportManager.Sport getItem(int position) {
			return mListSports.get(position);
		}

		@Override
		public long getItemId(int location) {
			return location;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View line = convertView;

			if (line == null) {
				line = mInflater.inflate(R.layout.item_select_sport, null);
			}
			line.setTag(getItem(position));

			OpenImageButton btnItem = (OpenImageButton) line
					.findViewById(R.id.btSportType);
			btnItem.setCompactMode();
			btnItem.setTitle(null);
			btnItem.setSubtitle(mLocContext.getString(mListSports.get(position).idRessName));
			btnItem.setSubTitleStyle(
					R.drawable.mygeonaute_button_grey_text_selector, "OpenSans.ttf");
			
			
			btnItem.setImNormal(mLocContext.getResources().getDrawable(mListSports.get(position).idDrawableNormal));
			btnItem.setImPressed(mLocContext.getResources().getDrawable(mListSports.get(position).idDrawablePressed));
			btnItem.refreshUI();
			
			// The tag goes on the button as well as the row, since sportClickListener receives the
			// button as its view.
			btnItem.setTag(getItem(position));
			
			// Compared by id rather than by reference; setting pressed false in the other branch
			// clears state left on a recycled button.
			if(mSelectedSport != null && mSelectedSport.id == getItem(position).id)
				btnItem.setPressed(true);
			else
				btnItem.setPressed(false);
				
			btnItem.setOnClickListener(sportClickListener);

			return line;
		}


		@Override
		public long getHeaderId(int position) {
			Sport sport = mListSports.get(position);
			// Header 0 groups preferred sports and 1 the rest.
			return sport.isPrefered?0:1;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.item_header_grid_sport,
						parent, false);
			}
			
			TextView headerTitle = (TextView) view.findViewById(R.id.tvMesSports);
			// The second group reads LightboxTypeSportsOthersSports only when the user has at
			// least one preference; with an empty list every sport falls in group 1 and it reads
			// LightboxTypeSportsAllSports.
			headerTitle.setText(getHeaderId(position) == 0?
								getString(R.string.LightboxTypeSportsMySports):									
								(PreferenceManager.getInstance().getPreferedSport(locContext, locContext.getCurrentUser()).size()>0?
										getString(R.string.LightboxTypeSportsOthersSports):
											getString(R.string.LightboxTypeSportsAllSports)));
			return view;
		}
		

	}
	
	BaseActivity locContext;
	public class SportComparator implements Comparator<Sport>
	{
		@SuppressLint("DefaultLocale")
		@Override
		public int compare(Sport s1, Sport s2) 
		{
			// Preferred sports sort before non-preferred ones; among preferred, occurence is
			// compared ascending, so with three preferences the last-listed sport (3) comes before
			// the first-listed (5).
			if(s1.isPrefered){
				if(s2.isPrefered)		
					return ((Integer) s1.occurence).compareTo(s2.occurence);
				else 
					return -1;
			}else if(s2.isPrefered)
				return 1;
			else 
			{
				// Non-preferred sports sort by their displayed, lower-cased names; replacing é
				// with e keeps a name starting with é among the e names instead of after every
				// name from a to z, since compareTo orders by character code.
				String name1 = mContext.getResources().getString(s1.idRessName).toLowerCase();
				String name2 = mContext.getResources().getString(s2.idRessName).toLowerCase();
				
				name1 = name1.replaceAll("\u00e9", "e");
				name2 = name2.replaceAll("\u00e9", "e");
				
				return name1.compareTo(name2);
			}	
		}
	}
	
	public SportManager.Sport getSelectedSport(){
		return mSelectedSport;		
	}
	
	public void showSportSelect()
	{
		initPopup(getString(R.string.LightboxTypeSportsModifyTitle));
	}

	public void showDefaultSportSelect()
	{
		initPopup(getString(R.string.LightboxTypeSportsDefaultTitle));
	}
	
	private void initPopup(String title)
	{
		// A null or empty title leaves whatever text the layout already had.
		if(title != null && !title.isEmpty())
			mTvTitle.setText(title);
		
		super.show();
		
	}

	@Override
	public void onClick(View v)
	{
		dismiss();
	}
}
