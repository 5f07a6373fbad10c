/*
 * Builds a GOT_Table model from a dom4j "Table" element, reading the table's own properties first
 * and then its fields, indexes and field groups, in that order. Each TableField child is sent by
 * its "type" attribute to one of a fixed list of inner field parsers. Those parsers form a chain:
 * the base parser creates the field by reflection and fills identity and label, the complex parser
 * adds editing and display properties, and each concrete parser adds the properties of its own
 * type. Property-reading helpers come from Dom4jParserBase. An unknown field type, or enum text
 * that matches no constant, stops parsing with an exception.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableField;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBlob;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldBoolean;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldClob;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComplex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldComponent;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDate;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDateTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldDecimal;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldEnum;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldGroup;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldGroupItem;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldLong;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldString;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableFieldTime;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex;
import dravedor.erp.gotmodel.gotnode.GOT_Table.TableIndex.TableIndexItem;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

public class Dom4jTableParser extends Dom4jParserBase<GOT_Table> {

	@Override
	public boolean supports(Element element) {
		// Matching is by exact, case-sensitive element name; a null element yields false rather
		// than an exception.
		if (element != null && "Table".equals(element.getName())) {
			return true;
		}
		return false;
	}

	@Override
	public GOT_Table parser(Element element) {
		// The base parser supplies the GOT_Table instance, and the steps below fill in its
		// table-specific properties.
		GOT_Table table = super.parser(element);
		table.label = getLabelProperty(element);
		table.defaultOrderBy_refid = getPropertyInnerId(element, "DefaultOrderBy");
		// Boolean.parseBoolean is true only for "true" in any case, so missing or other text
		// leaves the table non-temporary.
		table.temporary = Boolean.parseBoolean(getPropertyValue(element, "Temporary"));
		String recordCMText = getPropertyValue(element, "RecordCM");
		// Enum.valueOf needs the exact constant name and throws IllegalArgumentException
		// otherwise, so RecordCM, and TableType below, must always hold valid text, unlike
		// LineNumFilter.
		table.recordCM = GOT_Property_RecordCM.valueOf(recordCMText);
		String lineNumFilterText = getPropertyValue(element, "LineNumFilter");
		// The LineNumFilter reference is resolved only when the property has text, while
		// DefaultOrderBy above is resolved unconditionally.
		if(StringUtils.isNotBlank(lineNumFilterText)) {
			table.lineNumFilter_refid = getPropertyInnerId(element, "LineNumFilter");
		}
		String tableTypeText = getPropertyValue(element, "TableType");
		table.tableType = GOT_Property_TableType.valueOf(tableTypeText);

		// The XPath is relative to this Table element, so only its own TableFields wrapper is
		// read, and document order becomes the order of tableFields.
		List<Element> tableFieldElements = element.selectNodes("./TableFields/TableField");
		for (Element tableFieldElement : tableFieldElements) {
			// Throws ERPException when no registered parser matches the field's type attribute.
			TableFieldParser<? extends TableField> tableFieldParser = getTableFieldParser(tableFieldElement);
			// The table is passed in so the new field can be constructed against it.
			TableField tableField = tableFieldParser.parser(tableFieldElement, table);
			table.tableFields.add(tableField);
		}

		List<Element> tableIndexElements = element.selectNodes("./TableIndexes/TableIndex");
		for (Element tableIndexElement : tableIndexElements) {
			// TableIndex is an inner class of GOT_Table, so it is created through table.new and
			// stays bound to this table, and each TableIndexItem is likewise bound to its index.
			TableIndex tableIndex = table.new TableIndex();
			tableIndex.id = getIdAttribute(tableIndexElement);
			tableIndex.name = getNameAttribute(tableIndexElement);
			tableIndex.unique = Boolean.parseBoolean(getPropertyValue(tableIndexElement, "Unique"));
			// elements(...) returns direct children only, and the item order in the document is
			// kept as the order of index items.
			List<Element> tableIndexItemElements = tableIndexElement.elements("TableIndexItem");
			for (Element tableIndexItemElement : tableIndexItemElements) {
				TableIndexItem tableIndexItem = tableIndex.new TableIndexItem();
				tableIndexItem.id = getIdAttribute(tableIndexItemElement);
				tableIndexItem.name = getNameAttribute(tableIndexItemElement);
				tableIndexItem.field_refid = getPropertyInnerId(tableIndexItemElement, "Field");
				tableIndexItem.arrayItem = getPropertyValue(tableIndexItemElement, "ArrayItem");
				String sortOrderText = getPropertyValue(tableIndexItemElement, "SortOrder");
				// SortOrder text must name a GOT_Property_SortOrder constant exactly, or valueOf
				// throws.
				tableIndexItem.sortOrder = GOT_Property_SortOrder.valueOf(sortOrderText);
				tableIndex.items.add(tableIndexItem);
			}
			table.tableIndexes.add(tableIndex);
		}
		
		List<Element> tableFieldGroupElements = element.selectNodes("./TableFieldGroups/TableFieldGroup");
		for(Element tableFieldGroupElement : tableFieldGroupElements) {
			TableFieldGroup tableFieldGroup = table.new TableFieldGroup();
			tableFieldGroup.id = getIdAttribute(tableFieldGroupElement);
			tableFieldGroup.name = getNameAttribute(tableFieldGroupElement);
			tableFieldGroup.label = getLabelProperty(tableFieldGroupElement);

			// Each group item references a field by inner id through "Field" and is created with
			// table.new, because TableFieldGroupItem belongs to the table rather than to the
			// group.
			List<Element> tableFieldGroupItemElements = tableFieldGroupElement.elements("TableFieldGroupItem");
			for(Element tableFieldGroupItemElement :tableFieldGroupItemElements) {
				TableFieldGroupItem tableFieldGroupItem = table.new TableFieldGroupItem();
				tableFieldGroupItem.id = getIdAttribute(tableFieldGroupItemElement);
				tableFieldGroupItem.name = getNameAttribute(tableFieldGroupItemElement);
				tableFieldGroupItem.field_refid= getPropertyInnerId(tableFieldGroupItemElement, "Field");
				tableFieldGroup.items.add(tableFieldGroupItem);
			}
			table.tableFieldGroups.add(tableFieldGroup);
		}
		
		return table;
	}

	

	/**
	 * Base of the field-parser chain: each subclass states which type attribute it handles and may
	 * override parser, calling super first so shared properties are filled before type-specific
	 * ones.
	 */
	private abstract class TableFieldParser<T extends TableField> {
		private Class<T> clazz;

		/**
		 * The reflection works only when the concrete parser directly extends a parameterized
		 * parser class whose first type argument is the field class. For example, TypeString's
		 * superclass is TableFieldComplexParser<TableFieldString>, which gives TableFieldString.
		 */
		TableFieldParser() {
			// concrete field class taken from the subclass's generic type argument
			clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		}

		/**
		 * A match needs both the element name TableField and a type attribute equal to
		 * getSupportType. For example, type="DateTime" matches only TypeDateTime, because the
		 * comparison is exact and "Date" is a different string.
		 */
		final boolean supports(Element tableFieldElement) {
			if (tableFieldElement != null && "TableField".equals(tableFieldElement.getName())
					&& tableFieldElement.attributeValue("type").equals(getSupportType(tableFieldElement))) {
				return true;
			}
			return false;
		}

		protected abstract String getSupportType(Element tableFieldElement);

		/**
		 * newInstance gets the table as its only argument, so the first public constructor of the
		 * field class must take just the owning GOT_Table. getConstructors returns no guaranteed
		 * order, so this is dependable only when there is one public constructor. Reflection
		 * failures are wrapped in an ERPException that names the field class.
		 */
		private T newTableField(Element element, GOT_Table table) {
			try {
				T tableField = (T) clazz.getConstructors()[0].newInstance(table);
				tableField.id = getIdAttribute(element);
				tableField.name = getNameAttribute(element);
				// Layer attributes are copied as raw text, and dom4j's attributeValue gives null
				// when the attribute is absent.
				tableField.createdLayer = element.attributeValue("createdLayer");
				tableField.modifiedLayer = element.attributeValue("modifiedLayer");
				return tableField;
			} catch (InstantiationException | IllegalAccessException | IllegalArgumentException
					| InvocationTargetException | SecurityException e) {
				throw new ERPException(String.format("构造%s实例对象错误", clazz.getSimpleName()), e);
			}
		}

		T parser(Element tableFieldElement, GOT_Table table) {
			T tableField = newTableField(tableFieldElement, table);
			// extends_refid stays unset unless the element declares an extension.
			if (hasExtends(tableFieldElement)) {
				tableField.extends_refid = getExtendsRefEntityId(tableFieldElement);
			}
			tableField.label = getLabelProperty(tableFieldElement);
			return tableField;
		}
	}

	/**
	 * Adds the properties shared by editable value types. super runs first, so creation, id, name
	 * and label are already set. AllowEdit must hold an exact GOT_Property_AllowEdit constant
	 * name.
	 */
	private abstract class TableFieldComplexParser<T extends TableFieldComplex> extends TableFieldParser<T> {
		@Override
		public T parser(Element tableFieldElement, GOT_Table table) {
			T tableField = super.parser(tableFieldElement, table);
			tableField.helpText = getHelpTextProperty(tableFieldElement);
			tableField.displayLength = getDisplayLengthProperty(tableFieldElement);
			tableField.defaultValue = getDefaultProperty(tableFieldElement);
			String allowEditText = getPropertyValue(tableFieldElement, "AllowEdit");
			tableField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEditText);
			return tableField;
		}
	}

	private class TypeString extends TableFieldComplexParser<TableFieldString> {
		protected String getSupportType(Element tableFieldElement) {
			return "String";
		}

		@Override
		public TableFieldString parser(Element tableFieldElement, GOT_Table table) {
			TableFieldString tableField = super.parser(tableFieldElement, table);
			tableField.stringSize = getStringSizeProperty(tableFieldElement);
			tableField.trim = getTrimProperty(tableFieldElement);
			tableField.changeCase = getChangeCaseProperty(tableFieldElement);
			tableField.regular = getRegularProperty(tableFieldElement);
			// NotNull is false unless the property text is "true" in some case.
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			// FilterField is resolved unconditionally here, whereas the table's LineNumFilter is
			// guarded by a blank check.
			tableField.filterField_refid = getPropertyInnerId(tableFieldElement, "FilterField");
			return tableField;
		}
	}

	private class TypeLong extends TableFieldComplexParser<TableFieldLong> {
		protected String getSupportType(Element tableFieldElement) {
			return "Long";
		}

		@Override
		public TableFieldLong parser(Element tableFieldElement, GOT_Table table) {
			TableFieldLong tableField = super.parser(tableFieldElement, table);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.showZero = getShowZeroProperty(tableFieldElement);
			tableField.thousandSeperator = getThousandSeperatorProperty(tableFieldElement);
			return tableField;
		}

	}

	/**
	 * Clob and Blob fields get only the base properties: identity, layers, extension reference and
	 * label, with no help text, default or AllowEdit.
	 */
	private class TypeClob extends TableFieldParser<TableFieldClob> {
		protected String getSupportType(Element tableFieldElement) {
			return "Clob";
		}
	}

	private class TypeBlob extends TableFieldParser<TableFieldBlob> {
		protected String getSupportType(Element tableFieldElement) {
			return "Blob";
		}
	}

	private class TypeDecimal extends TableFieldComplexParser<TableFieldDecimal> {
		protected String getSupportType(Element tableFieldElement) {
			return "Decimal";
		}

		@Override
		public TableFieldDecimal parser(Element tableFieldElement, GOT_Table table) {
			TableFieldDecimal tableField = super.parser(tableFieldElement, table);
			tableField.numOfDecimals = getNumOfDecimalsProperty(tableFieldElement);
			String roundOffText = getPropertyValue(tableFieldElement, "RoundOff");
			// RoundOff is optional: blank text maps to GOT_Property_RoundOff.Empty instead of
			// reaching valueOf, which would throw for blank text.
			if (StringUtils.isNotBlank(roundOffText)) {
				tableField.roundOff = GOT_Property_RoundOff.valueOf(roundOffText);
			} else {
				tableField.roundOff = GOT_Property_RoundOff.Empty;
			}
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.showZero = getShowZeroProperty(tableFieldElement);
			tableField.thousandSeperator = getThousandSeperatorProperty(tableFieldElement);
			tableField.displayDecimals = getDisplayDecimalsProperty(tableFieldElement);
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}

	}

	/**
	 * Date, Time and DateTime read the same extra properties: regular, notNull and displayStyle.
	 */
	private class TypeDate extends TableFieldComplexParser<TableFieldDate> {
		protected String getSupportType(Element tableFieldElement) {
			return "Date";
		}

		@Override
		public TableFieldDate parser(Element tableFieldElement, GOT_Table table) {
			TableFieldDate tableField = super.parser(tableFieldElement, table);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}
	}

	private class TypeTime extends TableFieldComplexParser<TableFieldTime> {
		protected String getSupportType(Element tableFieldElement) {
			return "Time";
		}

		@Override
		public TableFieldTime parser(Element tableFieldElement, GOT_Table table) {
			TableFieldTime tableField = super.parser(tableFieldElement, table);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}
	}

	private class TypeDateTime extends TableFieldComplexParser<TableFieldDateTime> {
		protected String getSupportType(Element tableFieldElement) {
			return "DateTime";
		}

		@Override
		public TableFieldDateTime parser(Element tableFieldElement, GOT_Table table) {
			TableFieldDateTime tableField = super.parser(tableFieldElement, table);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.notNull = Boolean.parseBoolean(getNotNullProperty(tableFieldElement));
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}
	}

	/**
	 * Boolean adds only displayStyle and reads no NotNull or Regular.
	 */
	private class TypeBoolean extends TableFieldComplexParser<TableFieldBoolean> {
		protected String getSupportType(Element tableFieldElement) {
			return "Boolean";
		}

		@Override
		public TableFieldBoolean parser(Element tableFieldElement, GOT_Table table) {
			TableFieldBoolean tableField = super.parser(tableFieldElement, table);
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}
	}

	private class TypeEnum extends TableFieldComplexParser<TableFieldEnum> {
		protected String getSupportType(Element tableFieldElement) {
			return "Enum";
		}

		@Override
		public TableFieldEnum parser(Element tableFieldElement, GOT_Table table) {
			TableFieldEnum tableField = super.parser(tableFieldElement, table);
			String sourceText = getPropertyValue(tableFieldElement, "Source");
			// Source must match a GOT_Property_EnumSource constant name exactly, and Enum fields
			// read no NotNull.
			tableField.enumSource = GOT_Property_EnumSource.valueOf(sourceText);
			tableField.regular = getRegularProperty(tableFieldElement);
			tableField.displayStyle = getDisplayStyleProperty(tableFieldElement);
			return tableField;
		}
	}
	
	/**
	 * Component fields skip TableFieldComplexParser, so they read AllowEdit themselves and get no
	 * help text, display length or default value.
	 */
	private class TypeComponent extends TableFieldParser<TableFieldComponent> {
		protected String getSupportType(Element tableFieldElement) {
			return "Component";
		}

		TableFieldComponent parser(Element tableFieldElement, GOT_Table table) {
			TableFieldComponent tableField = super.parser(tableFieldElement, table);
			String allowEditText = getPropertyValue(tableFieldElement, "AllowEdit");
			tableField.allowEdit = GOT_Property_AllowEdit.valueOf(allowEditText);
			tableField.filterField_refid = getPropertyInnerId(tableFieldElement, "FilterField");
			return tableField;
		}
	}


	/**
	 * Holds one instance of each concrete parser. The initializer below runs after this field is
	 * assigned, because Java applies field initializers and instance initializer blocks in source
	 * order. Each parser is an inner class bound to this Dom4jTableParser and uses its inherited
	 * helpers.
	 */
	private List<TableFieldParser<? extends TableField>> tableFieldParsers = new ArrayList<>();
	{
		// A new field type needs a parser registered here. Every support type is a distinct
		// string, so at most one parser matches, and list order only affects how many parsers are
		// tried.
		tableFieldParsers.add(new TypeString());
		tableFieldParsers.add(new TypeLong());
		tableFieldParsers.add(new TypeDecimal());
		tableFieldParsers.add(new TypeDate());
		tableFieldParsers.add(new TypeTime());
		tableFieldParsers.add(new TypeDateTime());
		tableFieldParsers.add(new TypeBoolean());
		tableFieldParsers.add(new TypeEnum());
		tableFieldParsers.add(new TypeClob());
		tableFieldParsers.add(new TypeBlob());
		tableFieldParsers.add(new TypeComponent());
	}

	/**
	 * A linear scan returns the first parser whose supports is true. For example, type="Decimal"
	 * fails TypeString and TypeLong and then matches TypeDecimal. With no match it throws an
	 * ERPException that names the unhandled type.
	 */
	private TableFieldParser<? extends TableField> getTableFieldParser(Element tableFieldElement) {
		for (TableFieldParser<? extends TableField> tableFieldParser : this.tableFieldParsers) {
			if (tableFieldParser.supports(tableFieldElement)) {
				return tableFieldParser;
			}
		}
		throw new ERPException(String.format("%s类型字段未配置解析器", tableFieldElement.attributeValue("type")));
	}
}
