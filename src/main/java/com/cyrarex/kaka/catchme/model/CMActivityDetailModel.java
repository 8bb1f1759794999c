/*
 * Activity with its icon, a location-constraint flag, and attached points of interest and images.
 */
package com.cyrarex.kaka.catchme.model;

import java.util.List;

public final class CMActivityDetailModel extends CMActivityModel {
	
	public String iconUri;
	
	public boolean isLocationConstraint;
	
	public List<CMPOIModel> poiList;
	public List<CMGLModel> glModelList;
	
}
