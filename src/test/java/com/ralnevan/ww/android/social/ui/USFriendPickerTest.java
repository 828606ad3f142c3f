package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.global.android.data.User;
import com.ralnevan.global.android.lang.CancelableAPIStatus;
import com.ralnevan.global.android.lang.DismissableAPIStatus;
import com.ralnevan.global.android.lang.Error;
import com.ralnevan.global.android.lang.ErrorMap;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowViewGroup;

import platformserver.PlatformServer;
import platformserver.Social;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
@Config(shadows = { USFriendPickerTest.RealTabHost.class, USFriendPickerTest.RealTabSpec.class, USFriendPickerTest.RealTabActivity.class, USFriendPickerTest.TabActivities.class })
public class USFriendPickerTest {

	// Robolectric's own TabHost and TabActivity keep tabs in a list and start no tab activity; these
	// shadows let the platform's TabHost, TabSpec and ActivityGroup run as they are.
	@Implements(android.widget.TabHost.class)
	public static class RealTabHost extends ShadowViewGroup {
	}

	@Implements(className = "android.widget.TabHost$TabSpec")
	public static class RealTabSpec {
	}

	@Implements(android.app.TabActivity.class)
	public static class RealTabActivity extends ShadowActivity {
	}

	/** Starts a tab's activity through Robolectric, as a child of the tab host's activity. */
	@Implements(android.app.LocalActivityManager.class)
	public static class TabActivities {
		@RealObject
		android.app.LocalActivityManager real;
		Activity current;

		@Implementation
		protected android.view.Window startActivity(String id, Intent intent) throws Exception {
			java.lang.reflect.Field parent = android.app.LocalActivityManager.class.getDeclaredField("mParent");
			parent.setAccessible(true);
			@SuppressWarnings("unchecked")
			org.robolectric.android.controller.ActivityController<? extends Activity> child = Robolectric.buildActivity(
					(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
			shadowOf(child.get()).setParent((Activity) parent.get(real));
			current = child.setup().get();
			return current.getWindow();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current;
		}
	}

	static class Result implements com.ralnevan.global.android.social.common.Service.IOpenFriendPickerCallback {
		DismissableAPIStatus status;
		Error error;
		List<String> selected = new ArrayList<String>();
		List<String> invited = new ArrayList<String>();

		@Override
		public void onComplete(DismissableAPIStatus status, Error error, List<User> selected, List<User> invited) {
			this.error = error;
			for (User u : selected == null ? new ArrayList<User>() : selected) {
				this.selected.add(u.getNickname());
			}
			for (User u : invited == null ? new ArrayList<User>() : invited) {
				this.invited.add(u.getNickname());
			}
			this.status = status;
		}
	}

	@Test
	public void friendsAreListedAndPickedOnesReachTheCaller() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		String pal = SignIn.signIn(game, "pal", SignIn.PASSWORD);
		String newbie = PlatformServer.registerUser("newbie", "newbie@example.com", SignIn.PASSWORD);
		String me = PlatformServer.registerUser("me", "me@example.com", SignIn.PASSWORD);
		SignIn.logIn("me");
		Social.makeFriends(me, pal);
		Social.makeFriends(me, newbie);

		Result result = new Result();
		USFriendPickerActivity.startActivity(game, 5, result);
		Intent intermediate = shadowOf(game).getNextStartedActivity();
		assertEquals(USFriendPickerIntermediateActivity.class.getName(), intermediate.getComponent().getClassName());
		final Activity host = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class, intermediate).setup().get();
		SignIn.waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);

		USFriendPickerActivity picker = Robolectric.buildActivity(USFriendPickerActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		final Activity tab = picker.getLocalActivityManager().getCurrentActivity();
		final ListView list = (ListView) tab.findViewById(android.R.id.list);
		SignIn.waitFor(() -> list.getAdapter() != null);
		assertEquals(2, list.getAdapter().getCount());
		TextView left = (TextView) picker.findViewById(RalnevanResource.getResourceId("friendPickerFriendsLeftTextView"));
		assertEquals("5 left", left.getText().toString());

		// Pick both: pal has the game and is selected, newbie hasn't and is invited.
		for (int i = 0; i < 2; i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			((CheckBox) row.findViewById(RalnevanResource.getResourceId("friend_picker_list_item_checkbox"))).setChecked(true);
		}
		assertEquals("3 left", left.getText().toString());

		// The current-game tab lists the same friends and keeps the picks.
		picker.getTabHost().setCurrentTab(1);
		final Activity gameTab = picker.getLocalActivityManager().getCurrentActivity();
		assertEquals(USFriendPickerCurrentGameActivity.class, gameTab.getClass());
		final ListView gameList = (ListView) gameTab.findViewById(android.R.id.list);
		SignIn.waitFor(() -> gameList.getAdapter() != null);
		assertEquals(2, gameList.getAdapter().getCount());
		android.view.View row = gameList.getAdapter().getView(0, null, gameList);
		assertEquals("pal", ((TextView) row.findViewById(RalnevanResource.getResourceId("friend_picker_list_item_name"))).getText().toString());
		assertEquals(true, ((CheckBox) row.findViewById(RalnevanResource.getResourceId("friend_picker_list_item_checkbox"))).isChecked());
		picker.findViewById(RalnevanResource.getResourceId("friendPickerConfirmButton")).performClick();
		SignIn.waitFor(() -> result.status != null);

		assertEquals(DismissableAPIStatus.success, result.status);
		assertEquals(List.of("pal"), result.selected);
		assertEquals(List.of("newbie"), result.invited);
		assertEquals(List.of(me + ">" + newbie), Social.invitations());
	}

	@Test
	public void withoutNetworkTheCallerGetsTheError() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(game);
		Result result = new Result();
		USFriendPickerActivity.startActivity(game, 5, result);
		shadowOf((android.net.ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		Robolectric.buildActivity(USFriendPickerIntermediateActivity.class, shadowOf(game).getNextStartedActivity()).setup();
		SignIn.waitFor(() -> result.status != null);

		assertEquals(DismissableAPIStatus.error, result.status);
		assertEquals(new Error(ErrorMap.NETWORK_UNAVAILABLE).getCode(), result.error.getCode());
	}

	@Test
	public void withoutFriendsThePickerSaysSoAndTheCallerGetsADismiss() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(game);
		Result result = new Result();
		USFriendPickerActivity.startActivity(game, 5, result);
		final Activity host = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		SignIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		final android.app.AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No friends to pick yet", shadowOf(alert).getMessage().toString());

		// A second picker request runs and ends first; its result shares the action string.
		Result other = new Result();
		USFriendPickerActivity.startActivity(game, 5, other);
		final Activity otherHost = Robolectric.buildActivity(USFriendPickerIntermediateActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
		SignIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		SignIn.waitFor(() -> other.status != null);
		assertEquals(true, otherHost.isFinishing());
		assertEquals(false, host.isFinishing());

		alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		SignIn.waitFor(() -> result.status != null);
		assertEquals(DismissableAPIStatus.dismiss, result.status);
		assertEquals(true, host.isFinishing());
	}
}
