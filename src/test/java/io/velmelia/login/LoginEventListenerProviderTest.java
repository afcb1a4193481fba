/*
 * Tests the login event listener as Keycloak would load it: each test builds a mocked session
 * whose realm resolves only "user-1" to a mocked user, sends events through the listener, and
 * checks with Mockito which attributes of that user were set or removed. Expectations cover login
 * error counting, login and logout bookkeeping, and the events that must leave the user untouched.
 */
package io.velmelia.login;

import static org.junit.Assert.assertEquals;
import static org.mockito.ArgumentMatchers.anyList;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import java.time.Instant;
import java.util.List;
import java.util.ServiceLoader;

import org.junit.Before;
import org.junit.Test;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventListenerProviderFactory;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.models.KeycloakContext;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.RealmModel;
import org.keycloak.models.UserModel;
import org.keycloak.models.UserProvider;

public class LoginEventListenerProviderTest {

  private final UserModel user = mock(UserModel.class);
  private EventListenerProviderFactory factory;
  private EventListenerProvider listener;

  @Before
  public void setUp() {
    KeycloakSession session = mock(KeycloakSession.class);
    KeycloakContext context = mock(KeycloakContext.class);
    RealmModel realm = mock(RealmModel.class);
    UserProvider users = mock(UserProvider.class);
    when(session.getContext()).thenReturn(context);
    when(context.getRealm()).thenReturn(realm);
    when(session.users()).thenReturn(users);
    // Only "user-1" resolves to the mocked user; any other id gets Mockito's default null, which
    // the unknown-user test depends on.
    when(users.getUserById("user-1", realm)).thenReturn(user);
    // Takes the first factory the ServiceLoader finds, so this relies on the login listener's
    // factory being the first one registered.
    factory = ServiceLoader.load(EventListenerProviderFactory.class).iterator().next();
    listener = factory.create(session);
  }

  /**
   * Sends an event of the given type, user id and client id to the listener.
   */
  private void send(EventType type, String userId, String clientId) {
    Event event = new Event();
    event.setType(type);
    event.setUserId(userId);
    event.setClientId(clientId);
    listener.onEvent(event);
  }

  @Test
  public void keycloakFindsTheListenerUnderItsId() {
    assertEquals("LOGIN_EVENTS_LISTENER", factory.getId());
  }

  @Test
  public void loginErrorCountsUpAndSetsItsDate() {
    // A stored count of "2" must be written back as "3".
    when(user.getAttribute("loginErrorsSinceLastLogout")).thenReturn(List.of("2"));
    send(EventType.LOGIN_ERROR, "user-1", "account");
    verify(user).setAttribute("loginErrorsSinceLastLogout", List.of("3"));
    verify(user).setAttribute(eq("lastLoginError"), anyList());
  }

  @Test
  public void loginErrorWithMissingOrUnreadableCountStartsAtOne() {
    // With nothing stubbed, Mockito returns an empty list for the attribute, and the unparseable
    // "many" that follows must likewise restart the count at "1", hence two identical writes.
    send(EventType.LOGIN_ERROR, "user-1", null);
    when(user.getAttribute("loginErrorsSinceLastLogout")).thenReturn(List.of("many"));
    send(EventType.LOGIN_ERROR, "user-1", null);
    verify(user, times(2)).setAttribute("loginErrorsSinceLastLogout", List.of("1"));
  }

  @Test
  public void loginSetsLastLoginDate() {
    send(EventType.LOGIN, "user-1", "account");
    verify(user).setAttribute(eq("lastLoginDate"), anyList());
  }

  @Test
  public void logoutRecordsSessionDurationAndClearsErrors() {
    // A login stamped 30 seconds ago should yield a duration of about 30 seconds; the one-second
    // tolerance absorbs clock movement during the test.
    when(user.getAttribute("lastLoginDate")).thenReturn(List.of(Instant.now().minusSeconds(30).toString()));
    send(EventType.LOGOUT, "user-1", "account");
    verify(user).setAttribute(eq("lastSessionDuration"), argThat(d -> Math.abs(Long.parseLong(d.get(0)) - 30) <= 1));
    verify(user).removeAttribute("loginErrorsSinceLastLogout");
    verify(user).removeAttribute("lastLoginError");
    verify(user).setAttribute(eq("lastLoginDate"), anyList());

    // Without a stored login date no duration can be computed, so the old one is expected to be
    // removed instead.
    when(user.getAttribute("lastLoginDate")).thenReturn(List.of());
    send(EventType.LOGOUT, "user-1", "account");
    verify(user).removeAttribute("lastSessionDuration");
  }

  @Test
  public void deviceEventsChangeNothing() {
    // Both spellings must be ignored, so the client id check is expected to ignore case.
    send(EventType.LOGIN_ERROR, "user-1", "DEVICES");
    send(EventType.LOGIN, "user-1", "devices");
    verifyNoInteractions(user);
  }

  @Test
  public void incompleteEventsUnknownUsersAndAdminEventsChangeNothing() {
    // Covers a missing type, a missing user id, an unresolvable user and an admin event.
    send(null, "user-1", "account");
    send(EventType.LOGIN_ERROR, null, "account");
    send(EventType.LOGIN_ERROR, "unknown", "account");
    listener.onEvent(new AdminEvent(), true);
    verifyNoInteractions(user);
  }

}
