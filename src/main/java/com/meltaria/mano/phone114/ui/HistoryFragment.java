/*
 * Builds the history tab: it inflates the layout and passes the list and empty-text views to the
 * activity's delegator, which fills them. The fragment keeps no reference to either view.
 */
package com.meltaria.mano.phone114.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.meltaria.mano.phone114.MainActivity;
import com.meltaria.mano.phone114.R;

/**
 * Tab 2: the saved places, newest first, or a text when there are none.
 */
public class HistoryFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        ((MainActivity) getActivity()).getDelegator().initHistoryList(view.findViewById(R.id.history_list),
                view.findViewById(R.id.history_no_result));
        return view;
    }
}
