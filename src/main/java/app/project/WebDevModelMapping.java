/*
 * Holds AbstractWebDevModel objects by key for WebDevModelRegistry, one instance per thread. close
 * discards the map, and a later put reopens it.
 */
package app.project;

import com.vp.vpserver.client.model.AbstractWebDevModel;

import java.util.HashMap;

class WebDevModelMapping {
	HashMap<Object, AbstractWebDevModel> models = new HashMap<Object, AbstractWebDevModel>();
	
	public WebDevModelMapping() {
	}
	
	/**
	 * Succeeds only after close has nulled the map. A new instance is already open.
	 */
	boolean open() {
		if (models != null) {
			System.err.println("Can't open WebDevModelMapping session again");
			return false;
		}
		models = new HashMap<Object, AbstractWebDevModel>();
		return true;
	}

	public void put(Object key, AbstractWebDevModel obj) {
		if (models == null) {
			open();
		}
		models.put(key, obj);
	}
	
	public AbstractWebDevModel get(Object key) {
		// After close, lookups report the key as absent instead of failing.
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
