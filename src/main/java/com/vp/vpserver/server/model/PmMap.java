/*
 * Persistent process map holding three backing sets, of columns, rows and cells, each wrapped in a
 * typed ORMSet collection. Each collection reads its backing set through a private getter. Its
 * callbacks set the member's map to this one or to null, which keeps the back reference in
 * PmColumn, PmRow and PmCell.
 */
package com.vp.vpserver.server.model;

import java.util.HashSet;
import java.util.Set;

/**
 * A process map (customer journey map) of a project: its columns, rows and cells. mapId is its id
 * within the organization, modifiedAt a time in milliseconds; a map with status 2 is left alone.
 */
public class PmMap {

	private int Id;
	private int mapId;
	private short status;
	private long modifiedAt;
	private int orgId;
	/**
	 * The backing sets start empty, so a new map never hands its collections a null set unless a
	 * private setter installs one.
	 */
	private Set<PmColumn> ORM_columns = new HashSet<PmColumn>();
	private Set<PmRow> ORM_rows = new HashSet<PmRow>();
	private Set<PmCell> ORM_cells = new HashSet<PmCell>();

	/**
	 * The method reference reads ORM_columns on each call, so the collection sees a set installed
	 * later by setORM_columns, not the one present at construction.
	 */
	public final PmColumnSetCollection columns = new PmColumnSetCollection(
			this::getORM_columns, column -> column.setMap(this), column -> column.setMap(null));
	public final PmRowSetCollection rows = new PmRowSetCollection(
			this::getORM_rows, row -> row.setMap(this), row -> row.setMap(null));
	public final PmCellSetCollection cells = new PmCellSetCollection(
			this::getORM_cells, cell -> cell.setMap(this), cell -> cell.setMap(null));

	public int getId() {
		return Id;
	}

	public void setId(int value) {
		this.Id = value;
	}

	public int getMapId() {
		return mapId;
	}

	public void setMapId(int value) {
		this.mapId = value;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short value) {
		this.status = value;
	}

	public long getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(long value) {
		this.modifiedAt = value;
	}

	public int getOrgId() {
		return orgId;
	}

	public void setOrgId(int value) {
		this.orgId = value;
	}

	private Set<PmColumn> getORM_columns() {
		return ORM_columns;
	}

	private void setORM_columns(Set<PmColumn> value) {
		this.ORM_columns = value;
	}

	private Set<PmRow> getORM_rows() {
		return ORM_rows;
	}

	private void setORM_rows(Set<PmRow> value) {
		this.ORM_rows = value;
	}

	private Set<PmCell> getORM_cells() {
		return ORM_cells;
	}

	private void setORM_cells(Set<PmCell> value) {
		this.ORM_cells = value;
	}
}
