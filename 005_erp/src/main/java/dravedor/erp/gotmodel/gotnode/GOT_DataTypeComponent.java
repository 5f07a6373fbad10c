/*
 * Data type made of array items, each pointing by id to a string data type. An item's label and
 * referenced type are resolved through GOTManager each time they are requested, so the referenced
 * type must be loaded when they are read.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>描述：维度（Component）数据类型，由引用字符串数据类型的数组项组成</p>
 */
public class GOT_DataTypeComponent extends GOT_DataType {

	public class DataTypeArrayItem {
		String id;
		String name;
		String label;
		/**
		 * 数组项引用的字符串数据类型ID
		 */
		String refDataType_refid;

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		/**
		 * @return 标题，为空时取引用数据类型的标题
		 */
		public String getLabel() {
			// A blank label falls back to the referenced string data type's label.
			return StringUtils.isNotBlank(label) ? label : getRefDataType().getLabel();
		}

		public GOT_DataTypeString getRefDataType() {
			// The cast assumes the reference names a string data type; an id of another data type
			// kind would throw ClassCastException.
			return (GOT_DataTypeString) ObjectContainer.getInstance(GOTManager.class).getDataType(refDataType_refid);
		}
	}

	List<DataTypeArrayItem> arrayItems = new ArrayList<>();

	@Override
	public DravedorDataType getDravedorDataType() {
		return DravedorDataType.TypeComponent;
	}

	public List<DataTypeArrayItem> getArrayItems() {
		return arrayItems;
	}

	/**
	 * @return 引用指定字符串数据类型的数组项，不存在时返回null
	 */
	public DataTypeArrayItem getArrayItemByRefDataType(GOT_DataTypeString dataType) {
		// Returns the first item whose reference equals the given type's id, comparing ids rather
		// than instances.
		return arrayItems.stream().filter(arrayItem -> dataType.getId().equals(arrayItem.refDataType_refid)).findFirst()
				.orElse(null);
	}
}
