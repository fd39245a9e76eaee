// Stand-in for the hidden telephony interface, for compiling only: the SDK's class no longer has endCall().
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();
}
