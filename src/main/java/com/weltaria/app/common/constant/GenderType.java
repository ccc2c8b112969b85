package com.weltaria.app.common.constant;

/**
 * 性别
 */
public enum GenderType {

	MAN("男", 1), WOMAN("女", 2);

	private final String name;

	private final int type;

	GenderType(String name, int type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}
}
