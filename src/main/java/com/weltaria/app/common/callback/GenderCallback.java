/*
 * Callback that receives a selected gender's name and numeric type code.
 */
package com.weltaria.app.common.callback;

public interface GenderCallback {

	void onGenderSelected(String name, int gender);
}
