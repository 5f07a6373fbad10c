/*
 * Declares only a serialVersionUID, giving component value types a common serializable supertype.
 */
package dravedor.erp.gotmodel.datatype;

import java.io.Serializable;

/**
 * 组合（维度）数据类型基类：设计器为每个Component数据类型生成DataType_X子类，
 * 每个数组项对应一对get/set方法（表记录通过反射读写，castToMap按get方法转成Map）
 */
public abstract class DravedorComponent implements Serializable {

	private static final long serialVersionUID = 1L;
}
