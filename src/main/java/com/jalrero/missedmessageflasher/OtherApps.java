/*
 * Lists installed apps so the user can switch a per-package monac_ boolean preference on or off
 * for each one. onCreate starts LoadAppsTask, which shows a progress dialog, gathers and sorts the
 * apps off the main thread, then installs an AppListAdapter. Rows read the preference each time
 * they are bound, so taps and menu mode switches only need notifyDataSetChanged to redraw. The
 * progressDialog field is shared by the task and onDestroy, which dismisses the dialog if the
 * activity closes during loading.
 */
package com.jalrero.missedmessageflasher;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OtherApps extends ListActivity
{
	LoadAppsTask loadTask;
	ProgressDialog progressDialog;
	boolean loadFinished = false, loadFailed = false;
	boolean showAll = true;
	/**
	 * Holds the list's original divider height, read in onCreate, so Show All can restore it after
	 * Selected Only sets it to zero.
	 */
	int dividerHeight;

	/**
	 * These are compile-time constants, which lets them serve as case labels in
	 * onOptionsItemSelected.
	 */
	private final int showAllId = 1, selectedOnlyId = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		dividerHeight = getListView().getDividerHeight();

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

		// Switching modes only changes the dividers and refreshes the adapter, an AppListAdapter
		// once the apps are loaded.
		ListView lv = getListView();
		// With zero-height dividers, the hidden zero-height rows leave no visible gaps between the
		// ticked apps.
		lv.setDividerHeight(showAll ? dividerHeight : 0);
		if(lv.getAdapter() != null)
			((AppListAdapter)lv.getAdapter()).notifyDataSetChanged();

		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// A tap flips the app's monac_ option, which AcService reads.
		String key = "monac_" + ((String[])l.getItemAtPosition(position))[1];
		SharedPreferences prefs = App.getDefaultPreferences();
		// A missing key reads as false, so the first tap turns an app on; commit writes
		// synchronously before the redraw below.
		prefs.edit().putBoolean(key, !prefs.getBoolean(key, false)).commit();
		((AppListAdapter)l.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Reads the installed apps as {label, package}, sorted by label, behind the progress dialog.
	 */
	class LoadAppsTask extends AsyncTask<Void, Void, List<String[]>>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(OtherApps.this, "", "Loading apps...", true);
		}

		@Override
		protected List<String[]> doInBackground(Void... params)
		{
			try
			{
				PackageManager pm = getPackageManager();
				List<String[]> apps = new ArrayList<>();
				for(ApplicationInfo info : pm.getInstalledApplications(0))
					apps.add(new String[] { info.loadLabel(pm).toString(), info.packageName });
				// Sorts labels without regard to case, so for example "camera" comes before
				// "Maps".
				Collections.sort(apps, (a, b) -> a[0].compareToIgnoreCase(b[0]));
				return apps;
			}
			catch(Exception e)
			{
				e.printStackTrace();
				// A null result tells onPostExecute to set loadFailed and leave the list without
				// an adapter.
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<String[]> apps)
		{
			progressDialog.dismiss();
			// Cleared so that onDestroy does not dismiss the same dialog a second time.
			progressDialog = null;
			if(apps == null)
			{
				loadFailed = true;
				return;
			}
			loadFinished = true;
			setListAdapter(new AppListAdapter(apps));
		}
	}

	/**
	 * One checked row an app, ticked when its monac_ option is on. Selected Only (showAll false)
	 * gives the unticked apps an empty row of no height.
	 */
	class AppListAdapter extends ArrayAdapter<String[]>
	{
		AppListAdapter(List<String[]> apps)
		{
			super(OtherApps.this, android.R.layout.simple_list_item_multiple_choice, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			String[] app = getItem(position);
			boolean ticked = App.getDefaultPreferences().getBoolean("monac_" + app[1], false);
			// An unticked app in Selected Only mode gets a bare zero-height View instead of a row.
			if(!showAll && !ticked)
				return new View(OtherApps.this);

			// Only a real CheckedTextView is reused; a bare placeholder left from a hidden app is
			// replaced by a newly inflated row.
			CheckedTextView row = convertView instanceof CheckedTextView ? (CheckedTextView)convertView
					: (CheckedTextView)LayoutInflater.from(OtherApps.this)
							.inflate(android.R.layout.simple_list_item_multiple_choice, parent, false);
			row.setText(app[0]);
			row.setChecked(ticked);
			return row;
		}
	}
}
