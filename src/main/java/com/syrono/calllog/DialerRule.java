package com.syrono.calllog;

/**
 * One dialing rule of RulesActivity: a rule type and its value.
 */
public class DialerRule {
	private int type;
	private int value;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}
}
