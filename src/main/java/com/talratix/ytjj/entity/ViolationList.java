/*
 * Mirrors the reply's inner object. When that object has no data key, getData() returns null.
 */
package com.talratix.ytjj.entity;

import java.util.List;

// 查询结果：状态与违章列表
public class ViolationList {
	private String status;
	private List<Violation> data;

	public String getStatus() {
		return status;
	}

	public List<Violation> getData() {
		return data;
	}
}
