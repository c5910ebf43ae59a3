package com.jalrero.missedmessageflasher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

public class OtherApps extends ListActivity
{
	LoadAppsTask loadTask;
	ProgressDialog progressDialog;
	boolean loadFinished = false, loadFailed = false;
	boolean showAll = true;
	/**
	 * Divider height used in show-all mode. Selected-only mode sets it to 0.
	 */
	int dividerHeight;

	private final int showAllId = 1, selectedOnlyId = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		loadTask = new LoadAppsTask();
		loadTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		menu.add(0, showAllId, 0, "Show All");
		menu.add(0, selectedOnlyId, 0, "Selected Only");
		return true;
	}

	@Override
	protected void onDestroy()
	{
		// Dismissed here so the dialog's window does not outlive the activity.
		if(progressDialog != null)
			progressDialog.dismiss();
		
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case selectedOnlyId:
				showAll = false;
				break;

			case showAllId:
				showAll = true;
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Switching modes only changes the dividers and refreshes the adapter. The adapter must be
		// an AppListAdapter.
		ListView lv = getListView();
		lv.setDividerHeight(showAll ? dividerHeight : 0);
		((AppListAdapter)lv.getAdapter()).notifyDataSetChanged();

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
}
