/*
 * Plus event with the fixed id PLAYINVOPEN that carries only the default page, exposed under
 * evpl.defaultpage, while getEventPayload returns an empty Payload.
 */
package com.ralnevan.android.analytics.internal;

import com.ralnevan.global.android.models.ExposeAsObject;
import com.ralnevan.global.android.models.ExposeValue;

@ExposeAsObject
public class PlayInvOpenEvent extends PlusEventBase
{
    @ExposeValue(name = "evpl.defaultpage")
    public final String defaultPage;

    public PlayInvOpenEvent(String defaultPage)
    {
        // Stored as given; null is not rejected.
        this.defaultPage = defaultPage;
    }

    @Override
    public String getEventId()
    {
        return "PLAYINVOPEN";
    }

    @Override
    public Payload getEventPayload() {
        return new Payload() { };
    }
}
