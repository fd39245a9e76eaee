/*
 * Shows lowercase a-z as uppercase without changing the text. The two arrays are paired by index,
 * so they must stay equal in length and order.
 */
package cn.melbelix.assistant.tools;

import android.text.method.ReplacementTransformationMethod;

/**
 * 输入框中的小写字母 a-z 显示为大写 A-Z。
 */
public class AllCapTransformationMethod extends ReplacementTransformationMethod {
	private static final char[] LOWER = "abcdefghijklmnopqrstuvwxyz".toCharArray();
	private static final char[] UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();

	@Override
	protected char[] getOriginal() {
		return LOWER;
	}

	@Override
	protected char[] getReplacement() {
		return UPPER;
	}
}
