package net.jalvatec.argeo;

import java.util.ArrayList;
import java.util.List;

/**
 * A helper class holding the entity filtering settings.
 * 
 * */
public class ARGeoFilters {
	
	/** Distance filtering turned on */
	protected boolean distanceFilterEnable;
	/** Distance filtering value */
	protected int distanceFilter = -1;
	/** Category filtering turned on */
	protected boolean categoryFilterEnable;
	/** Category filtering list which entities must intersect with */
	protected List<Long> categoryFilter = new ArrayList<Long>(); 
	
}
