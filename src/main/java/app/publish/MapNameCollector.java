/*
 * Loads the map with the given id whose status is not 2. It collects the names and descriptions of
 * its columns, the names of its rows, and the names of its cells together with each cell item's
 * title and description, in that order. Empty and repeated strings are dropped. If no map matches,
 * the result is an empty array; on a persistence error, the names gathered so far are returned.
 */
package app.publish;

import com.vp.vpserver.server.model.PmCell;
import com.vp.vpserver.server.model.PmCellItem;
import com.vp.vpserver.server.model.PmColumn;
import com.vp.vpserver.server.model.PmMap;
import com.vp.vpserver.server.model.PmMapCriteria;
import com.vp.vpserver.server.model.PmRow;

import java.util.LinkedHashSet;
import java.util.Set;

import org.orm.PersistentException;

import core.log.Log2;

public class MapNameCollector implements NameSource {
	
	private int mapId;
	
	/**
	 * Null and empty strings are ignored; duplicates are absorbed by the LinkedHashSet.
	 */
	public void addIfPresent(Set<String> names, String name) {
		if (name != null && name.length() > 0) names.add(name);
	}
	
	public MapNameCollector(int mapId) {
		this.mapId = mapId;
	}
	
	@Override
	public String[] collectNames() {
    Set<String> names = new LinkedHashSet<String>();
    
    try {

      PmMapCriteria crit = new PmMapCriteria();
      // Maps whose status equals 2 are left out of the lookup.
      crit.status.ne((short) 2);
      crit.mapId.eq(mapId);
      PmMap map = crit.uniquePmMap();
      if(map != null) {
        // Null entries in each collection are skipped rather than failing the whole collection.
        for(PmColumn column : map.columns.toArray()) {
          if(column != null) {
            addIfPresent(names, column.getName());
            addIfPresent(names, column.getDescription());
          }
        }
        
        for(PmRow row : map.rows.toArray()) {
          if(row != null) {
            addIfPresent(names, row.getName());
          }
        }
        
        for(PmCell cell : map.cells.toArray()) {
          if(cell != null) {
            addIfPresent(names, cell.getName());
            for(PmCellItem item : cell.items.toArray()) {
              if(item != null) {
                addIfPresent(names, item.getTitle());
                addIfPresent(names, item.getDescription());
              }
            }
          }
        }

      }

    } catch (PersistentException ex) {
      // The exception is logged rather than rethrown, so callers always receive an array, possibly
      // partial.
      Log2.logException(ex);
    }
    
    return names.toArray(new String[names.size()]);
	}

}
