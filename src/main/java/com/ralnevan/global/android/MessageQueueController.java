package com.ralnevan.global.android;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.global.android.ui.ActivityLifeCycleEmitter;
import com.ralnevan.us.android.data.RalnevanMessage;
import com.ralnevan.ww.android.social.ui.USMessageQueueActivity;
import com.ralnevan.ww.android.social.ui.USMessageQueueShard;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * @exclude
 */
public enum MessageQueueController
{
	INSTANCE;

	protected static final String TAG = "MESSAGESTACK";

	private static final AtomicBoolean showingMessages = new AtomicBoolean(false);
	private static USMessageQueueShard shard = null;

	BlockingQueue<RalnevanMessage> messages = new LinkedBlockingQueue<RalnevanMessage>();

	public static MessageQueueController getInstance()
	{
		return INSTANCE;
	}

	public void enqueue(final Activity act, RalnevanMessage msg) throws InterruptedException
	{
		messages.put(msg);
		tryDisplayMessages(act);
	}

	public BlockingQueue<RalnevanMessage> getMessageQueue()
	{
		return this.messages;
	}
	/**
	 * This either creates a new <thing that looks like an activity> or calls an existing one - and RETURNS
	 * to the calling activity. Only one display runs at a time; it ends when the finish broadcast or
	 * the shard callback arrives.
	 */
	public void tryDisplayMessages(final Activity activity)
	{
		//first, if there are no messages, lets not bother starting anything up.
		if (messages.peek() != null) 
		{
			// Only the caller that flips the flag from false to true starts a display. Other
			// callers return and leave their messages queued.
			if (showingMessages.compareAndSet(false, true)) 
			{ 
				// The receiver unregisters itself on the first finish broadcast, so each display
				// clears the flag at most once through this path.
				LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
				{
					@Override
					public void onReceive(Context context, Intent intent)
					{
						LocalBroadcastManager.getInstance(activity).unregisterReceiver(this);
						finish();
					}
				}, new IntentFilter("FINISH_INTENT_FILTER"));
				
				ActivityLifeCycleEmitter emitter = ActivityLifeCycleEmitter.getEmitterForHostActivity(activity);		
				// A host without an emitter gets a separate activity. Otherwise the messages are
				// shown in a shard bound to the host's lifecycle.
				if (emitter == null)
				{
					// start up an Activity
					Intent intent = new Intent(activity, USMessageQueueActivity.class);
					activity.startActivity(intent);
				}
				else
				{
					// the host activity has an emitter, so show the messages in a shard
					USMessageQueueShard.IUSMessageQueueCallback callback = new USMessageQueueShard.IUSMessageQueueCallback() {
						@Override
						public void onFinish()
						{
							emitter.removeListener(shard);
							finish();
						}
					};
					// Kept in a static field so onFinish can remove this same shard from the
					// emitter. Only one display runs at a time.
					shard = new USMessageQueueShard(activity, callback);
					shard.jumpstart();
					emitter.addListener(shard);	
				}
			}
		}
	}

	private synchronized void finish()
	{
		// Clearing the flag does not restart a display. Messages still queued wait for the next
		// enqueue or tryDisplayMessages call.
		showingMessages.set(false);
	}
}
