package com.oblaren.network;

/** Receives the result code of a network check. */
public interface ActivityCallback {
	void onResult(int code);
}
