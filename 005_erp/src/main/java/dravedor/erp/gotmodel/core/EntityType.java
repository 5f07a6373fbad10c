/*
 * Lists the kinds of GOT entity; stream() returns them as a fixed-size List in declaration order.
 */
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.List;

/**
 * GOT实体类型，名称即实体XML的根元素名
 */
public enum EntityType {
	Enum, DataType, Table, Form, MenuItem, Menu, Class, Report;

	public static List<EntityType> stream() {
		return Arrays.asList(values());
	}
}
