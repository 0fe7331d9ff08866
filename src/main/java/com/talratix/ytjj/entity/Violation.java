/*
 * Has no setters and no constructor, so the fields are filled by reflection from the JSON. A key
 * the reply lacks leaves its getter returning null.
 */
package com.talratix.ytjj.entity;

// 一条违章记录，由 Gson 按字段名读取
public class Violation {
	private String violationData, violationLocation, violationAction, treated, paid;

	public String getViolationData() {
		return violationData;
	}

	public String getViolationLocation() {
		return violationLocation;
	}

	public String getViolationAction() {
		return violationAction;
	}

	public String getTreated() {
		return treated;
	}

	public String getPaid() {
		return paid;
	}
}
