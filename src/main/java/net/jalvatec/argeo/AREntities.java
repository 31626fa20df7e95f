/*
 * Keeps the scene's entities in a list and adds lookups that find the first entity whose absolute
 * location, relative location, 3D object or widget matches a given value. A non-null argument is
 * matched with equals, and a null argument matches the first entity whose field is null. A
 * separate removal list sits beside the elements, and the lookups never search it.
 */
package net.jalvatec.argeo;

import java.util.ArrayList;
import java.util.List;

import rajawali.Object3D;

public class AREntities extends ArrayList<AREntity> {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * This list is not one of the elements, and getRemovingQueue hands out this same instance, so
	 * callers add to it and empty it directly.
	 */
	private List<AREntity> mRemovingQueue = new ArrayList<AREntity>();
	
	/**
	 * Returns the index of the first match or -1. The scan runs from index 0, so duplicates report
	 * only their first position. The three overloads below follow the same pattern.
	 */
	public int indexOf(LocationAbsolute location) {
		if (location != null) {
			for (int i = 0; i < super.size(); i++) {
				if (location.equals(super.get(i).getLocationAbsolute())) {
					return i;
				} 
			}
		} else {
			for (int i = 0; i < super.size(); i++) {
				if (super.get(i).getLocationAbsolute() == null) {
					return i;
				} 
			}
		}
		return -1;
	}
	
	public int indexOf(LocationRelative location) {
		if (location != null) {
			for (int i = 0; i < super.size(); i++) {
				if (location.equals(super.get(i).getLocationRelative())) {
					return i;
				} 
			}
		} else {
			for (int i = 0; i < super.size(); i++) {
				if (super.get(i).getLocationRelative() == null) {
					return i;
				} 
			}
		}
		return -1;
	}
	
	public int indexOf(Object3D object3D) {
		if (object3D != null) {
			for (int i = 0; i < super.size(); i++) {
				if (object3D.equals(super.get(i).getObject3D())) {
					return i;
				} 
			}
		} else {
			for (int i = 0; i < super.size(); i++) {
				if (super.get(i).getObject3D() == null) {
					return i;
				} 
			}
		}
		return -1;
	}
	
	public int indexOf(ARWidget widget) {
		if (widget != null) {
			for (int i = 0; i < super.size(); i++) {
				if (widget.equals(super.get(i).getARWidget())) {
					return i;
				} 
			}
		} else {
			for (int i = 0; i < super.size(); i++) {
				if (super.get(i).getARWidget() == null) {
					return i;
				} 
			}
		}
		return -1;
	}

	public List<AREntity> getRemovingQueue() {
		return mRemovingQueue;
	}
	
}
