package com.vp.vpserver.server.model;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Properties;

import org.hibernate.cfg.Configuration;
import org.orm.PersistentException;
import org.orm.PersistentManager;

/**
 * The server's persistent manager: the mappings under /ormmapping over the database that
 * app.project.DatabaseSetup configured. Tables are created or updated from the mappings when
 * the manager starts.
 */
public class VPServerDesignPersistentManager extends PersistentManager {

	private static Properties connectionProperties;
	private static VPServerDesignPersistentManager instance;

	private VPServerDesignPersistentManager(Properties properties) throws PersistentException {
		super(mappings(), properties);
	}

	/**
	 * Sets Hibernate's connection properties (driver, URL, user, password, dialect); a manager
	 * already started is closed, and the next instance() starts one on these.
	 */
	public static synchronized void setConnectionProperties(Properties properties) {
		connectionProperties = properties;
		if (instance != null) {
			instance.disposePersistentManager();
			instance = null;
		}
	}

	public static synchronized VPServerDesignPersistentManager instance() throws PersistentException {
		if (instance == null) {
			if (connectionProperties == null) {
				throw new PersistentException("The database is not configured");
			}
			Properties properties = new Properties();
			properties.putAll(connectionProperties);
			properties.setProperty("hibernate.hbm2ddl.auto", "update");
			instance = new VPServerDesignPersistentManager(properties);
		}
		return instance;
	}

	private static Configuration mappings() throws PersistentException {
		URL folder = VPServerDesignPersistentManager.class.getResource("/ormmapping");
		try {
			return new Configuration().addDirectory(new File(folder.toURI()));
		} catch (URISyntaxException | RuntimeException e) {
			throw new PersistentException(e);
		}
	}
}
