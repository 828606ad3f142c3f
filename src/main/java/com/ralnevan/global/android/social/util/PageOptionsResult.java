/*
 * Holds one page of a paged JSON result: items per page, total result count, start index, and the
 * entries both as a raw JSON array and as PageOptionsEntry objects. It is built either by parsing
 * a response object with the keys itemsPerPage, totalResults, entry and startIndex, or from an
 * in-memory list treated as a single complete page. toString writes the same four keys back out as
 * a JSON string.
 */
package com.ralnevan.global.android.social.util;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class PageOptionsResult {

    private int count;
    private int total;
    private JSONArray entry;
    private List<PageOptionsEntry> entries;
    private int start;

    public PageOptionsResult() {
        super();
        setCount(0);
        setTotal(0);
        setEntry(null);
        setStart(0);
        setEntries(null);

    }

    /**
     * Throws JSONException if any of the four keys is missing or cannot be read as the requested
     * type; startIndex is read after the entries are parsed, so its absence is found last.
     */
    public PageOptionsResult(JSONObject result) throws JSONException {
        super();
        List<PageOptionsEntry> entries = new ArrayList<PageOptionsEntry>();

        // Count
        setCount(result.getInt("itemsPerPage"));

        // Total
        setTotal(result.getInt("totalResults"));

        // Users
        setEntry(result.getJSONArray("entry"));

        // Walks the entry field just set and wraps each element in a PageOptionsEntry in array
        // order; an element that is not a JSON object makes getJSONObject throw.
        for (int i = 0; i < entry.length(); i++) {

            JSONObject entryJson = entry.getJSONObject(i);
            PageOptionsEntry eachEntry = new PageOptionsEntry(entryJson);
            entries.add(eachEntry);

        }

        setEntries(entries);

        // Start
        setStart(result.getInt("startIndex"));
    }

    /**
     * Treats the list as one complete page: count and total both equal its size and start is 1, so
     * a list of 3 gives count 3, total 3, start 1. A null list throws NullPointerException at
     * size(). The list itself is stored, so later changes to it show through getEntries but not in
     * the JSON array built here.
     */
    public PageOptionsResult(List<PageOptionsEntry> entries) {
        super();
        this.setCount(entries.size());
        this.setTotal(entries.size());
        this.setStart(1);
        this.setEntries(entries);
        this.entry = new JSONArray();

        for (PageOptionsEntry pageEntry : entries) {
            this.entry.put(pageEntry.getValue());
        }
    }

    public List<PageOptionsEntry> getEntries() {
        return entries;
    }

    public void setEntries(List<PageOptionsEntry> entries) {
        this.entries = entries;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Builds each entry's object from its getValues map, not from the stored entry array, so the
     * output follows the current entries list; with no entries list, entry is written as an empty
     * array.
     */
    public String toString() {

        JSONArray userlistArray = new JSONArray();

        if (getEntries() != null) {

            HashMap<String, Object> entries;

            for (PageOptionsEntry entry : getEntries()) {

                JSONObject userJson = new JSONObject();
                entries = entry.getValues();

                Iterator<String> keys = entries.keySet().iterator();

                while (keys.hasNext()) {
                    String key = keys.next();
                    try {
                        userJson.put(key, entries.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                userlistArray.put(userJson);
            }
        }

        JSONObject completedJson = new JSONObject();

        try {
            // Numbers are written as strings: a total of 42 becomes "42", not 42.
            completedJson.put("totalResults", "" + getTotal());
            completedJson.put("itemsPerPage", "" + getCount());
            completedJson.put("entry", userlistArray);
            completedJson.put("startIndex", "" + getStart());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return completedJson.toString();

    }

    public JSONArray getEntry() {
        return entry;
    }

    public void setEntry(JSONArray entry) {
        this.entry = entry;
    }

}
