/*
 * Groups items of type T into add, edit and delete lists; each edit is a Tuple of two T values.
 */
package kd.bos.service.ctbotp.track.bizentity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.Tuple;

public class CtAED<T> {
	
	private List<T> addList = new ArrayList<T>();
	
	private List<Tuple<T, T>> editList = new ArrayList<Tuple<T, T>>();
	
	private List<T> deleteList = new ArrayList<T>();

	/**
	 * Getters return the live lists, so callers fill them by adding to what is returned.
	 */
	public List<T> getAddList() {
		return addList;
	}


	public List<Tuple<T, T>> getEditList() {
		return editList;
	}


	public List<T> getDeleteList() {
		return deleteList;
	}
	
	
}
