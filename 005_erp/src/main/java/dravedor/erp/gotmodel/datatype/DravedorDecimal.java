/*
 * Holds a BigDecimal kept at a fixed number of decimals, with null stored as zero. The count is
 * set once at construction, either from the GOT_DataTypeDecimal registered for the runtime
 * subclass or from a string. Every setValue then rescales with HALF_UP.
 */
package dravedor.erp.gotmodel.datatype;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeDecimal;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang.StringUtils;

/**
 * 小数类型值：按小数位数四舍五入，空值为0
 */
public class DravedorDecimal implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 小数位数，负数时不做舍入
	 */
	private final int numOfDecimals;

	private BigDecimal value;

	/**
	 * 设计器生成的DataType_X子类使用：小数位数取该类对应的小数数据类型
	 */
	public DravedorDecimal() {
		// The entity name comes from the runtime class, so constructing an unregistered class
		// throws.
		String dataTypeName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(getClass());
		GOT_DataTypeDecimal dataType = dataTypeName == null ? null
				: ObjectContainer.getInstance(GOTManager.class).getEntityByName(GOT_DataTypeDecimal.class, dataTypeName);
		if (dataType == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("类%s没有对应的小数数据类型", getClass().getName()));
		}
		this.numOfDecimals = dataType.getNumOfDecimals();
		setValue(null);
	}

	/**
	 * @param numOfDecimals 小数位数，为空时不做舍入
	 */
	public DravedorDecimal(BigDecimal value, String numOfDecimals) {
		// A blank count becomes -1, meaning no rounding; non-numeric text makes Integer.parseInt
		// throw.
		this.numOfDecimals = StringUtils.isBlank(numOfDecimals) ? -1 : Integer.parseInt(numOfDecimals.trim());
		setValue(value);
	}

	public BigDecimal getValue() {
		return value;
	}

	public void setValue(BigDecimal value) {
		if (value == null) {
			value = BigDecimal.ZERO;
		}
		// With 2 decimals, 1.235 becomes 1.24 and null becomes 0.00; with -1 the value keeps its
		// own scale.
		this.value = numOfDecimals < 0 ? value : value.setScale(numOfDecimals, RoundingMode.HALF_UP);
	}
}
