package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.social.util.IRalnevanHttpResponseHandler;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewActivity;
import com.ralnevan.global.android.ui.webview.RalnevanWebViewConfig;
import com.ralnevan.us.android.data.MBUUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class USUserProfileTest {

	@Test
	public void profileShowsTheCurrentUserAndSettingsChangesReachTheServer() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(game, "editor", SignIn.PASSWORD);
		MBUUser me = (MBUUser) RalnevanImpl.__private.getSession().getUser();

		USUserProfileTabActivity.showWebView(game, me, true, null, new IRalnevanHttpResponseHandler.OnOpenUserProfileResponseHandler() {
			@Override
			public void onDismiss() {
			}

			@Override
			public void onError(Error reason) {
			}
		});
		Intent web = shadowOf(game).getNextStartedActivity();
		assertEquals(RalnevanWebViewActivity.class.getName(), web.getComponent().getClassName());
		RalnevanWebViewConfig config = web.getParcelableExtra(RalnevanWebViewActivity.EXTRA_WEBVIEW_CONFIG);
		assertEquals("CurrentUserProfile", config.startExperienceName());
		assertEquals(me.getId(), config.experienceOptions().getString("userId"));

		final Object[] settings = new Object[2];
		USUserSettings.saveAccountSettings("editor.new@example.com", null, true, false, (Error error, User user) -> {
			settings[1] = error;
			settings[0] = user;
		});
		SignIn.waitFor(() -> settings[0] != null || settings[1] != null);
		assertNull(settings[1]);
		assertEquals("editor.new@example.com", ((MBUUser) settings[0]).getEmail());

		final Object[] profile = new Object[2];
		USUserSettings.saveAccountProfile("Ed", "Itor", "Edits things", (Error error, User user) -> {
			profile[1] = error;
			profile[0] = user;
		});
		SignIn.waitFor(() -> profile[0] != null || profile[1] != null);
		assertNull(profile[1]);
		assertEquals("Ed", ((MBUUser) profile[0]).getFirstName());

		// The server keeps both: the next login's profile carries them.
		SignIn.logIn("editor");
		MBUUser again = (MBUUser) RalnevanImpl.__private.getSession().getUser();
		assertEquals("editor.new@example.com", again.getEmail());
		assertEquals("Itor", again.getLastName());
		assertEquals("Edits things", again.getAboutMe());
	}

	@Test
	public void settingsSavedWithoutAnEmailKeepTheUsersEmail() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(game, "subscriber", SignIn.PASSWORD);

		final Object[] settings = new Object[2];
		USUserSettings.saveAccountSettings(null, null, false, false, (Error error, User user) -> {
			settings[1] = error;
			settings[0] = user;
		});
		SignIn.waitFor(() -> settings[0] != null || settings[1] != null);
		assertNull(settings[1]);
		assertEquals("subscriber@example.com", ((MBUUser) settings[0]).getEmail());
	}
}
