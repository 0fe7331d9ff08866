/*
 * Immutable value for one table row. findAll() builds it in constructor order, and values() reads
 * it back through the getters.
 */
package com.talratix.ytjj.entity;

// 记住的车辆：type 为号牌种类下拉框的位置，autoprompt 为 1 或 0
public class Car implements ListData {
	private int type, autoprompt;
	private String vin, number;

	public Car(int type, String vin, String number, int autoprompt) {
		this.type = type;
		this.vin = vin;
		this.number = number;
		this.autoprompt = autoprompt;
	}

	public int getType() {
		return type;
	}

	public String getVin() {
		return vin;
	}

	public String getNumber() {
		return number;
	}

	public int getAutoprompt() {
		return autoprompt;
	}
}
