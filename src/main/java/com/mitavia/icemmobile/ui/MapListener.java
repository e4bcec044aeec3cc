package com.mitavia.icemmobile.ui;

/**
 * Callback for code that must wait until the map is initialized.
 */
public interface MapListener {

	/**
	 * Called when map initialization finished.
	 */
	void onMapReady();
}
