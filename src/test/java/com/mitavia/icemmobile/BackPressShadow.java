package com.mitavia.icemmobile;

import android.app.Activity;
import android.app.FragmentManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

/**
 * The host's back key as Android handles it: Robolectric's own Activity.onBackPressed only
 * finishes the activity, where Android first pops the fragment back stack. Registered for every
 * run in robolectric.properties.
 */
@Implements(Activity.class)
public class BackPressShadow extends ShadowActivity {
	@RealObject
	private Activity mActivity;

	@Implementation
	@Override
	protected void onBackPressed() {
		FragmentManager fragments = mActivity.getFragmentManager();
		if (!fragments.isStateSaved() && fragments.popBackStackImmediate()) {
			return;
		}
		mActivity.finish();
	}
}
