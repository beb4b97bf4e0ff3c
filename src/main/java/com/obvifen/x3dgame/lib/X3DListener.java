package com.obvifen.x3dgame.lib;

/**
 * Called when the user accepts one of the helper dialogs.
 */
public interface X3DListener {
	void x3dCallback();
}
