/*
 * Registers under the ReadOnlyIdentityProvider session type. Each time the engine opens that
 * session, it gets a new OrmIdentityProvider that shares no state.
 */
package app.identity;

import org.camunda.bpm.engine.impl.identity.ReadOnlyIdentityProvider;
import org.camunda.bpm.engine.impl.interceptor.Session;
import org.camunda.bpm.engine.impl.interceptor.SessionFactory;

public class OrmSessionFactory implements SessionFactory {

    /**
     * @see org.camunda.bpm.engine.impl.interceptor.SessionFactory#getSessionType()
     */
    @Override
    public Class<?> getSessionType() {
        return ReadOnlyIdentityProvider.class;
    }

    /**
     * @see org.camunda.bpm.engine.impl.interceptor.SessionFactory#openSession()
     */
    @Override
    public Session openSession() {
        return new OrmIdentityProvider();
    }

}
