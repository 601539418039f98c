/*
 * Session listener that passes each created or destroyed event to its registered listeners in the
 * order they were added. The constructor stores the new object as the static instance. getInstance
 * therefore returns the most recently constructed dispatcher, or null before any exists.
 */
package app.project;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

public class SessionEventDispatcher implements HttpSessionListener {
	private static SessionEventDispatcher _instance;
	
	private List<HttpSessionListener> _listeners;
	
	protected SessionEventDispatcher() {
		_instance = this;
		_listeners = new ArrayList<HttpSessionListener>();
	}

	public static SessionEventDispatcher getInstance() {
		return _instance;
	}

	@Override
	public void sessionCreated(HttpSessionEvent se) {
		for (HttpSessionListener listener : _listeners) {
			listener.sessionCreated(se);
		}
	}

	@Override
	public void sessionDestroyed(HttpSessionEvent se) {
		for (HttpSessionListener listener : _listeners) {
			listener.sessionDestroyed(se);
		}
	}

	public void addListener(final HttpSessionListener listener) {
		_listeners.add(listener);
	}
	
	public void removeListener(final HttpSessionListener listener) {
		_listeners.remove(listener);
	}
}
