/*
 * Shows the stored search history as a two-line list and offers a button that opens the camera
 * through MainActivity. reload rebuilds the list from the database, both when the view is created
 * and when MainActivity calls it after a history change. Each row shows a result or state label
 * above the search's formatted date and hour.
 */
package br.com.lordeto.xcommerce.efacil.history;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.lordeto.xcommerce.efacil.MainActivity;
import br.com.lordeto.xcommerce.efacil.R;
import br.com.lordeto.xcommerce.efacil.data.PrpSampleDatabaseHelper;
import br.com.lordeto.xcommerce.efacil.data.SearchHistory;

import java.util.List;

/**
 * The first screen: the stored searches, newest first, and a button that opens the camera.
 */
public class HistoryFragment extends Fragment {

	/**
	 * Stays null until onCreateView runs, which is how reload tells whether there is a view to
	 * fill.
	 */
	private ListView historyList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_history, container, false);
		historyList = (ListView) view.findViewById(R.id.historyList);

		// The host activity must be MainActivity, since openCamera is defined there.
		view.findViewById(R.id.takePhotoButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((MainActivity) getActivity()).openCamera();
			}
		});

		// Fills the list as soon as historyList is set, so the screen does not wait for the next
		// history change.
		reload();
		return view;
	}

	/**
	 * Reads the history again; before the view exists there is nothing to fill.
	 */
	public void reload() {
		if (historyList == null) {
			return;
		}
		// Each reload opens a new database helper and replaces the whole adapter rather than
		// updating single rows.
		List<SearchHistory> history = new PrpSampleDatabaseHelper(getActivity()).getAllHistory();
		historyList.setAdapter(new ArrayAdapter<SearchHistory>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, history) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView binds text1 to the item's toString; both lines are then
				// overwritten with the label and the date.
				View row = super.getView(position, convertView, parent);
				SearchHistory search = getItem(position);
				((TextView) row.findViewById(android.R.id.text1)).setText(describe(search));
				((TextView) row.findViewById(android.R.id.text2)).setText(search.getFormattedHourDate());
				return row;
			}
		});
	}

	/**
	 * The result text of a recognized search, else a label for its state.
	 */
	private String describe(SearchHistory search) {
		// The checks run in this order and the first match wins; a search that matches none falls
		// back to history_failed.
		if (search.isRecognized()) {
			return search.getResultText();
		} else if (search.isUploading()) {
			return getString(R.string.history_uploading);
		} else if (search.isProcessing()) {
			return getString(R.string.history_processing);
		} else if (search.isNotRecognized()) {
			return getString(R.string.produto_nao_identificado);
		} else if (search.isCanceled()) {
			return getString(R.string.history_canceled);
		}
		return getString(R.string.history_failed);
	}
}
