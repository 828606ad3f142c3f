/*
 * Plus event with the fixed id PLAYINVINVITE. Its channel, campaign id and reward code travel as
 * fields exposed under evpl-prefixed names, while getEventPayload returns an empty Payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

@ExposeAsObject
public class PlayInvInviteEvent extends PlusEventBase
{
    @ExposeValue(name = "evpl.channel")
    public final String channel;

    @ExposeValue(name = "evpl.campaignId")
    public final String campaignId;

    @ExposeValue(name = "evpl.rewardCode")
    public final String rewardCode;

    public PlayInvInviteEvent(String channel) {
        // Only the channel is known here, so campaign id and reward code are left null.
        this(channel, null, null);
    }

    public PlayInvInviteEvent(String channel, String campaignId, String rewardCode) {
        this.channel = channel;
        this.campaignId = campaignId;
        this.rewardCode = rewardCode;
    }

    @Override
    public String getEventId() {
        return "PLAYINVINVITE";
    }

    @Override
    public Payload getEventPayload() {
        return new Payload() { };
    }
}
