/*
 * Runs the Facebook integration against the real SDK with no network, reading its answers as
 * gambit_game log lines through Native.await. A logged-in state is made by saving a token to the
 * SDK's shared-preferences cache and calling facebookCheckSession. This lets each test compare
 * behaviour with and without a session.
 */
package gambit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessTokenSource;
import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.facebook.TokenCachingStrategy;
import com.facebook.widget.WebDialog;
import com.jallefen.wos.GameActivity;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Facebook session, friends, invite and story jobs through the real SDK, offline.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private GameActivity activity;

    @Before
    public void launch() {
        // A new process starts with no session and no context kept from an earlier application.
        Session.setActiveSession(null);
        // The SDK keeps its context in a static field, so it is cleared by reflection to stop an
        // earlier test's activity carrying over.
        org.robolectric.util.ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    }

    /** Opens a session from a token cached by an earlier login, as facebookCheckSession does. */
    private String openCachedSession() throws Exception {
        Bundle token = new Bundle();
        TokenCachingStrategy.putToken(token, "cached-token");
        // An expiry far in the future keeps the token valid for the whole test.
        TokenCachingStrategy.putExpirationDate(token, new Date(Long.MAX_VALUE / 2));
        TokenCachingStrategy.putLastRefreshDate(token, new Date(0));
        TokenCachingStrategy.putSource(token, AccessTokenSource.WEB_VIEW);
        TokenCachingStrategy.putPermissions(token, Arrays.asList("user_friends"));
        // Saved through the SDK's shared-preferences cache, from which facebookCheckSession then
        // reopens the session.
        new SharedPreferencesTokenCachingStrategy(activity).save(token);
        FacebookIntegration.facebookCheckSession();
        return Native.await("gambit_game", "facebookDidLogin(");
    }

    @Test
    public void cachedTokenReopensSilentlyUntilLogout() throws Exception {
        // Offline the me request finds no user: the login is reported with error 2.
        assertEquals("facebookDidLogin(cached-token, 2, , )", openCachedSession());
        assertTrue(FacebookIntegration.facebookIsSessionValid());
        // No activity was started: reopening from the cache needs no login screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a session already open, login reports code 0 instead of starting the SDK's login
        // activity.
        FacebookIntegration.facebookLogin();
        assertTrue(Native.logs("gambit_game").contains("facebookDidLogin(cached-token, 0, , )"));

        FacebookIntegration.facebookLogout();
        assertFalse(FacebookIntegration.facebookIsSessionValid());
        // Logout also clears the cached token, so a later check would not reopen the session.
        assertNull(new SharedPreferencesTokenCachingStrategy(activity).load()
                .getString(TokenCachingStrategy.TOKEN_KEY));
    }

    @Test
    public void loginStartsLoginActivityAndItsResultReachesTheSession() throws Exception {
        FacebookIntegration.facebookLogin();
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        // The result goes through GameActivity.onActivityResult to the SDK session; a cancel
        // closes it and reports code 1.
        shadowOf(activity).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(Session.getActiveSession().isClosed());
        assertTrue(Native.await("gambit_game", "facebookDidLogin(").endsWith(", 1, , )"));
    }

    @Test
    public void friendsRequestReportsItsFailure() throws Exception {
        // Without a session this call logs nothing, which is why only one facebookRequest line is
        // counted below.
        FacebookIntegration.facebookRequestLoggedInUserFriends();
        openCachedSession();
        FacebookIntegration.facebookRequestLoggedInUserFriends();
        // Offline, the friends request fails with code 3 and an empty list.
        assertEquals("facebookRequestLoggedInUserFriendsResponse(3, )",
                Native.await("gambit_game", "facebookRequestLoggedInUserFriendsResponse("));
        assertEquals(1, Native.logs("gambit_game").stream().filter(l -> l.startsWith("facebookRequest")).count());
    }

    /** Cancels the WebDialog that opens, as the user would. */
    private static void cancelDialog() throws Exception {
        // The dialog does not show at once, so Native.until runs the looper and GL queue until it
        // does.
        Native.until(() -> ShadowDialog.getLatestDialog() instanceof WebDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.cancel();
    }

    @Test
    public void inviteAndStoryDialogsReportCancelAndMissingSession() throws Exception {
        // With no session, invite and post both report code 3.
        FacebookIntegration.facebookInviteFriends("1,2", "Join me");
        FacebookIntegration.facebookPublishStoryOnWall("n", "c", "d", "http://example.com", "http://example.com/p.png");
        assertEquals("facebookDidInvite(3)", Native.await("gambit_game", "facebookDidInvite("));
        assertEquals("facebookDidPost(3)", Native.await("gambit_game", "facebookDidPost("));

        openCachedSession();
        FacebookIntegration.facebookInviteFriends("1,2", "Join me");
        cancelDialog();
        // Once a session is open, a cancelled dialog reports code 2 for invite and post alike.
        Native.await("gambit_game", "facebookDidInvite(2)");
        FacebookIntegration.facebookPublishStoryOnWall("n", "c", "d", "http://example.com", "http://example.com/p.png");
        cancelDialog();
        Native.await("gambit_game", "facebookDidPost(2)");
    }
}
