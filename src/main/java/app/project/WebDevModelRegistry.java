/*
 * A singleton that gives each thread its own request, response and two model maps. Code running
 * deeper in a request can reach them without having them passed in. Maps are created on the first
 * put. get and has calls never create a map. Values stay with the thread until clearAll or
 * clearModels removes them. On a pooled thread, anything not removed carries over to the next task
 * that thread handles.
 */
package app.project;

import com.vp.vpserver.client.model.AbstractWebDevModel;
import com.vp.vpserver.client.model.StatelessWebDevModel;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WebDevModelRegistry {
	private static WebDevModelRegistry INSTANCE;

	private WebDevModelRegistry() {
		super();		
	}
	
	/**
	 * Synchronized so that concurrent first calls create exactly one instance.
	 */
	public static synchronized WebDevModelRegistry getInstance() {
		if (INSTANCE==null) {
			INSTANCE = new WebDevModelRegistry();
		}
		return INSTANCE;
	}

	/**
	 * These are instance fields, but only the single shared instance exists, so there is
	 * effectively one of each per thread.
	 */
	private final ThreadLocal<WebDevModelMapping> modelMappings = new ThreadLocal<WebDevModelMapping>();
	private final ThreadLocal<StatelessWebDevModelMapping> statelessModelMappings = new ThreadLocal<StatelessWebDevModelMapping>();
	private final ThreadLocal<HttpServletRequest> requestHolder = new ThreadLocal<HttpServletRequest>();
	private final ThreadLocal<HttpServletResponse> responseHolder = new ThreadLocal<HttpServletResponse>();

	WebDevModelMapping getModelMapping() {
		WebDevModelMapping map = modelMappings.get();
		if (map == null) {
			map = new WebDevModelMapping();
			modelMappings.set(map);
		}
		return map;
	}

	StatelessWebDevModelMapping getStatelessModelMapping() {
		StatelessWebDevModelMapping map = statelessModelMappings.get();
		if (map == null) {
			map = new StatelessWebDevModelMapping();
			statelessModelMappings.set(map);
		}
		return map;
	}
	
	public HttpServletRequest getRequest() {
		return requestHolder.get();
	}
	
	public void setRequest(HttpServletRequest request) {
		requestHolder.set(request);
	}
	
	public HttpServletResponse getResponse() {
		return responseHolder.get();
	}
	
	public void setResponse(HttpServletResponse response) {
		responseHolder.set(response);
	}

	public void putModel(Object key, AbstractWebDevModel obj) {
		getModelMapping().put(key, obj);
	}
	
	public AbstractWebDevModel getModel(Object key) {
		// Reads without creating a map, so on a thread that never called putModel the result is
		// null.
		return (modelMappings.get()!=null ? modelMappings.get().get(key) : null);
	}
	
	public boolean hasModel(Object key) {
		return (modelMappings.get()!=null ? modelMappings.get().contains(key) : false);
	}
	
	public void putStatelessModel(Object key, StatelessWebDevModel obj) {
		getStatelessModelMapping().put(key, obj);
	}
	
	public StatelessWebDevModel getStatelessModel(Object key) {
		return (statelessModelMappings.get()!=null ? statelessModelMappings.get().get(key) : null);
	}
	
	public boolean hasStatelessModel(Object key) {
		return (statelessModelMappings.get()!=null ? statelessModelMappings.get().contains(key) : false);
	}
	
	public void clearAll() {
		clearModels();
		// Removes the entry only if this thread has set one.
		if (requestHolder.get()!=null) {
			requestHolder.remove();
		}
		if (responseHolder.get()!=null) {
			responseHolder.remove();
		}
	}
	
	/**
	 * Each map is emptied by close and then unbound from the thread. A later put builds a fresh
	 * mapping.
	 */
	public void clearModels() {
		if (modelMappings.get() !=null) {
			modelMappings.get().close();
			modelMappings.remove();
		}
		if (statelessModelMappings.get() !=null) {
			statelessModelMappings.get().close();
			statelessModelMappings.remove();
		}
	}

}
