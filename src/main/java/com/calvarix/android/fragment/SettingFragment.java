/*
 * Base for the single-choice settings screens. A subclass passes a title string resource to the
 * constructor and supplies initializeAdapter and fillAdapter. onCreateView sets up the action bar,
 * inflates the list, calls initializeAdapter, attaches the adapter and only then calls
 * fillAdapter. Subclasses pass this fragment to SettingsAdapter as its click listener, and
 * onSettingClicked simply goes back.
 */
package com.calvarix.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.calvarix.android.R;
import com.calvarix.android.SettingsAdapter;
import com.calvarix.android.interfaces.IResumable;

public abstract class SettingFragment extends BaseFragment implements SettingsAdapter.IOnSettingClickedListener, IResumable
{
	private int title;
	
	protected SettingsAdapter adapter;
	protected ListView list;
			
	protected SettingFragment(int title)
	{
		super();
		this.title = title;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Must run first: actionBarHolder is used right after and is not assigned in this class.
		super.onCreateView(inflater, container, savedInstanceState);
		
		// title holds a string resource id, so this calls the setText overload that looks up the
		// text.
		this.actionBarHolder.title.setText(this.title);
		this.actionBarHolder.title.setVisibility(View.VISIBLE);
		this.actionBarHolder.btnLocation.setVisibility(View.GONE);
		this.actionBarHolder.searchBar.setVisibility(View.GONE);
		// The left action bar button acts as back on these screens.
		actionBarHolder.btnLeftText.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				getActivity().onBackPressed();
			}		
		});

		View view = inflater.inflate(R.layout.fragment_setting, container, false);
		this.list = (ListView) view.findViewById(R.id.listSettings);

		// The adapter must exist before setAdapter. fillAdapter runs after it is attached, so its
		// notifyDataSetChanged reaches the list.
		initializeAdapter();
		this.list.setAdapter(adapter);
		
		fillAdapter();
		
		fixBackgroundRepeat(view);

		return view;
	}

    @Override
    public void resume()
    {
        // The null checks guard a resume that comes before the action bar holder is set up.
        if(actionBarHolder != null && actionBarHolder.title != null) {
            actionBarHolder.title.setText(this.title);
        }
    }
	
	@Override
	public void onSettingClicked()
	{
		getActivity().onBackPressed();
	}

	@Override
	public void onDestroy()
	{	
		super.onDestroy();

	}

	protected abstract void fillAdapter();

	protected abstract void initializeAdapter();
}
