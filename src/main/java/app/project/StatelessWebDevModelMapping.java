/*
 * Holds StatelessWebDevModel objects by key for WebDevModelRegistry, which keeps one instance per
 * thread. close discards the map, and a later put reopens it.
 */
package app.project;

import com.vp.vpserver.client.model.StatelessWebDevModel;

import java.util.HashMap;

class StatelessWebDevModelMapping {
	HashMap<Object, StatelessWebDevModel> models = new HashMap<Object, StatelessWebDevModel>();
	
	public StatelessWebDevModelMapping() {
	}
	
	/**
	 * Succeeds only when the map is null, which means after close. The field initializer makes a
	 * new instance start out already open.
	 */
	boolean open() {
		if (models != null) {
			System.err.println("Can't open stateless WebDevModelMapping session again");
			return false;
		}
		models = new HashMap<Object, StatelessWebDevModel>();
		return true;
	}

	public void put(Object key, StatelessWebDevModel obj) {
		if (models == null) {
			open();
		}
		models.put(key, obj);
	}
	
	public StatelessWebDevModel get(Object key) {
		// After close, get and contains report the key as absent instead of failing.
		return (models != null ? models.get(key) : null);
	}
	
	public boolean contains(Object key) {
		return (models != null ? models.containsKey(key) : false);
	}
	
	public void close() {
		models.clear();
		models = null;
	}
	
}
