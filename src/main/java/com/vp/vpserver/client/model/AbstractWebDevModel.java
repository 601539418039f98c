package com.vp.vpserver.client.model;

import java.io.Serializable;

/**
 * Base of the change-tracking models that the web clients and the server exchange. A model knows
 * its UI data state, which says what the server has to do with it:
 * <ul>
 * <li>1 new: made by the client and not saved yet (the state of a model just constructed),</li>
 * <li>2 loading: the server is filling it from the database,</li>
 * <li>3 saving: the server is writing it to the database,</li>
 * <li>4 loaded: as in the database,</li>
 * <li>5 modified: changed after it was loaded,</li>
 * <li>6 deleted: to be deleted.</li>
 * </ul>
 * Setters of subclasses call {@link #modified()} on a real change; while loading or saving that
 * does not count as a change.
 */
public abstract class AbstractWebDevModel implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final int NEW = 1;
	private static final int LOADING = 2;
	private static final int SAVING = 3;
	private static final int LOADED = 4;
	private static final int MODIFIED = 5;

	private int uiDataState = NEW;

	public int getUIDataState() {
		return uiDataState;
	}

	/** Starts filling the model from the database; changes made now do not mark it modified. */
	public void loading() {
		uiDataState = LOADING;
	}

	/** Starts writing the model to the database. */
	public void saving() {
		uiDataState = SAVING;
	}

	/** The model now matches the database, after loading or saving. */
	public void loaded() {
		uiDataState = LOADED;
	}

	/**
	 * Marks a loaded model modified. A new or deleted model keeps its state, and so does one being
	 * loaded or saved.
	 */
	protected void modified() {
		if (uiDataState == LOADED) {
			uiDataState = MODIFIED;
		}
	}

	/** Null-safe equality of two values, so that setters can skip values that do not change. */
	protected static boolean isEqual(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
