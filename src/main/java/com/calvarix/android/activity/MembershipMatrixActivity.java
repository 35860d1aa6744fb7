/*
 * Lists every feature with a mark showing whether the membership level named by the LEVEL extra
 * includes it. onCreate reads the static feature and membership lists held by SignUpActivity and
 * turns each feature into a MembershipItem. It does this by scanning the feature ids of the
 * membership whose id matches the level. The adapter draws each row from that item's availability
 * and modifier strings. Tapping a row opens MembershipDetailActivity with the item's name and HTML
 * description. The logo is hidden while this screen lives and restored in onDestroy.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;

import java.util.ArrayList;

public class MembershipMatrixActivity extends CalvaRixActivity implements AdapterView.OnItemClickListener{
	
	/**
	 * Row model built in onCreate; availability and modifier are kept as strings so the adapter
	 * can compare them case-insensitively.
	 */
	public class MembershipItem {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String DESCRIPTION = "description";
		public static final String AVAILABLE = "available";
		public static final String MODIFIER = "modifier";
		private String id;
		private String name;
		private String description;
		/**
		 * Rows that no matching membership touches keep these defaults and are drawn with the
		 * not-available icon; the literal "null" means no modifier text.
		 */
		private String available = "false";
		private String modifier = "null";
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getDescription() {
			return description;
		}
		public void setDescription(String description) {
			this.description = description;
		}
		public String getAvailable() {
			return available;
		}
		public void setAvailable(String available) {
			this.available = available;
		}
		public String getModifier() {
			return modifier;
		}
		public void setModifier(String modifier) {
			this.modifier = modifier;
		}
	}
	
	
	public class MembershipMatrixAdapter extends ArrayAdapter<MembershipItem>{
		
		private Context context;
		private ArrayList<MembershipItem> items;
		private int viewResource;
		/**
		 * Reassigned on every getView call, so it refers only to the row most recently bound.
		 */
		private ViewHolder holder;
		
		public MembershipMatrixAdapter(Context context, int viewResource, ArrayList<MembershipItem> items){
			super(context, viewResource, items);
			this.context = context;
			this.items = items;
			this.viewResource = viewResource;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final MembershipItem item = items.get(position);
			
			// A recycled row already carries its ViewHolder as its tag, so inflation and view
			// lookups happen only for new rows.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater)context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);   
			    convertView = vi.inflate(viewResource, null);			
			    holder = new ViewHolder();
			    holder.name = (TextView) convertView.findViewById(R.id.itemName);
			    holder.checked = (ImageView) convertView.findViewById(R.id.itemChecked);
			    holder.modifier = (TextView) convertView.findViewById(R.id.itemModifier);
				    
			    convertView.setTag(holder);
			} else {
			    holder = (ViewHolder) convertView.getTag();					
			}
				
			holder.name.setText(item.getName());
			
			// Three cases: available with modifier "null" shows the checked icon; available with
			// any other modifier shows that text instead of the icon; anything else shows the
			// not-available icon. Each branch sets both views' visibility, so a recycled row keeps
			// no state from its previous item.
			if(item.getAvailable().equalsIgnoreCase("true") && item.getModifier().equalsIgnoreCase("null")){
				holder.checked.setVisibility(View.VISIBLE);
				holder.checked.setBackgroundResource(R.drawable.checked);
				holder.modifier.setVisibility(View.GONE);
			} else if(item.getAvailable().equalsIgnoreCase("true") && !item.getModifier().equalsIgnoreCase("null")){
				holder.modifier.setVisibility(View.VISIBLE);
				holder.modifier.setText(item.getModifier());
				holder.checked.setVisibility(View.GONE);
				holder.checked.setBackgroundResource(R.drawable.checked);
			} else {
				holder.checked.setVisibility(View.VISIBLE);
				holder.checked.setBackgroundResource(R.drawable.notavailable);
				holder.modifier.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
		/**
		 * Returns the same list the adapter was built with, so changes to it affect the rows
		 * shown.
		 */
		public ArrayList<MembershipItem> getItems(){
			return items;
		}
		
		public class ViewHolder {
			public TextView name;
			public ImageView checked;
			public TextView modifier;
		} 
	}
	
	private MembershipMatrixAdapter mMembershipMatrixAdapter;
	
	private ListView mMembershipListView;
	private ArrayList<MembershipItem> membershipItems;
	private ArrayList<Features> features;
	private ArrayList<Membership> membership;
	
	public static final String LEVEL = "membership_level";
	
	public static final String FREE = "FREE";
	public static final String DX = "PLUS";
	public static final String EX = "PRO";
	public static final String PRO = "ENTERPRISE";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setMarginToTitle();
		setContentView(R.layout.membershipmatrix);
		setTitle(getString(R.string.MembershipFeatures));		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		mLogo.setVisibility(View.GONE);
		
		mMembershipListView = (ListView) findViewById(R.id.membershipList);
		mMembershipListView.setOnItemClickListener(this);
		
		View emptyView = findViewById(R.id.loadingText);
		mMembershipListView.setEmptyView(emptyView);
		
		mMembershipListView.setBackgroundColor(getResources().getColor(R.color.ListViewCellBackgroundColor));
		
		membershipItems = new ArrayList<MembershipItem>();
		
		// The level is a membership id, compared below with Membership.getId() to pick which
		// membership's features count as available.
		String message = getIntent().getStringExtra(LEVEL);
		
		AnalyticsHelper.getInstance().logScreenView("Features", this);
		
		// Only these four level ids log a level-specific event; any other value logs just the
		// screen view.
		if (message.equals("2")) {
			AnalyticsHelper.getInstance().logScreenEvent("Features_Free", "Features_Free", null, null, this);
		} else if (message.equals("46")) {
			AnalyticsHelper.getInstance().logScreenEvent("Features_Plus", "Features_Plus", null, null, this);
		} else if (message.equals("49")) {
			AnalyticsHelper.getInstance().logScreenEvent("Features_Pro", "Features_Pro", null, null, this);
		} else if (message.equals("56")) {
			AnalyticsHelper.getInstance().logScreenEvent("Features_Gold", "Features_Gold", null, null, this);
		}

		features = new ArrayList<Features>();
		membership = new ArrayList<Membership>();
		// Both lists come from static fields filled elsewhere; if either is still null, no rows
		// are built and the list keeps showing the loading text set as its empty view.
		features = SignUpActivity.featureItems;
		membership = SignUpActivity.membershipItems;

		if (features != null && membership != null) {
		
			for (int i = 0; i < features.size(); i++) {
				MembershipItem mi = new MembershipItem();
				mi.setId(features.get(i).getId());
				mi.setName(features.get(i).getName());
				// The membership string is appended in bold after two line breaks;
				// MembershipDetailActivity renders this markup.
				mi.setDescription(features.get(i).getDescription() + "<br/><br/>" + 
						"<b>" + features.get(i).getMembershipString() + "</b>");
				
				for (int j = 0; j < membership.size(); j++) {
					
					// Only memberships whose id equals the level are examined; if none matches,
					// the item keeps its "false" and "null" defaults.
					if (membership.get(j).getId().equalsIgnoreCase(message)) { 
						
						Log.d("CalvaRix", "id equals passed id");
						
						for (int l = 0; l < membership.get(j).getFeatureIds().size(); l++) {
							
							Log.d("CalvaRix", features.get(i).getId());
							Log.d("CalvaRix", String.valueOf(membership.get(j).getFeatureIds().get(l)));
							
							// A non-matching id sets the item unavailable, and a match sets it
							// available and breaks. The result therefore depends on whether the
							// feature id appears anywhere in the list. For feature "7" and feature
							// ids [3, 7], the 3 sets false, then the 7 sets true and stops the
							// loop.
							if (features.get(i).getId().equalsIgnoreCase(String.valueOf(membership.get(j).getFeatureIds().get(l)))) {
								
								Log.d("CalvaRix", "true");
								
								mi.setAvailable("true");
								// The feature's exception text is shown as the modifier only when
								// its exception level is the level being viewed; otherwise the row
								// gets the plain checked icon.
								if (features.get(i).getExceptionMemberLevel().equalsIgnoreCase(message)) {
									String mod = features.get(i).getExceptionStr();
									mi.setModifier(mod);
								} else {
									mi.setModifier("null");
								}
								break;
							} else {
								Log.d("CalvaRix", "false");
								mi.setAvailable("false");
								mi.setModifier("null");
							} 
						}
					}
				}
				membershipItems.add(mi);
			}
		}
		
		// The adapter uses the activity as its context and inflates membership_matrix_list_item
		// for each row.
		mMembershipMatrixAdapter = new MembershipMatrixAdapter(this, R.layout.membership_matrix_list_item, membershipItems);
		
		try {
			mMembershipListView.setAdapter(mMembershipMatrixAdapter);
		} catch (Exception e) {
			// Any exception from setAdapter is only printed, which leaves the list showing its
			// empty view.
			e.printStackTrace();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// The item comes from the adapter, so its description carries the HTML built in onCreate.
		final MembershipItem mi = (MembershipItem)(parent.getItemAtPosition(position));
		
		Intent intent = new Intent(this, MembershipDetailActivity.class);
		// These extra keys match the ones MembershipDetailActivity reads.
		intent.putExtra("title", mi.getName());
		intent.putExtra("description", mi.getDescription());
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	    }

	    return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Restores the shared logo that onCreate hid.
		mLogo.setVisibility(View.VISIBLE);
	}

	@Override
	int getAppStateKey() {
		return 0;
	}
}
