/*
 * Declares a fragment for the news view package whose onCreateView supplies no view, so hosting it
 * puts nothing on screen.
 */
package cn.dordator.news.feature.news.view;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class FloorFragement extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return null;
	}
}
