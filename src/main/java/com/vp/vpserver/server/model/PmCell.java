/*
 * The raw set ORM_items is what the persistence layer reads and replaces through its private
 * accessors. Other code goes through items, whose link and unlink callbacks set or clear each
 * item's cell so both sides of the relation agree.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A cell of a process map, its items and the work item (activity) assigned to it, if any.
 */
public class PmCell {

	private int Id;
	private String name;
	private int orgId;
	private PmMap map;
	private PmActivity activity;
	private Set<PmCellItem> ORM_items = new HashSet<PmCellItem>();

	/**
	 * Takes the set through a supplier rather than holding it, so it still reaches the current set
	 * after setORM_items replaces it.
	 */
	public final PmCellItemSetCollection items = new PmCellItemSetCollection(
			this::getORM_items, item -> item.setCell(this), item -> item.setCell(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public PmMap getMap() {
		return map;
	}

	public void setMap(PmMap value) {
		this.map = value;
	}

	public PmActivity getActivity() {
		return activity;
	}

	public void setActivity(PmActivity value) {
		this.activity = value;
	}

	private Set<PmCellItem> getORM_items() {
		return ORM_items;
	}

	private void setORM_items(Set<PmCellItem> value) {
		this.ORM_items = value;
	}
}
