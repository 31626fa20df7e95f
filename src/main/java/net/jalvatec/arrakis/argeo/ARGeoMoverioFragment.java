/*
 * Variant of ARGeoFragment with the camera turned off and a narrow field of view. The camera flag
 * is set before the parent builds its view, and the 12.0 field of view is applied to the
 * renderer's current camera after that view is built.
 */
package net.jalvatec.arrakis.argeo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.jalvatec.argeo.ARGeoFragment;

public class ARGeoMoverioFragment extends ARGeoFragment {
	private String TAG = "ARGeoMoverioFragment";
	
	@Override
	public View onCreateView(LayoutInflater inflater,  ViewGroup container,  Bundle savedInstanceState) {

		super.setCameraEnable(false);
		View rootView = super.onCreateView(inflater, container, savedInstanceState);

		getARGeoRenderer().getCurrentCamera().setFieldOfView(12.0);
		
		return rootView;
	   
	} 
}
