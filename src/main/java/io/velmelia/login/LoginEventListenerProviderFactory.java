package io.velmelia.login;

import org.keycloak.Config;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.KeycloakSessionFactory;

/**
 * Lets Keycloak create the {@link LoginEventListenerProvider} under its {@link LoginEventListenerProvider#PROVIDER_ID}.
 */
public class LoginEventListenerProviderFactory implements EventListenerProviderFactory {

  /**
   * Keycloak calls this once per session, so each listener is tied to the session it gets here.
   */
  @Override
  public EventListenerProvider create(KeycloakSession session) {
    return new LoginEventListenerProvider(session);
  }

  @Override
  public void init(Config.Scope config) {
    // nothing to do
  }

  @Override
  public void postInit(KeycloakSessionFactory factory) {
    // nothing to do
  }

  @Override
  public void close() {
    // nothing to do
  }

  @Override
  public String getId() {
    // Realms enable the listener by this id; the test pins it to LOGIN_EVENTS_LISTENER.
    return LoginEventListenerProvider.PROVIDER_ID;
  }

}
