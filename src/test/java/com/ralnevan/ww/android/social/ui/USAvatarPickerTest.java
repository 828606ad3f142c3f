package com.ralnevan.ww.android.social.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;

import com.ralnevan.global.android.RalnevanImpl;
import com.ralnevan.global.android.RalnevanResource;
import com.ralnevan.us.android.data.MBUUser;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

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
}
