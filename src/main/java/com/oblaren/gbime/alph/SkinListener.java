package com.oblaren.gbime.alph;

/**
 * Told by the skin handler once a newly chosen skin has been loaded, so that the views built from
 * the old skin's drawables are built again.
 */
public interface SkinListener {
	void onSkinChanged();
}
