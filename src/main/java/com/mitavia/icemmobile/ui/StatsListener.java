/*
 * Callback a stats view uses to tell its container it has resumed.
 */
package com.mitavia.icemmobile.ui;

public interface StatsListener {

  public void onStatsViewReady();
}
