/*
 * Shows a screen of four membership tiers loaded from the server. onCreate binds the views, hides
 * the scroll view behind a spinner and starts GetMembershipTask on the thread pool. In the
 * background the task parses "member_level_kits" into Membership objects and "features" into the
 * static featureItems list, and saves the member levels found for three feature ids to default
 * SharedPreferences as comma-joined strings. Back on the UI thread, onPostExecute publishes the
 * kits into the static membershipItems and fills the four tiers by position 0 to 3, or swaps to an
 * empty layout when fewer than four arrived.
 */
package com.calvarix.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.calvarix.android.AnalyticsHelper;
import com.calvarix.android.R;
import com.calvarix.android.data.Features;
import com.calvarix.android.data.Membership;
import com.calvarix.android.data.User;
import com.calvarix.android.request.Request;
import com.calvarix.android.request.RequestManager;
import com.calvarix.android.request.UrlBuilder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends CalvaRixActivity {
	
	/**
	 * Created in onCreate and cancelled in onDestroy, so it is non-null whenever onDestroy runs.
	 */
	private GetMembershipTask task;
	private TextView freeTextLine1;
	private TextView freeTextLine2a;
	private TextView freeTextLine2b;

	private TextView dxTextLine1;
	private TextView dxTextLine2a;
	private TextView dxTextLine2b;
	
	private TextView exTextLine1;
	private TextView exTextLine2a;
	private TextView exTextLine2b;	
	
	private TextView goldTextLine1;
	private TextView goldTextLine2a;
	private TextView goldTextLine2b;	

	
	private Button freeButton;
	private Button dxButton;
	private Button exButton;
	private Button goldButton;
	
    /**
     * Shared statically and read by the click listeners when they fire, not copied, so taps use
     * whatever list is assigned at that moment.
     */
    public static ArrayList<Membership> membershipItems;
    public static ArrayList<Features> featureItems;
	
	/**
	 * Accumulate member-level ids for feature ids "18", "16" and "6" respectively. They are never
	 * cleared during parsing, so values keep adding up for this activity instance.
	 */
	private ArrayList<String> sstArrayList;
	private ArrayList<String> chartsArrayList;
	private ArrayList<String> adsArrayList;	

	@Override
	int getAppStateKey()
	{
		return 0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must come before the findViewById calls below, which resolve ids inside this layout.
		setContentView(R.layout.sign_up);

		mTitle.setText("Membership");
		// Hidden for this screen only; onDestroy makes it visible again.
		mLogo.setVisibility(View.GONE);

		// The lists are static and recreated on each onCreate. The task fills its own kit list and
		// assigns it to the field when it finishes.
		membershipItems = new ArrayList<Membership>();
		featureItems = new ArrayList<Features>();
		
		freeTextLine1 = (TextView) findViewById(R.id.SignUpFreeTextLine1);
		freeTextLine2a = (TextView) findViewById(R.id.SignUpFreeTextLine2a);
		freeTextLine2b = (TextView) findViewById(R.id.SignUpFreeTextLine2b);

		dxTextLine1 = (TextView) findViewById(R.id.SignUpDxTextLine1);
		dxTextLine2a = (TextView) findViewById(R.id.SignUpDxTextLine2a);
		dxTextLine2b = (TextView) findViewById(R.id.SignUpDxTextLine2b);
		
		exTextLine1 = (TextView) findViewById(R.id.SignUpExTextLine1);
		exTextLine2a = (TextView) findViewById(R.id.SignUpExTextLine2a);
		exTextLine2b = (TextView) findViewById(R.id.SignUpExTextLine2b);
		
		freeButton = (Button) findViewById(R.id.SignUpFreeButton);
		dxButton = (Button) findViewById(R.id.SignUpDxButton);
		exButton = (Button) findViewById(R.id.SignUpExButton);	
		
		goldButton = (Button) findViewById(R.id.SignUpGoldButton);	
		goldTextLine1 = (TextView) findViewById(R.id.SignUpGoldTextLine1);
		goldTextLine2a = (TextView) findViewById(R.id.SignUpGoldTextLine2a);
		goldTextLine2b = (TextView) findViewById(R.id.SignUpGoldTextLine2b);		
		
		sstArrayList = new ArrayList<String>();
		chartsArrayList = new ArrayList<String>();
		adsArrayList = new ArrayList<String>();
		// Show the spinner until the membership data has loaded
		findViewById(R.id.ScrollView01).setVisibility(View.INVISIBLE);
		findViewById(R.id.DetailSpinningWheel).setVisibility(View.VISIBLE);
		// Fetch the membership products
	    UrlBuilder builder = new UrlBuilder(this, "/wxengine/rest/member/getProducts");
		task = new GetMembershipTask(this);
		// Parallel executor, so this task does not wait behind other AsyncTasks queued on the
		// default serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, builder);
		
		/** Log event **/
		AnalyticsHelper.getInstance().logScreenEvent("Membership","Membership",null,null,this);
		AnalyticsHelper.getInstance().logScreenView("Membership",this);
		
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Cancelling before the task finishes makes onPostExecute skip all its view work (see the
		// isCancelled check there).
		task.cancel(true);	// In case the task is still running.
		
		mLogo.setVisibility(View.VISIBLE);
	}
	
	private class GetMembershipTask extends Request
	{
		/**
		 * Filled off the UI thread and handed to the static membershipItems only in onPostExecute,
		 * so the UI never sees a half-built list.
		 */
		private final ArrayList<Membership> loadedItems = new ArrayList<Membership>();

		public GetMembershipTask(Context context)
		{
			super(context);
		}
		
		@Override
		protected JSONObject doInBackground(UrlBuilder... urls)
		{
			JSONArray member_level_kitsArray;
			try {
				Log.d("MembershipTask", urls[0].getURI().getPath());
				// If the key or any required field below is missing, the JSONException jumps to
				// the catch and stops the loop. Kits already added stay in loadedItems, and fewer
				// than four makes onPostExecute show the not-available layout.
				member_level_kitsArray = super.doInBackground(urls).getJSONArray("member_level_kits");
				Log.d("Membership", member_level_kitsArray.toString(4));
				// Clear list first
				try {
					loadedItems.clear();
				} catch (Exception e) {
	            
				}
				for (int i = 0; i < member_level_kitsArray.length(); i++) {
	            	 JSONObject membershipJSONObject = member_level_kitsArray.getJSONObject(i);
					 Membership membershipObject = new Membership();
					 membershipObject.setId(membershipJSONObject.getString("member_level"));
					 membershipObject.setName(membershipJSONObject.getString("name"));
					 membershipObject.setShortDescription(membershipJSONObject.getString("short_desc"));
					 membershipObject.setLongDescription(membershipJSONObject.getString("long_desc"));
					 membershipObject.setPriceMonth(membershipJSONObject.getString("price_month"));
					 membershipObject.setPriceMonthFormatted(membershipJSONObject.getString("price_month_mod"));
					 // The bridge key is taken from the same "name" field as the display name; the
					 // buttons later pass it as "payment_level".
					 membershipObject.setBridgeKey(membershipJSONObject.getString("name"));
					 				 
					 //GET FEATURE
					 JSONArray featureJSONObject = membershipJSONObject.getJSONArray("feature_ids");
					 // setFeatureIds is called once per id in "feature_ids", in array order.
					 for(int j=0;j<featureJSONObject.length();j++){
						 Log.d("CalvaRix", "FeatureID: "+featureJSONObject.getInt(j));
						 membershipObject.setFeatureIds(featureJSONObject.getInt(j));
					 }
					 
	            	loadedItems.add(membershipObject);				
				
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
				JSONArray featureArray;
				try {
					// Calls the superclass's doInBackground a second time rather than reusing the
					// first result, then reads the "features" array from that second object.
					featureArray = super.doInBackground(urls).getJSONArray("features");
					Log.d("Features", featureArray.toString(4));    
					// Clear list first
					try {
						// featureItems is static and is cleared and refilled here on the
						// background thread.
						featureItems.clear();
					} catch (Exception e) {
		            
					} 
					for (int i = 0; i < featureArray.length(); i++) {
		            	 JSONObject featureJSONObject = featureArray.getJSONObject(i);
						 Features featureObject = new Features();
						 featureObject.setId(featureJSONObject.getString("feature_id"));
						 featureObject.setName(featureJSONObject.getString("title"));
						 featureObject.setDescription(featureJSONObject.getString("description"));
						 // "memberships_str" is optional; if it is missing, the exception is
						 // swallowed and the feature keeps whatever Features holds by default.
						 try {
						 featureObject.setMembershipsString(featureJSONObject.getString("memberships_str"));
						 } catch (Exception e) {	
					            
						 }
						 //GET FEATURES (LEVELS)
						 try {
							// A feature without "member_levels" skips this block entirely. Each
							// level is routed by the feature's id string, e.g. feature_id "16"
							// with member_levels [1,3] appends "1" and "3" to adsArrayList. Other
							// ids add nothing.
							JSONArray membershipJSONObject = featureJSONObject.getJSONArray("member_levels");
							 for(int m=0;m<membershipJSONObject.length();m++){
								 Log.d("CalvaRix", featureJSONObject.getString("feature_id")+" - "+featureJSONObject.getJSONArray("member_levels").getInt(m));
								 if (featureJSONObject.getString("feature_id").equalsIgnoreCase("6")){								 
									 chartsArrayList.add(String.valueOf(featureJSONObject.getJSONArray("member_levels").getInt(m)));
								 }
								 else if (featureJSONObject.getString("feature_id").equalsIgnoreCase("16")){
									 adsArrayList.add(String.valueOf(featureJSONObject.getJSONArray("member_levels").getInt(m)));
								 }
								 else if (featureJSONObject.getString("feature_id").equalsIgnoreCase("18")){
									 sstArrayList.add(String.valueOf(featureJSONObject.getJSONArray("member_levels").getInt(m)));
								 }								 
							 }			                      
						} catch (Exception e) {
				            
						}
						// Runs once per feature, so the preferences are rewritten on every pass;
						// after the last feature they hold everything collected. For example,
						// sstArrayList ["2","3"] becomes "2,3".
						String sst = convertArrayToString(sstArrayList);
						String ads = convertArrayToString(adsArrayList);
						String c = convertArrayToString(chartsArrayList);
						saveFeatureAvailability(sst, ads, c);

						try {
							// When "exceptions" or one of its fields is missing, the catch stores
							// the literal string "null" and an empty member level rather than
							// leaving them unset.
							JSONObject featureStringJSONObject = featureJSONObject.getJSONObject("exceptions");
							featureObject.setExceptionStr(featureStringJSONObject.getString("exception_str"));
							featureObject.setExceptionMemberLevel(featureStringJSONObject.getString("member_level"));
			            } catch (Exception e) {
        					e.printStackTrace();
			            	featureObject.setExceptionStr("null");
			            	featureObject.setExceptionMemberLevel("");
			            	
			            }	
		            	
		            	featureItems.add(featureObject);				
					
					}									
				} catch (JSONException e) {
					e.printStackTrace();
				}			
			
			
			// The parsed data reaches onPostExecute only through the lists.
			return null;		
			
			
		}
		
		
		@Override
		protected void onPostExecute(JSONObject object)
		{
			// Reads only the lists filled in doInBackground; the JSONObject argument is
			// always null. Cancelling in onDestroy makes this skip all view work after the
			// activity is gone.
			if (!isCancelled())
			{	
				// Published here on the UI thread, so the listeners below and any later reader see
				// the fully parsed list.
				membershipItems = loadedItems;
				// Indices 0 to 3 are read unconditionally below, so at least four kits are
				// required. With three, for example, the user gets the toast and the empty layout
				// instead.
				if (membershipItems.size() < 4) {	// Membership data currently not available
					Toast toast = Toast.makeText(getContext(), R.string.not_available_now, Toast.LENGTH_LONG);
					toast.show();
					setContentView(R.layout.empty_layout);
				} else {

					SpannableString learnMoreText = new SpannableString("Learn More");
					// One SpannableString is shared by all four "Learn More" views.
					learnMoreText.setSpan(new UnderlineSpan(), 0, learnMoreText.length(), 0);	// Underline the whole text
					User user = RequestManager.getInstance(SignUpActivity.this).getUser();
					
					// Set Free Membership button
					freeButton.setText(membershipItems.get(0).getName());		

					
					// Button line 1 text
					if (RequestManager.getInstance(SignUpActivity.this).isSignedIn()){
						freeButton.setVisibility(View.GONE);
						String freeTextLine1Text = "<b>User: </b>"+user.getUsername()+" ("+user.getMemberLevelName()+")";						
						freeTextLine1.setText(Html.fromHtml(freeTextLine1Text));
						
						String freeTextLine2aText ="";
						freeTextLine2a.setText(Html.fromHtml(freeTextLine2aText));
						
						String freeTextLine2bText ="";
						freeTextLine2b.setText(Html.fromHtml(freeTextLine2bText));

					}else{
					String freeTextLine1Text = membershipItems.get(0).getShortDescription();
					freeTextLine1.setText(Html.fromHtml(freeTextLine1Text));
		
					
					String price = membershipItems.get(0).getPriceMonth();
					// Only the exact string "0.00" (case-insensitive) is shown as "Free". Any
					// other value, even "0", is displayed as is, without a "$" prefix.
					if (price.equalsIgnoreCase("0.00"))
					{
						price = "Free";
					}
					
					// Button line 2a text
					String freeTextLine2aText = "<b>" + price + "</b>";
					Log.d("CalvaRix","Price: "+freeTextLine2aText);
					freeTextLine2a.setText(Html.fromHtml(freeTextLine2aText));
					
					// Button line 2b text
					freeTextLine2b.setText(learnMoreText);
					
					}
					
					// Set line 2b onclick listener
					freeTextLine2b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SignUpActivity.this, MembershipMatrixActivity.class);
							intent.putExtra("membership_level", membershipItems.get(0).getId());
							startActivity(intent);
						}
					});
					
					
					// DX membership
					dxButton.setText(membershipItems.get(1).getName());
					String dxTextLine1Text = membershipItems.get(1).getShortDescription();
					dxTextLine1.setText(Html.fromHtml(dxTextLine1Text));
					
					// Button line 2a text
					String dxTextLine2aText = "<b>$" + membershipItems.get(1).getPriceMonth() + "</b>" + membershipItems.get(1).getPriceMonthFormatted();
					Log.d("CalvaRix","Price: "+dxTextLine2aText);
					dxTextLine2a.setText(Html.fromHtml(dxTextLine2aText));
					
					// Button line 2b text
					dxTextLine2b.setText(learnMoreText);

					// Set line 2b onclick listener
					dxTextLine2b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SignUpActivity.this, MembershipMatrixActivity.class);
							intent.putExtra("membership_level", membershipItems.get(1).getId());
							startActivity(intent);
						}
					});					
					
					// EX membership
					exButton.setText(membershipItems.get(2).getName());
					String exTextLine1Text = membershipItems.get(2).getShortDescription();
					exTextLine1.setText(Html.fromHtml(exTextLine1Text));
					
					// Button line 2a text
					String exTextLine2aText = "<b>$" + membershipItems.get(2).getPriceMonth() + "</b>" + membershipItems.get(2).getPriceMonthFormatted();
					Log.d("CalvaRix","Price: "+exTextLine2aText);
					exTextLine2a.setText(Html.fromHtml(exTextLine2aText));
					

					// Button line 2b text
					exTextLine2b.setText(learnMoreText);

					// Set line 2b onclick listener
					exTextLine2b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SignUpActivity.this, MembershipMatrixActivity.class);
							intent.putExtra("membership_level", membershipItems.get(2).getId());
							startActivity(intent);
						}
					});					
					
					
					
					// Only the free tier goes to FreeSignUpActivity, with no extra; the paid tiers
					// pass their bridge key to PaidSignUpActivity.
					freeButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {							
							Intent intent = new Intent(SignUpActivity.this, FreeSignUpActivity.class);
							startActivity(intent);
						}
					});

					dxButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {						
							Intent intent = new Intent(SignUpActivity.this, PaidSignUpActivity.class);
							intent.putExtra("payment_level", membershipItems.get(1).getBridgeKey());
							startActivity(intent);
						}
					});					

					exButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {						
							Intent intent = new Intent(SignUpActivity.this, PaidSignUpActivity.class);
							intent.putExtra("payment_level", membershipItems.get(2).getBridgeKey());
							startActivity(intent);
						}
					});						
					
					// Swaps the spinner for the content that onCreate hid. Any exception is
					// printed and ignored, so the remaining setup still runs.
					try {
						findViewById(R.id.DetailSpinningWheel).setVisibility(View.GONE);
						findViewById(R.id.ScrollView01).setVisibility(View.VISIBLE);
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
					
					String pref_promo_action = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this).getString("pref_promo_action", "");
					String pref_promo_code = PreferenceManager.getDefaultSharedPreferences(SignUpActivity.this).getString("pref_promo_code", "");
					// When both preferences match, case-insensitively, this opens paid sign-up for
					// the tier at index 2 straight away. startActivity does not stop this method,
					// so the gold tier below is still filled in.
					if (pref_promo_action.equalsIgnoreCase("true") && pref_promo_code.equalsIgnoreCase("boatshow")){
						Intent intent = new Intent(SignUpActivity.this, PaidSignUpActivity.class);
						intent.putExtra("payment_level", membershipItems.get(2).getBridgeKey());
						startActivity(intent);
					}

					// GOLD membership
					goldButton.setText(membershipItems.get(3).getName());
					String goldTextLine1Text = membershipItems.get(3).getShortDescription();
					goldTextLine1.setText(Html.fromHtml(goldTextLine1Text));
					
					// Button line 2a text
					String goldTextLine2aText = "<b>$" + membershipItems.get(3).getPriceMonth() + "</b>" + membershipItems.get(3).getPriceMonthFormatted();
					Log.d("CalvaRix","Price: "+goldTextLine2aText);
					goldTextLine2a.setText(Html.fromHtml(goldTextLine2aText));
					
					// Button line 2b text
					goldTextLine2b.setText(learnMoreText);

					// Set line 2b onclick listener
					goldTextLine2b.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(SignUpActivity.this, MembershipMatrixActivity.class);
							intent.putExtra("membership_level", membershipItems.get(3).getId());
							startActivity(intent);
						}
					});					
					
					// The gold tier is the only one whose views are bound after the promo check,
					// but it is wired the same way as the two tiers before it.
					goldButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {						
							Intent intent = new Intent(SignUpActivity.this, PaidSignUpActivity.class);
							intent.putExtra("payment_level", membershipItems.get(3).getBridgeKey());
							startActivity(intent);
						}
					});					
					
				}				
			}
		}
	}
	

	/**
	 * commit() writes synchronously; this runs on the task's background thread, so the UI thread
	 * does not wait on the write. The keys reuse the field names of the three lists.
	 */
	private void saveFeatureAvailability(String sstArray, String adArray, String chartArray)
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putString("sstArrayList", sstArray);
		editor.putString("adsArrayList", adArray);
		editor.putString("chartsArrayList", chartArray);
		editor.commit();
	}	
	
	/**
	 * Joins the entries with commas by appending one after each, then cutting at the last comma.
	 * For example, ["1","4"] builds "1,4," and returns "1,4". For an empty list, lastIndexOf gives
	 * -1, substring throws, the catch prints it, and "" is returned.
	 */
	private String convertArrayToString(ArrayList<String> Array){
		String str = "";
		for (int i = 0; i<Array.size(); i++){
			Log.d("CalvaRix", Array.get(i).toString());
			str = str + Array.get(i).toString()+",";
		}

	    // Remove the trailing comma, if there is one.
	    try {
	        str = str.substring(0, str.lastIndexOf(","));
	    } catch (Exception e) {
	            e.printStackTrace();
	    }
	    return str;		
	}	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the home/up item is handled here, by closing this activity; any other item goes to
		// the superclass.
		switch (item.getItemId())
		{
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
