/*
 * A plain mapped bean for one cell item. setCell is what PmCell.items calls, passing the cell on
 * add and null on remove, so an item added that way points back to its owner.
 */
package com.vp.vpserver.server.model;

/**
 * An item of a process map cell.
 */
public class PmCellItem {

	private int Id;
	private String title;
	private String description;
	private int orgId;
	private PmCell cell;

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		this.title = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	public PmCell getCell() {
		return cell;
	}

	public void setCell(PmCell value) {
		this.cell = value;
	}
}
