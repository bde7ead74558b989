/*
 * Right-hand crop workspace fragment that only picks its layout: the phone layout or the default
 * one, depending on an intent flag.
 */
package com.quameno.view.makebasket.imageCrop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ephoto.photonew.R;

public class RightWorkspaceFragment extends CoreWorkspaceFragment {

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// If the launching intent has no "phonePhotobookProOrder" extra, the flag is false and the
		// default layout is used.
		boolean isPhoneOrder = getActivity().getIntent().getBooleanExtra("phonePhotobookProOrder", false);
		View rootView;

		if(isPhoneOrder)
			rootView = inflater.inflate(R.layout.workspace_fragment_right_phone, container, false);
		else
			rootView = inflater.inflate(R.layout.workspace_fragment_right, container, false);

		return rootView;
	}
}
