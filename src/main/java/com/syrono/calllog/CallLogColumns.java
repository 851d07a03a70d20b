package com.syrono.calllog;

/**
 * Column names of the call log beyond those CallLogDatabase writes literally.
 */
public final class CallLogColumns {
	// 2 marks a VoIP call, 3 a regular one (CallLogActivity2's filters).
	public static final String CATEGORY = "category";
}
