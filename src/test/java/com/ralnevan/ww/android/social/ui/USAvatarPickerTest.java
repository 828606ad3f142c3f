package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.GridView;
import android.widget.ImageView;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.us.android.data.MBUUser;
import com.selvolix.gamejs.ShadowNgJNI;
import com.selvolix.gamejs.activity.GameJSActivity;
import com.selvolix.gamejs.activity.GameJSActivityTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import platformserver.Screens;
import testsupport.PlatformTestRunner;
import testsupport.SignIn;

@RunWith(PlatformTestRunner.class)
public class USAvatarPickerTest {

	static String badge(int n) {
		return "http://assets-sandbox.platform.example/system/badges/icons/000/000/00" + n + "/small/" + n + ".png";
	}

	@Test
	public void serverIconsAreShownAndTheChosenOneBecomesTheAvatar() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		SignIn.signIn(game, "painter", SignIn.PASSWORD);
		for (int n = 1; n <= 4; n++) {
			Screens.addBadge(n);
		}
		final Object[] done = new Object[2];
		USUserSettings.presentProfileImagePicker(game, (error, imageUpdated, avatarUrl) -> {
			done[1] = error;
			done[0] = avatarUrl;
		});

		Intent started = shadowOf(game).getNextStartedActivity();
		assertEquals(USAvatarPickerActivity.class.getName(), started.getComponent().getClassName());
		USAvatarPickerActivity picker = Robolectric.buildActivity(USAvatarPickerActivity.class, started).setup().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		final GridView grid = (GridView) dialog.findViewById(RalnevanResource.getResourceId("avatarImagesGrid"));
		SignIn.waitFor(() -> grid.getAdapter() != null);

		// The gallery choice, then the server's badges without the default one.
		List<Object> shown = new ArrayList<Object>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			shown.add(grid.getAdapter().getItem(i));
		}
		assertEquals(List.of("choose_picture", badge(2), badge(3), badge(4)), shown);
		// Badge 2's icon loads from the assets host over plain http: the downloader's placeholder
		// (a BitmapDrawable subclass) gives way to the downloaded icon, scaled to 192 px.
		final ImageView icon = (ImageView) grid.getAdapter().getView(1, null, grid).findViewById(RalnevanResource.getResourceId("icon"));
		SignIn.waitFor(() -> icon.getDrawable().getClass() == BitmapDrawable.class && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 192);

		grid.getAdapter().getView(2, null, grid).findViewById(RalnevanResource.getResourceId("icon")).performClick();
		SignIn.waitFor(() -> done[0] != null || done[1] != null);
		assertNull(done[1]);
		assertEquals(badge(3), done[0]);
		assertEquals(badge(3), ((MBUUser) RalnevanImpl.__private.getSession().getUser()).getPhotoUrl());
		assertTrue(picker.isFinishing());

		// The server keeps it: the next login's profile carries it.
		SignIn.logIn("painter");
		assertEquals(badge(3), ((MBUUser) RalnevanImpl.__private.getSession().getUser()).getBadgeId());
	}

	@Test
	@Config(shadows = ShadowNgJNI.class)
	public void aPickerInTheGameHandlesEachShotOnce() throws Exception {
		GameJSActivityTest.cacheGLCapabilities();
		GameJSActivity game = Robolectric.buildActivity(GameJSActivity.class).setup().get();
		SignIn.signIn(game, "shooter", SignIn.PASSWORD);
		shadowOf(game.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// What the picker hands on: one result a pick.
		final List<String> picks = new ArrayList<String>();
		LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				picks.add(intent.getStringExtra("RESULT_EXTRA_URL"));
			}
		}, new IntentFilter(USAvatarPickerActivity.ACTION_SHOW_AVATAR_PICKER));
		final List<Object> told = new ArrayList<Object>();

		for (int use = 1; use <= 2; use++) {
			USUserSettings.presentProfileImagePicker(game, (error, imageUpdated, avatarUrl) -> told.add(error == null ? avatarUrl : error));
			final GridView grid = (GridView) ShadowDialog.getLatestDialog().findViewById(RalnevanResource.getResourceId("avatarImagesGrid"));
			SignIn.waitFor(() -> grid.getAdapter() != null);
			assertEquals("choose_camera", grid.getAdapter().getItem(0));
			grid.getAdapter().getView(0, null, grid).findViewById(RalnevanResource.getResourceId("icon")).performClick();
			Intent camera = shadowOf(game).getNextStartedActivityForResult().intent;
			shadowOf(game).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
			final int uses = use;
			SignIn.waitFor(() -> told.size() >= uses);
			assertEquals(use, picks.size());
		}
		assertTrue(told.toString(), told.get(1) instanceof String);
	}
}
