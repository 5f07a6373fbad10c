/*
 * Base for the per-element parsers. parser builds the entity reflectively from the subclass's type
 * argument and copies the common attributes and the element's XML; subclasses call super.parser
 * first, then read their own properties with the helpers here. Every property read finds the named
 * Property element through GOTDom4jUtils. Value helpers trim the text and map blank to a default,
 * and reference helpers return one trimmed attribute (innerid, refentityid or refinnerid) or null.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.util.GOTDom4jUtils;

import java.lang.reflect.ParameterizedType;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * <p>描述：Dom4j实体解析器基类，创建实体并填充id、name、createdLayer、modifiedLayer及实体XML，
 * 并提供读取Properties/Property的工具方法</p>
 *
 * @param <T> 解析得到的实体类型，默认由子类的泛型参数创建
 */
public abstract class Dom4jParserBase<T extends GOT_Entity> implements Dom4jParser<T> {

	@Override
	public T parser(Element element) {
		// newEntity already yields the concrete type, so subclasses can set their own fields on
		// the result without casting.
		T entity = newEntity(element);
		entity.id = getIdAttribute(element);
		entity.name = getNameAttribute(element);
		entity.createdLayer = element.attributeValue("createdLayer");
		entity.modifiedLayer = element.attributeValue("modifiedLayer");
		// Keeps the full serialized element, children included, as the entity's XML text.
		entity.entityXml = element.asXML();
		return entity;
	}

	/**
	 * 创建实体对象，默认取子类声明的泛型参数类型
	 */
	@SuppressWarnings("unchecked")
	protected T newEntity(Element element) {
		// Requires the concrete parser to extend Dom4jParserBase directly with a concrete class
		// argument, as in Dom4jEnumParser extending Dom4jParserBase<GOT_Enum>. A deeper subclass
		// or a type variable would not cast here, so such a parser must override newEntity.
		Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		try {
			// The entity class needs an accessible no-argument constructor; any reflective failure
			// is wrapped in ERPException with the class name.
			return clazz.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构造%s实例对象错误", clazz.getSimpleName()), e);
		}
	}

	String getIdAttribute(Element element) {
		return element.attributeValue("id");
	}

	String getNameAttribute(Element element) {
		return element.attributeValue("name");
	}

	/**
	 * @return 去除首尾空白的属性值，属性不存在时返回null
	 */
	String getPropertyValue(Element element, String propertyName) {
		String value = GOTDom4jUtils.getPropertyValue(element, propertyName);
		// Absent stays null so callers can tell it apart, while whitespace-only text becomes ""
		// and is treated as blank by the int, boolean and enum helpers.
		return value == null ? null : value.trim();
	}

	/**
	 * @return 属性引用的本实体内部节点ID（innerid）
	 */
	String getPropertyInnerId(Element element, String propertyName) {
		return getPropertyAttribute(element, propertyName, "innerid");
	}

	/**
	 * @return 属性引用的实体ID（refentityid）
	 */
	String getPropertyRefEntityId(Element element, String propertyName) {
		return getPropertyAttribute(element, propertyName, "refentityid");
	}

	/**
	 * @return 属性引用的其它实体内部节点ID（refinnerid）
	 */
	String getPropertyRefInnerId(Element element, String propertyName) {
		return getPropertyAttribute(element, propertyName, "refinnerid");
	}

	private String getPropertyAttribute(Element element, String propertyName, String attributeName) {
		Element property = GOTDom4jUtils.getProperty(element, propertyName);
		// trimToNull turns a missing or whitespace-only attribute into null, so callers only ever
		// test for null. For example, innerid="  " gives null.
		return property == null ? null : StringUtils.trimToNull(property.attributeValue(attributeName));
	}

	/**
	 * @return 整数属性值，为空时返回-1（表示取继承值）
	 */
	int getIntProperty(Element element, String propertyName) {
		String value = getPropertyValue(element, propertyName);
		// -1 is the sentinel for not set, which GOT_DataTypeDecimal and GOT_DataTypeString read as
		// inherit. " 12 " gives 12 after trimming, and non-numeric text throws
		// NumberFormatException.
		return StringUtils.isBlank(value) ? -1 : Integer.parseInt(value);
	}

	boolean getBooleanProperty(Element element, String propertyName, boolean defaultValue) {
		String value = getPropertyValue(element, propertyName);
		// Blank gives the default, but any non-blank text other than "true" (ignoring case), such
		// as "yes", gives false rather than the default.
		return StringUtils.isBlank(value) ? defaultValue : Boolean.parseBoolean(value);
	}

	/**
	 * @return 枚举属性值（忽略大小写），为空时返回默认值
	 */
	<E extends Enum<E>> E getEnumProperty(Element element, String propertyName, Class<E> enumClass, E defaultValue) {
		String value = getPropertyValue(element, propertyName);
		if (StringUtils.isBlank(value)) {
			return defaultValue;
		}
		// Matches constant names ignoring case, so "innerjoin" resolves to InnerJoin; the first
		// match in declaration order wins.
		for (E constant : enumClass.getEnumConstants()) {
			if (constant.name().equalsIgnoreCase(value)) {
				return constant;
			}
		}
		// Unknown text is an error rather than a fallback to the default. The message names the
		// element, its id, the property and the value.
		throw new ERPException(ERPExceptionType.ERROR, String.format("%s节点【%s】%s属性值无效：%s", element.getName(),
				getIdAttribute(element), propertyName, value));
	}

	boolean hasExtends(Element element) {
		// True when the Extends property has a non-blank refentityid.
		return getExtendsRefEntityId(element) != null;
	}

	String getExtendsRefEntityId(Element element) {
		return getPropertyRefEntityId(element, "Extends");
	}

	String getLabelProperty(Element element) {
		return getPropertyValue(element, "Label");
	}

	String getHelpTextProperty(Element element) {
		return getPropertyValue(element, "HelpText");
	}

	/**
	 * The int wrappers here and below return -1 for blank values, and the boolean wrappers default
	 * to false.
	 */
	int getDisplayLengthProperty(Element element) {
		return getIntProperty(element, "DisplayLength");
	}

	String getDefaultProperty(Element element) {
		return getPropertyValue(element, "Default");
	}

	int getStringSizeProperty(Element element) {
		return getIntProperty(element, "StringSize");
	}

	boolean getTrimProperty(Element element) {
		return getBooleanProperty(element, "Trim", false);
	}

	String getChangeCaseProperty(Element element) {
		return getPropertyValue(element, "ChangeCase");
	}

	String getRegularProperty(Element element) {
		return getPropertyValue(element, "Regular");
	}

	String getNotNullProperty(Element element) {
		return getPropertyValue(element, "NotNull");
	}

	boolean getShowZeroProperty(Element element) {
		return getBooleanProperty(element, "ShowZero", false);
	}

	boolean getThousandSeperatorProperty(Element element) {
		return getBooleanProperty(element, "ThousandSeperator", false);
	}

	int getNumOfDecimalsProperty(Element element) {
		return getIntProperty(element, "NumOfDecimals");
	}

	int getDisplayDecimalsProperty(Element element) {
		return getIntProperty(element, "DisplayDecimals");
	}

	String getDisplayStyleProperty(Element element) {
		return getPropertyValue(element, "DisplayStyle");
	}
}
