package com.ralnevan.ww;

public final class R {

	public static final class drawable {
		/** Coin drawable icon */
		public static final int ralnevan_bank_coin = 2130837538;
		/** Community coin drawable icon */
		public static final int ralnevan_coin_white = 2130837539;
		/** GameHub internal icon for community */
		public static final int ralnevan_community_basic = 2130837540;
		public static final int ralnevan_community_basic_down = 2130837541;

		/** GameHub internal icon for community (blue version) */
		public static final int ralnevan_community_blue = 2130837542;
		public static final int ralnevan_community_blue_down = 2130837543;
		
		/** GameHub internal icon for community (dark version) */
		public static final int ralnevan_community_dark = 2130837544;
		public static final int ralnevan_community_dark_down = 2130837545;
		
		/** GameHub internal icon for community (gray version) */
		public static final int ralnevan_community_gray = 2130837546;
		public static final int ralnevan_community_gray_down = 2130837547;

		/** Icon for Community notifications */
		public static final int ralnevan_notification_badge_n_community = 2130837548;
	}
	
	public static final class layout {
		/** XML layout for notifications with a large icon */
		public static final int ralnevan_notification_largeicon = 2130903041;
		
		/** XML layout for normal notifications */
		public static final int ralnevan_notification_normal = 2130903042;
	}
	
	public static final class id {
		public static final int layout = 2131230749;
		
		/** Identifier for the notification image */
		public static final int ralnevan_notification_image = 2131230750;
		
		/** Identifier for the notification text */
		public static final int ralnevan_notification_text = 2131230753;
		
		/** Identifier for the notification time */
		public static final int ralnevan_notification_time = 2131230752;
		
		/** Identifier for the notification title */
		public static final int ralnevan_notification_title = 2131230751;
		
		public static final int top_layout = 2131230754;
	}
	
	public static final class string {
		public static final int ralnevan_sdkVersion = 2131165210;
		public static final int ralnevan_supportedLanguages = 2131165211;
		/** Facebook application id */
		public static final int facebookApplicationId = 2131165212;
		/** Unique ID for Ralnevan Bank purchase completion notification */
		public static final int ralnevan_notification_id_purchase_complete = 2131165213;
		/**
		 * Notification ticker for Ralnevan Bank purchase completion notification.
		 */
		public static final int ralnevan_bank_notif_ticker = 2131165214;
		/**
		 * Notification title for Ralnevan Bank purchase completion notification.
		 */
		public static final int ralnevan_bank_notif_title = 2131165215;
		/**
		 * Notification message for Ralnevan Bank purchase completion notification.
		 */
		public static final int ralnevan_bank_notif_message = 2131165216;
		/**
		 * Message for invalid server modes.
		 */
		public static final int ralnevan_invalid_server_mode = 2131165217;
		/**
		 * String for "OK" dialog button.
		 */
		public static final int ralnevan_ok = 2131165218;
		/**
		 * String for "Cancel" dialog button.
		 */
		public static final int ralnevan_cancel = 2131165219;
		public static final int ralnevan_dismiss = 2131165220;
		public static final int ralnevan_confirm = 2131165221;
		public static final int ralnevan_loading_experience = 2131165222;
		public static final int ralnevan_missing_entries = 2131165223;
		public static final int ralnevan_error_109 = 2131165224;
		public static final int ralnevan_error_110 = 2131165225;
		public static final int ralnevan_error_111 = 2131165226;
		public static final int ralnevan_error_112 = 2131165227;
		public static final int ralnevan_error_400 = 2131165228;
		public static final int ralnevan_error_401 = 2131165229;
		public static final int ralnevan_error_403 = 2131165230;
		public static final int ralnevan_error_404 = 2131165231;
		public static final int ralnevan_error_10001 = 2131165232;
		public static final int ralnevan_error_10002 = 2131165233;
		public static final int ralnevan_error_10003 = 2131165234;
		public static final int ralnevan_error_10004 = 2131165235;
		public static final int ralnevan_error_10005 = 2131165236;
		public static final int ralnevan_error_10006 = 2131165237;
		public static final int ralnevan_error_10007 = 2131165238;
		public static final int ralnevan_error_10008 = 2131165239;
		public static final int ralnevan_error_10009 = 2131165240;
		public static final int ralnevan_error_10010 = 2131165241;
		public static final int ralnevan_error_10011 = 2131165242;
		public static final int ralnevan_error_20001 = 2131165243;
		public static final int ralnevan_error_20002 = 2131165244;
		public static final int ralnevan_error_20003 = 2131165245;
		public static final int ralnevan_error_20004 = 2131165246;
		public static final int ralnevan_error_20005 = 2131165247;
		public static final int ralnevan_error_30001 = 2131165248;
		public static final int ralnevan_error_30002 = 2131165249;
		public static final int ralnevan_error_30003 = 2131165250;
		public static final int ralnevan_error_30004 = 2131165251;
		public static final int ralnevan_error_30005 = 2131165252;
		public static final int ralnevan_error_40001 = 2131165253;
		public static final int ralnevan_error_40002 = 2131165254;
		public static final int ralnevan_error_40003 = 2131165255;
		public static final int ralnevan_error_40004 = 2131165256;
		public static final int ralnevan_error_40005 = 2131165257;
		public static final int ralnevan_error_40006 = 2131165258;
		public static final int ralnevan_error_40007 = 2131165259;
		public static final int ralnevan_error_40008 = 2131165260;
		public static final int ralnevan_error_50001 = 2131165261;
		public static final int ralnevan_error_50002 = 2131165262;
		public static final int ralnevan_error_60001 = 2131165263;
		public static final int ralnevan_error_60002 = 2131165264;
		public static final int ralnevan_error_70001 = 2131165265;
		public static final int ralnevan_error_70002 = 2131165266;
		public static final int ralnevan_error_70003 = 2131165267;
		public static final int ralnevan_error_70004 = 2131165268;
		public static final int ralnevan_error_70005 = 2131165269;
		public static final int ralnevan_error_70006 = 2131165270;
		public static final int ralnevan_error_70007 = 2131165271;
		public static final int ralnevan_error_70008 = 2131165272;
		public static final int ralnevan_error_70009 = 2131165273;
		public static final int ralnevan_error_80001 = 2131165274;
		public static final int ralnevan_error_80002 = 2131165275;
		public static final int ralnevan_error_90001 = 2131165276;
		public static final int ralnevan_error_100001 = 2131165277;
		public static final int ralnevan_error_100002 = 2131165278;
		public static final int ralnevan_error_100003 = 2131165279;
		public static final int ralnevan_error_100004 = 2131165280;
		public static final int ralnevan_error_100005 = 2131165281;
		public static final int ralnevan_error_100006 = 2131165282;
		public static final int ralnevan_error_100007 = 2131165283;
		/** Timer value in minutes for retrying to sync notifications */
		public static final int ralnevan_retry_timer_mins = 2131165284;
	}
}
