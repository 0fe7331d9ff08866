package com.talratix.ytjj.entity;

// 数据库列表项
public interface ListData {
}
