/*
 * Keycloak event listener that keeps per-user login statistics as user attributes, each stored as
 * a one-element list of strings. onEvent drops events that lack a type or user id, or come from
 * the client "devices". It then looks the user up in the current realm and sends LOGIN_ERROR,
 * LOGIN and LOGOUT events to the three record methods. Those methods share state only through the
 * attributes: a login stores a timestamp that a logout later reads to compute the session length,
 * and failures build up a count that a logout clears. Admin events and close do nothing.
 */
package io.velmelia.login;

import java.time.Instant;
import java.util.Collections;
import java.util.List;

import org.jboss.logging.Logger;
import org.keycloak.events.Event;
import org.keycloak.events.EventListenerProvider;
import org.keycloak.events.EventType;
import org.keycloak.events.admin.AdminEvent;
import org.keycloak.models.KeycloakSession;
import org.keycloak.models.UserModel;

public class LoginEventListenerProvider implements EventListenerProvider {

  private static final Logger LOG = Logger.getLogger(LoginEventListenerProvider.class);

  /**
   * Internal ID
   */
  public static final String PROVIDER_ID = "LOGIN_EVENTS_LISTENER";

  private static final String LOGIN_ERROR_COUNT = "loginErrorsSinceLastLogout";
  private static final String RECENT_LOGIN_ERROR_DATE = "lastLoginError";
  private static final String RECENT_LOGIN_DATE = "lastLoginDate";
  private static final String RECENT_LOGOUT_DATE = "lastLoginDate";
  private static final String LAST_SESSION_DURATION = "lastSessionDuration";

  private final KeycloakSession session;

  LoginEventListenerProvider(KeycloakSession keycloakSession) {
    session = keycloakSession;
  }

  @Override
  public void onEvent(Event event) {
    // A null event still reaches the else branch, where string concatenation logs it as "null".
    if (event != null && event.getType() != null && event.getUserId() != null) {
      if (!isDeviceLogin(event)) {
        if (session != null) {
          if (session.getContext() != null) {
            if (session.getContext().getRealm() != null) {
              if (session.users() != null) {
                // The user is resolved in the realm of the current request context, so the same id
                // in another realm is not found.
                UserModel user = session.users().getUserById(event.getUserId(), session.getContext().getRealm());

                if (user != null) {
                  // Event types other than these three fall through with no attribute written and
                  // nothing logged.
                  if (event.getType().equals(EventType.LOGIN_ERROR)) {
                    recordRecentLoginFailure(user);
                  } else if (event.getType().equals(EventType.LOGIN)) {
                    recordRecentLogin(user);
                  } else if (event.getType().equals(EventType.LOGOUT)) {
                    recordRecentLogout(user);
                  }
                } else {
                  LOG.error("onEvent: User could not be found");
                }
              } else {
                LOG.error("onEvent: UserProvider is NULL");
              }
            } else {
              LOG.error("onEvent: Realm from Context is null");
            }
          } else {
            LOG.error("onEvent: Context from session is null");
          }
        } else {
          LOG.error("onEvent: Session is null");
        }
      } else {
        LOG.debug("onEvent: Login from device is not tracked.");
      }
    } else {
      LOG.error("onEvent: Event or EventType or UserId is NULL: " + event);
    }
  }

  @Override
  public void onEvent(AdminEvent event, boolean includeRepresentation) {
    // nothing todo
  }


  @Override
  public void close() {
    // nothing to do
  }

  private boolean isDeviceLogin(Event event) {
    if (event.getClientId() != null) {
      // The comparison ignores case, so "Devices" also matches; a null client id is treated as not
      // a device.
      return event.getClientId().equalsIgnoreCase("devices");
    } else {
      return false;
    }
  }

  /**
   * Increments the login error count and records the time of the latest error.
   * An unreadable count starts again at 1.
   */
  private void recordRecentLoginFailure(UserModel user) {
    List<String> loginErrorCount = user.getAttribute(LOGIN_ERROR_COUNT);

    // Only a single-valued attribute is incremented; a missing, empty or multi-valued one restarts
    // at 1. For example ["4"] becomes ["5"], while ["x"] is logged and becomes ["1"].
    if (loginErrorCount != null && loginErrorCount.size() == 1) {
      String currentCount = loginErrorCount.get(0);
      try {
        int currentCountInteger = Integer.parseInt(currentCount);
        // At Integer.MAX_VALUE the increment wraps to Integer.MIN_VALUE.
        currentCountInteger++;
        loginErrorCount = Collections.singletonList(String.valueOf(currentCountInteger));
      } catch (NumberFormatException ex) {
        LOG.error(ex.getMessage());
        loginErrorCount = Collections.singletonList(String.valueOf(1));
      }
    } else {
      loginErrorCount = Collections.singletonList(String.valueOf(1));
    }

    user.setAttribute(LOGIN_ERROR_COUNT, loginErrorCount);
    // Instant.toString gives ISO-8601 UTC text.
    user.setAttribute(RECENT_LOGIN_ERROR_DATE, Collections.singletonList(Instant.now().toString()));
  }

  /**
   * Records the login time.
   */
  private void recordRecentLogin(UserModel user) {
    // Written in the ISO-8601 form that Instant.parse reads back in recordRecentLogout.
    user.setAttribute(RECENT_LOGIN_DATE, Collections.singletonList(Instant.now().toString()));
  }

  /**
   * Records the session duration, clears the login error data and updates the last login date.
   */
  private void recordRecentLogout(UserModel user) {
    Instant now = Instant.now();

    List<String> recentLoginDate = user.getAttribute(RECENT_LOGIN_DATE);
    if (recentLoginDate != null && recentLoginDate.size() == 1) {
      Instant recentLogin = Instant.parse(recentLoginDate.get(0));

      // Whole seconds only, with fractions dropped: a login at epoch second 1000 and a logout at
      // 1450 store "450".
      long sessionDuration = now.getEpochSecond() - recentLogin.getEpochSecond();
      user.setAttribute(LAST_SESSION_DURATION, Collections.singletonList(Long.toString(sessionDuration)));
    } else {
      // Removing the attribute keeps a duration from an earlier session from standing in for this
      // one.
      user.removeAttribute(LAST_SESSION_DURATION);
    }

    user.removeAttribute(LOGIN_ERROR_COUNT);
    user.removeAttribute(RECENT_LOGIN_ERROR_DATE);
    // The logout time replaces the login time, so a second logout with no login in between
    // measures from the earlier logout.
    user.setAttribute(RECENT_LOGIN_DATE, Collections.singletonList(now.toString()));
  }

}
