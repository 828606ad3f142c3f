/*
 * Keeps the navigation history of a web view as a stack of experiences, each holding its own stack
 * of tabs, with index 0 of both lists as the top. Pushing an experience that
 * Experience.experiencesAreAlike matches to the current one pushes only its tab onto the current
 * item, while any other experience gets a new item on top. Each item records in lastTab the tab
 * that was on top before its latest tab push or pop. The stack survives as a Parcelable:
 * writeToParcel saves items bottom first, and the parcel constructor replays the same pushes so
 * the order comes back, then puts each lastTab back.
 */
package com.ralnevan.global.android.ui.webview;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.global.android.util.MLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class RalnevanWebViewExperienceStack implements Parcelable
{
    /**
     * Gates printStack only; with it false, printStack logs nothing.
     */
    private static final boolean ENABLE_DEBUG_PRINTING = true;
    private static final String TAG = "RalnevanWebViewExperienceStack";

    /**
     * Experiences newest first; items are only added and removed at index 0, so get(0) is the
     * current experience whenever the list is not empty.
     */
    private ArrayList<ExperienceStackItem> mExperienceStack = new ArrayList<ExperienceStackItem>();

    /**
     * Pairs one tab with its options; null options become an empty JSONObject, and pushTab only
     * ever replaces them with non-null options, so tabOptions() does not return null.
     */
    private class TabStackItem
    {
        private RalnevanWebViewExperience.Tab mTab = null;
        private JSONObject mTabOptions = null;

        public TabStackItem(RalnevanWebViewExperience.Tab tab, JSONObject tabOptions)
        {
            mTab = tab;
            mTabOptions = (tabOptions == null) ? new JSONObject() : tabOptions;
        }

        public RalnevanWebViewExperience.Tab tab()
        {
            return mTab;
        }

        public JSONObject tabOptions()
        {
            return mTabOptions;
        }
    }

    /**
     * One experience with its options and its own tab stack, newest tab at index 0.
     */
    private class ExperienceStackItem
    {
        private RalnevanWebViewExperience.Experience mExperience = null;
        private JSONObject mExperienceOptions = null;
        private ArrayList<TabStackItem> mTabStack = new ArrayList<TabStackItem>();
        /**
         * Tab that was on top before the most recent pushTab or popTab that changed the tab stack;
         * null until one happens or the parcel constructor sets it.
         */
        private RalnevanWebViewExperience.Tab mLastTab = null;

        public ExperienceStackItem(RalnevanWebViewExperience.Experience newExperience, JSONObject newExperienceOptions, RalnevanWebViewExperience.Tab newTab, JSONObject newTabOptions)
        {
            mExperience = newExperience;
            mExperienceOptions = (newExperienceOptions == null) ? new JSONObject() : newExperienceOptions;
            // The new item starts with exactly one tab, even when newTab is null; the parcel
            // constructor clears that entry again for experiences saved with no tabs.
            mTabStack.add(0, new TabStackItem(newTab, newTabOptions));
        }

        private void setLastTab(RalnevanWebViewExperience.Tab newLastTab)
        {
            mLastTab = newLastTab;
        }

        public RalnevanWebViewExperience.Tab lastTab()
        {
            return mLastTab;
        }

        public RalnevanWebViewExperience.Experience experience()
        {
            return mExperience;
        }
        public JSONObject experienceOptions()
        {
            return mExperienceOptions;
        }

        /**
         * Null once every tab has been popped or the item was restored with no tabs.
         */
        public RalnevanWebViewExperience.Tab currentTab()
        {
            return mTabStack.size() > 0 ? mTabStack.get(0).tab() : null;
        }

        public JSONObject currentTabOptions()
        {
            return mTabStack.size() > 0 ? mTabStack.get(0).tabOptions() : null;
        }

        public TabStackItem currentItem()
        {
            return mTabStack.size() > 0 ? mTabStack.get(0) : null;
        }

        /**
         * Example: with tabs [B, A], pushing C sets lastTab to B and gives [C, B, A]; pushing C
         * again with non-null options leaves the order and lastTab alone and only replaces the top
         * tab's options, while null options change nothing at all.
         */
        public void pushTab(RalnevanWebViewExperience.Tab newTab, JSONObject newTabOptions)
        {
            // Tab.tabsAreAlike decides whether this is a new tab; on an empty tab stack
            // currentTab() passes null as the second argument.
            if (!RalnevanWebViewExperience.Tab.tabsAreAlike(newTab, currentTab()))
            {
                setLastTab(currentTab());
                mTabStack.add(0, new TabStackItem(newTab, newTabOptions));
            }
            else
            {
                TabStackItem currentItem = currentItem();

                if ((newTabOptions == null) || (currentItem == null))
                {
                    MLog.i(TAG, "Tab unchanged. Doing nothing.");
                }
                else
                {
                    MLog.i(TAG, "Tab unchanged. Setting tab options.");
                    currentItem.mTabOptions = newTabOptions;
                }
            }
        }

        /**
         * Removes the top tab and records it as lastTab, so [C, B, A] becomes [B, A] with lastTab
         * C; on an empty tab stack only a warning is logged. The item itself stays even after its
         * last tab goes.
         */
        public void popTab()
        {
            if (mTabStack.size() > 0)
            {
                setLastTab(currentTab());
                mTabStack.remove(0);
            }
            else
            {
                MLog.w(TAG, "No tab to pop");
            }
        }
    }

    public RalnevanWebViewExperience.Experience currentExperience()
    {
        return mExperienceStack.size() > 0 ? mExperienceStack.get(0).experience() : null;
    }

    /**
     * True only for exactly one item, so an empty stack also gives false.
     */
    public boolean isLastExperience()
    {
        return mExperienceStack.size() == 1;
    }

    public RalnevanWebViewExperience.Tab currentTab()
    {
        return mExperienceStack.size() > 0 ? mExperienceStack.get(0).currentTab() : null;
    }

    public RalnevanWebViewExperience.Tab lastTab()
    {
        return mExperienceStack.size() > 0 ? mExperienceStack.get(0).lastTab() : null;
    }    

    public ExperienceStackItem currentItem()
    {
        return mExperienceStack.size() > 0 ? mExperienceStack.get(0) : null;
    }

    /**
     * Null only when the stack is empty, since stored experience options are never null.
     */
    public JSONObject currentExperienceOptions()
    {
        ExperienceStackItem esi = (mExperienceStack.size() > 0) ? mExperienceStack.get(0) : null;
        return (esi == null) ? null : esi.experienceOptions();
    }

    public JSONObject currentTabOptions()
    {
        return mExperienceStack.size() > 0 ? mExperienceStack.get(0).currentTabOptions() : null;
    }

    /**
     * Counts the current experience's tabs, or 0 when there is no experience.
     */
    public int tabsInCurrentStackItem()
    {
        return mExperienceStack.size() > 0 ? mExperienceStack.get(0).mTabStack.size() : 0;
    }

    public RalnevanWebViewExperience.Tab previousTabInExperience()
    {
        int tabsInCurrentStackItem = tabsInCurrentStackItem();

        // The tab list is ordered newest first, so index 1 is the tab directly under the top.
        // With three tabs [C, B, A] this returns B; with two tabs [B, A] it returns A.
        return (tabsInCurrentStackItem > 1) ? currentItem().mTabStack.get(1).tab() : null;
    }

    /**
     * Pops only the top tab of the current experience and returns the tab now on top, or null when
     * that experience has no tabs left or there is no experience; an emptied experience is not
     * removed.
     */
    public RalnevanWebViewExperience.Tab popTab()
    {
        MLog.i(TAG, "Pop tab.");

        if (mExperienceStack.size() > 0)
        {
    	    mExperienceStack.get(0).popTab();
        }
        else
        {
            MLog.i(TAG, "Nothing to pop.");
        }

        return currentTab();
    }

    /**
     * Drops the whole top experience with all its tabs and returns the experience beneath it, or
     * null if none remains; that experience's tab stack and lastTab are left as they were.
     */
    public RalnevanWebViewExperience.Experience popExperience()
    {
        MLog.i(TAG, "Pop experience.");

        if (mExperienceStack.size() > 0)
        {
            mExperienceStack.remove(0);
        }
        else
        {
            MLog.w(TAG, "No experience to pop.");
        }

        return currentExperience();
    }

    public void pushExperienceAndTab(RalnevanWebViewExperience.Experience newExperience, JSONObject newExperienceOptions, RalnevanWebViewExperience.Tab newTab, JSONObject newTabOptions)
    {
        MLog.i(TAG, "Push experience " + (newExperience != null ? newExperience.name() : null) + ", tab " + (newTab != null ? newTab.name() : null));

        // A null experience or null tab makes the whole call a no-op apart from the log line.
        if ((newExperience != null) && (newTab != null))
        {
            if (RalnevanWebViewExperience.Experience.experiencesAreAlike(newExperience, currentExperience()))
            {
                ExperienceStackItem currentItem = currentItem();
                // Null options keep the options already stored for this experience instead of
                // clearing them.
                if ((newExperienceOptions != null) && (currentItem != null))
                {
                    MLog.i(TAG, "Experience unchanged. Setting experience options and pushing tab.");
                    currentItem.mExperienceOptions = newExperienceOptions;
                }
                else
                {
                    MLog.i(TAG, "Experience unchanged. Pushing tab.");
                }

                // pushTab may still skip the tab if it matches the current one, updating only its
                // options.
                mExperienceStack.get(0).pushTab(newTab, newTabOptions);
            }
            else
            {
                // A different experience goes on top as a new item; the previous item stays
                // beneath, unchanged, for popExperience to return to.
                mExperienceStack.add(0, new ExperienceStackItem(newExperience, newExperienceOptions, newTab, newTabOptions));
            }
        }
    }

    /*** Parcelable Interface ***/

    // Use this when reconstructing the object from a parcel
    private RalnevanWebViewExperienceStack(Parcel in)
    {
        // Try to restore the stack.
        // Note that the experience options and tab options we read from the parcel are all
        // JSON strings (see writeToParcel(), below), which we need to convert to actual
        // JSONObjects.
        int experienceCount = in.readInt();
        // Records come back in the order writeToParcel wrote them, bottom experience first, and
        // the fields must be read in that same order: experience, lastTab, options string, tab
        // count, then a tab and an options string per tab.
        for (int e = 0; e < experienceCount; e++)
        {
            RalnevanWebViewExperience.Experience experience = in.readParcelable(RalnevanWebViewExperience.Experience.class.getClassLoader());
            RalnevanWebViewExperience.Tab lastTab = in.readParcelable(RalnevanWebViewExperience.Tab.class.getClassLoader());
            JSONObject experienceOptions;
            try
            {
                // Options that fail to parse fall back to an empty object rather than aborting the
                // restore.
                experienceOptions = new JSONObject(in.readString());
            }
            catch (JSONException ex)
            {
                experienceOptions = new JSONObject();
            }
            int tabCount = in.readInt();
            // Tabs were also stored oldest first, so replaying them through pushExperienceAndTab
            // puts the first one into a new item and stacks the rest on top in their saved order.
            for (int t = 0; t < tabCount; t++)
            {
                RalnevanWebViewExperience.Tab tab = in.readParcelable(RalnevanWebViewExperience.Tab.class.getClassLoader());
                JSONObject tabOptions;
                try
                {
                    tabOptions = new JSONObject(in.readString());
                }
                catch (JSONException ex)
                {
                    tabOptions = new JSONObject();
                }
                pushExperienceAndTab(experience, experienceOptions, tab, tabOptions);
            }

            // An experience saved with no tabs gets its item created directly, then emptied.
            if (tabCount == 0)
            {
                mExperienceStack.add(0, new ExperienceStackItem(experience, experienceOptions, null, null));
                mExperienceStack.get(0).mTabStack.clear();
            }

            // Replaying pushes overwrites lastTab, so the saved value is put back once the item's
            // tabs are in place.
            currentItem().setLastTab(lastTab);
        }
    }

    // Creates an empty stack.
    public RalnevanWebViewExperienceStack()
    {

    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    public int describeContents()
    {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags)
    {
        // Save the stack exactly as it currently is. Note that we have to save the experience and
        // tab options as JSON strings. The parcel constructor recreates the JSONObjects
        // when it reads them back.
        dest.writeInt(mExperienceStack.size());
        // Walking from the last index down writes the bottom experience first, matching the order
        // in which the parcel constructor replays pushes; the inner loop writes tabs in the same
        // oldest-first order.
        for (int e = mExperienceStack.size() - 1; e >= 0; e--)
        {
            RalnevanWebViewExperienceStack.ExperienceStackItem esi = mExperienceStack.get(e);
            dest.writeParcelable(esi.experience(), 0);
            // lastTab may be null; Parcel records a null Parcelable so that readParcelable gives
            // null back.
            dest.writeParcelable(esi.lastTab(), 0);
            // Options are never null here, because the constructor and the push methods only store
            // non-null objects.
            dest.writeString(esi.experienceOptions().toString());
            dest.writeInt(esi.mTabStack.size());
            for (int t = esi.mTabStack.size() - 1; t >= 0; t--)
            {
                RalnevanWebViewExperienceStack.TabStackItem tsi = esi.mTabStack.get(t);
                dest.writeParcelable(tsi.tab(), 0);
                dest.writeString(tsi.tabOptions().toString());
            }
        }
    }

    // Required field that makes Parcelables from a Parcel
    public static final Parcelable.Creator<RalnevanWebViewExperienceStack> CREATOR = new Parcelable.Creator<RalnevanWebViewExperienceStack>()
    {
        @Override
        public RalnevanWebViewExperienceStack createFromParcel(Parcel in)
        {
            // Delegates to the private constructor, which rebuilds the stack by replaying pushes.
            return new RalnevanWebViewExperienceStack(in);
        }

        @Override
        public RalnevanWebViewExperienceStack[] newArray(int size)
        {
            return new RalnevanWebViewExperienceStack[size];
        }
    };

    /**
     * Logs the stack top first: each experience with its options, then its tabs indented beneath
     * it with name, url and options.
     */
    public void printStack()
    {
        if (ENABLE_DEBUG_PRINTING)
        {
            MLog.d(TAG, " -------------------------------------- top");
            for (ExperienceStackItem esi : mExperienceStack)
            {
                MLog.d(TAG, " " + esi.experience().name() + ":   " + (esi.experienceOptions() != null ? esi.experienceOptions().toString() : "{}"));
                for (TabStackItem tsi : esi.mTabStack)
                {
                    MLog.d(TAG, "     " + tsi.tab().name() + ":   " + tsi.tab().url() + ":   " + (tsi.tabOptions() != null ? tsi.tabOptions().toString() : "{}"));
                }
            }
        }
    }

}
