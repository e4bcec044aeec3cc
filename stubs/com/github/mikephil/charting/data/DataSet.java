// Stand-in for MPAndroidChart 2.1's DataSet (com.github.mikephil.charting.data), written from the app's callers:
// the entries of one series with its label, and the settings shared by all series (colours, whether
// values are drawn). The stand-in draws no chart and only keeps the settings.
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<E extends Entry> {

    private final List<E> mEntries;
    private final String mLabel;
    private final List<Integer> mColors = new ArrayList<>();
    private boolean mDrawValues = true;

    /** A null list gives an empty series. */
    DataSet(List<E> entries, String label) {
        mEntries = entries != null ? new ArrayList<>(entries) : new ArrayList<E>();
        mLabel = label;
    }

    void addEntry(E entry) {
        mEntries.add(entry);
    }

    /** The entry at the x index, or null when there is none. */
    public E getEntryForXIndex(int xIndex) {
        for (E entry : mEntries) {
            if (entry.getXIndex() == xIndex) {
                return entry;
            }
        }
        return null;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public void setColor(int color) {
        mColors.clear();
        mColors.add(color);
    }

    public void setColors(List<Integer> colors) {
        mColors.clear();
        mColors.addAll(colors);
    }

    public void setColors(int[] colors) {
        mColors.clear();
        for (int color : colors) {
            mColors.add(color);
        }
    }

    public void setDrawValues(boolean enabled) {
        mDrawValues = enabled;
    }
}
