// Stand-in for the QQ sign-in service's answer listener; completes no sign-in by itself.
package com.tencent.tauth;

public interface IUiListener {
	void onComplete(Object response);

	void onError(UiError e);

	void onCancel();
}
