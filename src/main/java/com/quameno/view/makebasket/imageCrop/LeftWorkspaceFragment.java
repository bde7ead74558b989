/*
 * Inflates the workspace layout, or its phone variant when the activity's intent carries
 * "phonePhotobookProOrder" set to true.
 */
package com.quameno.view.makebasket.imageCrop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ephoto.photonew.R;

public class LeftWorkspaceFragment extends CoreWorkspaceFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		// A missing extra defaults to false, which selects the regular layout.
		if (getActivity().getIntent().getBooleanExtra("phonePhotobookProOrder", false) == false) {
			return inflater.inflate(R.layout.workspace_fragment, container,
					false);
		} else {
			return inflater.inflate(R.layout.workspace_fragment_phone,
					container, false);
		}

	}

}
