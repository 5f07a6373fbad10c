/*
 * Form entity holding data sources and a flat list of design items. Everything is built as inner
 * classes so that ids can be resolved against the enclosing form. Dom4jFormParser fills the
 * fields. Each cross reference is stored as an id and resolved on every call: data sources through
 * getFormDataSource, and tables or fields through GOTManager obtained from ObjectContainer.
 * Results therefore follow whatever the manager holds at call time. Labels fall back step by step:
 * an editor uses its own label, then the bound table field, then the extended data type, then its
 * name.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.query.QueryAggregationType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * <p>描述：表单，包含数据源（FormDataSources）及界面设计（FormDesign）</p>
 * 数据源分为根数据源FormDataSourceRoot及连接到其它数据源的FormDataSourceJoin
 */
public class GOT_Form extends GOT_Entity {

	/**
	 * Part shared by root and join data sources. The table, fields and relation are as parsed from
	 * one FormDataSource element.
	 */
	public class FormDataSource {
		String id;
		String name;
		String createdLayer;
		/**
		 * 数据源关联表的实体ID
		 */
		String table_refid;
		GOT_Property_FormDataSourceType formDataSourceType;
		/**
		 * Fields in XML order; the name and table-field lookups below return the first match.
		 */
		List<FormDataSourceField> dataSourceFields = new ArrayList<>();
		FormDataSourceRelation formDataSourceRelation;

		public class FormDataSourceField {
			String id;
			String name;
			String createdLayer;
			/**
			 * 关联表字段的ID
			 */
			String field_refid;
			/**
			 * Field属性值：表字段名称，维度字段的数组项为"字段.数组项"
			 */
			String fieldValue;
			String label;
			boolean fetch;
			/**
			 * 聚集数据源中该字段的聚集方式，非聚集字段为null
			 */
			QueryAggregationType aggregateType;

			public String getName() {
				return name;
			}

			public String getCreatedLayer() {
				return createdLayer;
			}

			/**
			 * Resolves field_refid in the data source's table on each call; returns null when that
			 * table is not loaded.
			 */
			public GOT_Table.TableField getRefTableField() {
				GOT_Table table = getRefTable();
				return table == null ? null : table.getTableField(field_refid);
			}

			/**
			 * @return 字段数据类型，维度字段的数组项取数组项引用数据类型的类型
			 */
			public DravedorDataType getDataType() {
				GOT_Table.TableField tableField = getRefTableField();
				// For a component field, fieldValue carries the array item after the field name
				// and a dot. For example, field Dim with fieldValue "Dim.Color": length 9 is
				// greater than 3, substring(4) gives "Color", and the type comes from that item's
				// referenced string data type. A fieldValue equal to the field name uses the
				// field's own type.
				if (tableField instanceof GOT_Table.TableFieldComponent && fieldValue.length() > tableField.getName().length()) {
					String arrayItem = fieldValue.substring(tableField.getName().length() + 1);
					return ((GOT_Table.TableFieldComponent) tableField).getDataTypeArrayItem(arrayItem).getRefDataType()
							.getDravedorDataType();
				}
				return tableField.getDravedorDataType();
			}

			/**
			 * @return 标题，为空时取关联表字段的标题
			 */
			public String getLabel() {
				// Falls back to the table field's label, which needs field_refid to resolve in a
				// loaded table.
				return StringUtils.isNotBlank(label) ? label : getRefTableField().getLabel();
			}

			/**
			 * @return 是否查询该字段
			 */
			public boolean isFetch() {
				return fetch;
			}

			public QueryAggregationType getAggregateType() {
				return aggregateType;
			}
		}

		/**
		 * 数据源与其连接数据源（JoinSource）之间的关联
		 */
		public class FormDataSourceRelation {
			String id;
			String name;
			List<FormDataSourceRelationItem> items = new ArrayList<>();

			public abstract class FormDataSourceRelationItem {
				String id;
				String name;

				public String getId() {
					return id;
				}

				public String getName() {
					return name;
				}
			}

			/**
			 * 本数据源字段 = 连接数据源字段
			 */
			public class FormDataSourceRelationItemNormal extends FormDataSourceRelationItem {
				String field_refid;
				String fieldName;
				String parentTable_refid;
				String parentField_refid;
				String parentFieldName;

				/**
				 * The local side is looked up in this data source's own table, while the parent
				 * side uses the table id stored with the item.
				 */
				public GOT_Table.TableField getRefTableField() {
					return getRefTable().getTableField(field_refid);
				}

				public String getFieldName() {
					return fieldName;
				}

				public GOT_Table.TableField getRefParentTableField() {
					return getTableField(parentTable_refid, parentField_refid);
				}

				public String getParentFieldName() {
					return parentFieldName;
				}
			}

			/**
			 * 本数据源字段 = 固定值
			 */
			public class FormDataSourceRelationItemFixed extends FormDataSourceRelationItem {
				String field_refid;
				String value;

				public GOT_Table.TableField getRefTableField() {
					return getRefTable().getTableField(field_refid);
				}

				public String getValue() {
					return value;
				}
			}

			/**
			 * 连接数据源字段 = 固定值
			 */
			public class FormDataSourceRelationItemParentFixed extends FormDataSourceRelationItem {
				String parentTable_refid;
				String parentField_refid;
				String value;

				public GOT_Table.TableField getRefParentTableField() {
					return getTableField(parentTable_refid, parentField_refid);
				}

				public String getValue() {
					return value;
				}
			}
		}

		public String getId() {
			return id;
		}

		public String getName() {
			return name;
		}

		public GOT_Property_FormDataSourceType getFormDataSourceType() {
			return formDataSourceType;
		}

		/**
		 * Fetched from GOTManager on each call; null when table_refid is not loaded.
		 */
		public GOT_Table getRefTable() {
			return ObjectContainer.getInstance(GOTManager.class).getTable(table_refid);
		}

		public List<FormDataSourceField> getDataSourceFields() {
			return dataSourceFields;
		}

		public FormDataSourceField getDataSourceFieldByName(String fieldName) {
			// Returns the first field with that name, or null.
			return dataSourceFields.stream().filter(field -> field.name.equals(fieldName)).findFirst().orElse(null);
		}

		public FormDataSourceField getDataSourceFieldByTableFieldId(String tableFieldId) {
			// Calls equals on the argument, so tableFieldId must not be null; fields with no
			// reference simply do not match.
			return dataSourceFields.stream().filter(field -> tableFieldId.equals(field.field_refid)).findFirst()
					.orElse(null);
		}

		public List<FormDataSourceRelation.FormDataSourceRelationItem> getFormDataSourceRelationItems() {
			// Empty when no relation element was parsed, so callers can iterate without a null
			// check. Otherwise it returns the live items list.
			return formDataSourceRelation == null ? Collections.emptyList() : formDataSourceRelation.items;
		}
	}

	/**
	 * 根数据源
	 */
	public class FormDataSourceRoot extends FormDataSource {
		boolean reverse;
		/**
		 * 默认排序索引ID（关联表内部节点），为空时取表的默认排序索引
		 */
		String defaultOrderBy_refid;
		/**
		 * 链接的其它数据源组的数据源ID及链接方式（Active、Delayed、Passive），无链接时为null及""
		 */
		String linkSource_refid;
		/**
		 * Starts as "" and is set, together with linkSource_refid, only for a root that links to
		 * another group.
		 */
		String linkType = "";
		/**
		 * 行列转置数据源的转置列、聚集列及聚集方式
		 */
		String pivotColumn;
		String pivotAggregatedColumn;
		QueryAggregationType pivotAggregatedType;

		public FormDataSource getLinkSource() {
			// Resolves the linked data source within this form; null when there is no link or no
			// data source has that id.
			return linkSource_refid == null ? null : getFormDataSource(linkSource_refid);
		}

		public String getLinkType() {
			return linkType;
		}

		public String getPivotColumn() {
			return pivotColumn;
		}

		public String getPivotAggregatedColumn() {
			return pivotAggregatedColumn;
		}

		public QueryAggregationType getPivotAggregatedType() {
			return pivotAggregatedType;
		}

		/**
		 * @return 是否按默认排序索引的反方向排序
		 */
		public boolean isReverse() {
			return reverse;
		}

		public GOT_Table.TableIndex getDefaultOrderByRefTableIndex() {
			GOT_Table table = getRefTable();
			// A non-blank defaultOrderBy_refid selects that index of the referenced table;
			// otherwise the table's default order applies. Both paths need the table to resolve.
			return StringUtils.isNotBlank(defaultOrderBy_refid) ? table.getTableIndex(defaultOrderBy_refid)
					: table.getDefaultOrderBy();
		}
	}

	/**
	 * 连接到其它数据源（JoinSource）的数据源
	 */
	public class FormDataSourceJoin extends FormDataSource {
		String joinSource_refid;
		GOT_Property_JoinType joinType;

		public GOT_Property_JoinType getJoinType() {
			return joinType;
		}

		public FormDataSource getJoinSource() {
			// Resolves within this form; null when no data source has that id.
			return getFormDataSource(joinSource_refid);
		}
	}

	public class FormDesign {
		/**
		 * 全部FormItem，按XML中的先后顺序
		 */
		List<FormItem> formItems = new ArrayList<>();

		public class FormItem {
			String id;
			String name;
			/**
			 * FormItem的type属性，如String、Button、Group
			 */
			String type;
			String createdLayer;

			public String getId() {
				return id;
			}

			public String getName() {
				return name;
			}

			public String getCreatedLayer() {
				return createdLayer;
			}
		}

		/**
		 * 编辑器，绑定数据源字段（Extends引用表及表字段）或数据类型（Extends引用数据类型）
		 */
		public class FormItem_Editor extends FormItem {
			String label;
			String dataSource_refid;
			String extends_refentityid;
			String extends_refinnerid;

			/**
			 * @return 标题，为空时取绑定字段或数据类型的标题，仍为空时返回名称
			 */
			public String getLabel() {
				// Label chain: own label, then the bound table field's label, then the extended
				// data type's label, then the item name.
				if (StringUtils.isNotBlank(label)) {
					return label;
				}
				GOT_Table.TableField tableField = getRefTableField();
				if (tableField != null) {
					return tableField.getLabel();
				}
				// Only data type entities supply a label here. An Extends naming a table with no
				// inner id falls through to the name.
				GOT_Entity extendsEntity = extends_refentityid == null ? null
						: ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refentityid);
				if (extendsEntity instanceof GOT_DataType) {
					return ((GOT_DataType) extendsEntity).getLabel();
				}
				return name;
			}

			public DravedorDataType getDataType() {
				// The type comes from the item's type attribute, not from the bound field.
				return DravedorDataType.getEnum(type);
			}

			public String getExtendsRefEntityId() {
				return extends_refentityid;
			}

			public FormDataSource getRefDataSource() {
				return getFormDataSource(dataSource_refid);
			}

			GOT_Table.TableField getRefTableField() {
				// Without an inner id, Extends names an entity rather than a field, so no table
				// field is looked up.
				return extends_refinnerid == null ? null : getTableField(extends_refentityid, extends_refinnerid);
			}
		}

		public class FormItem_EditorString extends FormItem_Editor {
			GOT_Property_Boolean validateLookup;

			/**
			 * @return 是否校验查询弹出框输入值
			 */
			public GOT_Property_Boolean getValidateLookup() {
				return validateLookup;
			}
		}

		public class FormItem_ButtonBase extends FormItem {
			String label;

			public String getLabel() {
				// A blank label falls back to the button's name.
				return StringUtils.isNotBlank(label) ? label : name;
			}
		}

		public class FormItem_Plugin extends FormItem {
			GOT_Property_PluginType pluginType;
			String dataSource_refid;
			String dataColumn_refinnerid;

			public GOT_Property_PluginType getPluginType() {
				return pluginType;
			}

			public FormDataSource getRefDataSource() {
				return getFormDataSource(dataSource_refid);
			}

			/**
			 * @return 数据列（DataColumn）对应的数据源表字段
			 */
			public GOT_Table.TableField getDataColumnRefTableField() {
				FormDataSource dataSource = getRefDataSource();
				// Needs both a resolvable data source and a column id; the column is then looked
				// up in that data source's table.
				return dataSource == null || dataColumn_refinnerid == null ? null
						: dataSource.getRefTable().getTableField(dataColumn_refinnerid);
			}
		}

		public List<FormItem> getFormItems() {
			return formItems;
		}

		public FormItem getFormItemByName(String formItemName) {
			// Returns the first item with that name, or null.
			return formItems.stream().filter(formItem -> formItem.name.equals(formItemName)).findFirst().orElse(null);
		}

		public <T> List<T> getFormItemsByType(Class<T> formItemClass) {
			// Filters by runtime class, so asking for FormItem_Editor also returns
			// FormItem_EditorString items, in formItems order.
			return formItems.stream().filter(formItemClass::isInstance).map(formItemClass::cast)
					.collect(Collectors.toList());
		}
	}

	String formTitle;

	GOT_Property_FormType formType;

	List<FormDataSource> formDataSources = new ArrayList<>();

	FormDesign formDesign = new FormDesign();

	@Override
	public EntityType getEntityType() {
		return EntityType.Form;
	}

	/**
	 * @return 表单标题，为空时返回名称
	 */
	public String getFormTitle() {
		// A blank title falls back to the form name.
		return StringUtils.isNotBlank(formTitle) ? formTitle : name;
	}

	public GOT_Property_FormType getFormType() {
		return formType;
	}

	/**
	 * @return 全部数据源，按XML中的先后顺序
	 */
	public List<FormDataSource> getFormDataSources() {
		return formDataSources;
	}

	public FormDataSource getFormDataSource(String dataSourceId) {
		// Linear search in XML order returning the first id match or null; link, join, editor and
		// plugin references all resolve through here.
		return formDataSources.stream().filter(dataSource -> dataSource.id.equals(dataSourceId)).findFirst()
				.orElse(null);
	}

	public FormDataSource getFormDataSourceByName(String dataSourceName) {
		return formDataSources.stream().filter(dataSource -> dataSource.name.equals(dataSourceName)).findFirst()
				.orElse(null);
	}

	public FormDesign getFormDesign() {
		return formDesign;
	}

	/**
	 * Looks up a field in any table by ids through GOTManager; null when the table is not loaded.
	 */
	private static GOT_Table.TableField getTableField(String tableId, String fieldId) {
		GOT_Table table = ObjectContainer.getInstance(GOTManager.class).getTable(tableId);
		return table == null ? null : table.getTableField(fieldId);
	}
}
