/*
 * Before the engine configuration initializes, installs OrmSessionFactory as the identity provider
 * session factory, so the engine's identity lookups are served by the ORM-backed classes.
 */
package app.identity;

import org.camunda.bpm.engine.impl.cfg.AbstractProcessEnginePlugin;
import org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl;

public class OrmIdentityPlugin extends AbstractProcessEnginePlugin {

    /**
     * @see org.camunda.bpm.engine.impl.cfg.ProcessEnginePlugin#preInit(org.camunda.bpm.engine.impl.cfg.ProcessEngineConfigurationImpl)
     */
    @Override
    public void preInit(ProcessEngineConfigurationImpl processEngineConfiguration) {
        processEngineConfiguration.setIdentityProviderSessionFactory(new OrmSessionFactory());
    }

}
