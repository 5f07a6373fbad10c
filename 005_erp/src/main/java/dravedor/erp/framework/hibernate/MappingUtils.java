/*
 * Builds Hibernate XML mapping documents for GOT table entities at run time and works out the
 * entity names those mappings use. generateMapping first finds the table's generated Java class.
 * validateMappingClass then checks that class for a public getter and setter for each
 * non-component field, with getTableFieldJavaType giving each setter's parameter type. Only after
 * that does it emit the class, id, version and per-field property or component elements. Table and
 * data type metadata, hosting layers and class lookups come from singletons obtained through
 * ObjectContainer.
 */
package dravedor.erp.framework.hibernate;

import dravedor.erp.framework.core.LayerClassLocator;
import dravedor.erp.framework.core.LayerClassType;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.hibernate.usertype.BlobByteArrayType;
import dravedor.erp.framework.hibernate.usertype.ClobStringType;
import dravedor.erp.framework.hibernate.usertype.DateType;
import dravedor.erp.framework.hibernate.usertype.TimeType;
import dravedor.erp.framework.hibernate.usertype.TimestampType;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataType;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeComponent;
import dravedor.erp.gotmodel.gotnode.GOT_DataTypeString;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.table.DatabaseHelper;
import dravedor.erp.gotmodel.table.DravedorRecord;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class MappingUtils {
	/**
	 * 生成表的hibernate映射文件
	 * @param tableEntity 表实体
	 * @return
	 */
	public static InputStream generateMapping(GOT_Table tableEntity){
		
		// The class is looked up by the table's GOT name under the Table layer class type; if none
		// is found, validateMappingClass fails with the table name.
		Class<?> tableClass = ObjectContainer.getInstance(LayerClassLocator.class).getLayerClass(LayerClassType.Table, tableEntity.getName());
		//验证
		validateMappingClass(tableEntity, tableClass);
		
		//创建文档对象
		Document document = DocumentHelper.createDocument();
		
		//添加文档type
		document.addDocType("hibernate-mapping", "-//Hibernate/Hibernate Mapping DTD//EN", "http://hibernate.sourceforge.net/hibernate-mapping-3.0.dtd");
		
		//添加元素hibernate-mapping
		Element root = document.addElement("hibernate-mapping");
		
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		
		//添加元素class
		Element classElement = root.addElement("class");
		// The entity name has every dot turned into an underscore, while the physical table name
		// comes separately from DatabaseHelper.
		String mappingEntityName = getMappingEntityName(tableEntity.getName());
		String dbTableName = DatabaseHelper.getTableName(tableEntity.getName());
		classElement.addAttribute("name",tableClass.getName());
		classElement.addAttribute("entity-name", mappingEntityName);
		classElement.addAttribute("table",dbTableName);
		// Optimistic locking relies on the RecVersion version element declared below; lazy=false
		// makes Hibernate load instances directly instead of through proxies.
		classElement.addAttribute("optimistic-lock", "version");
		classElement.addAttribute("lazy", "false");
		classElement.addElement("meta").addAttribute("attribute", "sync-VO").setText("false");
		classElement.addElement("meta").addAttribute("attribute", "sync-DAO").setText("false");
		//添加子元素id
		Element id = classElement.addElement("id");
		id.addAttribute("name", "RecId");
		id.addAttribute("type", "long");
		Element generator = id.addElement("generator");
		// RecId is a long that the database's identity column fills in on insert.
		generator.addAttribute("class", "identity");
		//添加子元素版本号
		Element version = classElement.addElement("version");
		version.addAttribute("name", "RecVersion");
		version.addAttribute("column", "RecVersion");
		version.addAttribute("type", "long");
		// unsaved-value negative treats a record with a negative RecVersion as not yet saved.
		version.addAttribute("unsaved-value", "negative");
		//添加表字段
		List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			String mappingFieldName = tableField.getName();
			// RecId and RecVersion are already mapped as id and version, so they are not mapped
			// again as properties.
			if("RecId".equals(mappingFieldName) || "RecVersion".equals(mappingFieldName)){
				continue;
			}
			// A dotted field name becomes the namespace with underscores, then $, then the simple
			// name; for example, a.b.Qty becomes a_b$Qty, used as both property and column name.
			if(mappingFieldName.contains(".")){
				String namespace = mappingFieldName.substring(0, mappingFieldName.lastIndexOf("."));
				String simpleName = mappingFieldName.substring(mappingFieldName.lastIndexOf(".") + 1);
				mappingFieldName = namespace.replace(".","_") + "$" + simpleName;
			}
			DravedorDataType dataType = tableField.getDravedorDataType();
			// A component field maps to a component element whose properties come from the data
			// type's array items, not to a single column.
			if(dataType == DravedorDataType.TypeComponent){
				//Component类型字段映射为component元素
				Element component = classElement.addElement("component");
				component.addAttribute("name",mappingFieldName);
				
				GOT_DataTypeComponent componentDataType = (GOT_DataTypeComponent) tableField.getExtendsEntity();
				String dataTypeLayer = gotEntityManager.getEntityHostingLayer(EntityType.DataType, componentDataType.getName());
				String dataTypeClass = null;
				String dataTypeName = componentDataType.getName();
				String dataTypeSimpleName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntitySimpleName(dataTypeName);
				// For a solution data type named ns.X, the class is ns.layers.<hosting
				// layer>.datatypes.DataType_<simple name>; otherwise it is
				// dravedor.erp.layers.<hosting layer>.datatypes.DataType_<simple name>.
				if(gotEntityManager.isSolutionEntityName(dataTypeName)){
					String namespace = dataTypeName.substring(0, dataTypeName.lastIndexOf("."));
					dataTypeClass = String.format("%s.layers.%s.datatypes.DataType_%s", namespace, dataTypeLayer,dataTypeSimpleName);
				}else{
					dataTypeClass = String.format("dravedor.erp.layers.%s.datatypes.DataType_%s", dataTypeLayer,dataTypeSimpleName);
				}
				component.addAttribute("class", dataTypeClass);
				
				//为维度项添加属性
				List<GOT_DataTypeComponent.DataTypeArrayItem> dataTypeArrayItemList = componentDataType.getArrayItems();
				for (GOT_DataTypeComponent.DataTypeArrayItem dataTypeArrayItem : dataTypeArrayItemList) {
					String itemName = dataTypeArrayItem.getName();
					Element property = component.addElement("property");
					property.addAttribute("name", itemName);
					// Each item gets its own column; for example, field Dim with item Dept maps to
					// column Dim_Dept.
					property.addAttribute("column", mappingFieldName + "_" + itemName);//组合成数据库字段
					GOT_DataTypeString arrayIemRefDataType = dataTypeArrayItem.getRefDataType();
					// Only items whose referenced data type value is String are mapped; any other
					// stops the whole mapping with a WARN-type ERPException.
					if("String".equals(arrayIemRefDataType.getDravedorDataType().getValue())){
						property.addAttribute("type", "string");
					}else{
						throw new ERPException(ERPExceptionType.WARN, "无效的维度项数据类型");
					}
				}
			}else{
				//添加字段属性
				Element property = classElement.addElement("property");
				property.addAttribute("name",mappingFieldName);
				property.addAttribute("column",mappingFieldName);
				if(dataType == DravedorDataType.TypeString){
					GOT_Table.TableFieldString tableFieldString = (GOT_Table.TableFieldString)tableField;
					property.addAttribute("type", "string");
					// The length is the field's declared string size; for example, a size of 50
					// gives length="50".
					property.addAttribute("length", tableFieldString.getStringSize()+"");
				}else if(dataType == DravedorDataType.TypeEnum){
					property.addAttribute("type", "int");
				}else if(dataType == DravedorDataType.TypeDecimal){
					GOT_Table.TableFieldDecimal tableFieldDecimal = (GOT_Table.TableFieldDecimal)tableField;
					property.addAttribute("type", "big_decimal");
					// Decimals always use precision 26, with the field's own number of decimals as
					// the scale.
					property.addAttribute("precision", "26");
					property.addAttribute("scale", tableFieldDecimal.getNumOfDecimals()+"");
				}else if(dataType == DravedorDataType.TypeDate){
					// Date, time, date-time, clob and blob columns use the framework's own
					// Hibernate user types, named by class.
					property.addAttribute("type", DateType.class.getName());
				}else if(dataType == DravedorDataType.TypeTime){
					property.addAttribute("type", TimeType.class.getName());
				}else if(dataType == DravedorDataType.TypeBoolean){
					property.addAttribute("type", "boolean");
				}else if(dataType == DravedorDataType.TypeLong){
					property.addAttribute("type", "long");
				}else if(dataType == DravedorDataType.TypeClob){
					property.addAttribute("type", ClobStringType.class.getName());
				}else if(dataType == DravedorDataType.TypeBlob){
					property.addAttribute("type", BlobByteArrayType.class.getName());
				}else if(dataType == DravedorDataType.TypeDateTime){
					property.addAttribute("type", TimestampType.class.getName());
				}else{
					throw new ERPException("暂不支持的映射数据类型");
				}
				// Only date, time and date-time fields take not-null from their field definition;
				// every other scalar property is written as not-null=true.
				if(dataType == DravedorDataType.TypeDate){
					GOT_Table.TableFieldDate tableFieldDate = (GOT_Table.TableFieldDate)tableField;
					property.addAttribute("not-null", Boolean.toString(tableFieldDate.getNotNull()));
				}else if(dataType == DravedorDataType.TypeTime){
					GOT_Table.TableFieldTime tableFieldTime = (GOT_Table.TableFieldTime)tableField;
					property.addAttribute("not-null", Boolean.toString(tableFieldTime.getNotNull()));
				}else if(dataType == DravedorDataType.TypeDateTime){
					GOT_Table.TableFieldDateTime tableFieldDateTime = (GOT_Table.TableFieldDateTime)tableField;
					property.addAttribute("not-null", Boolean.toString(tableFieldDateTime.getNotNull()));
				}else{
					property.addAttribute("not-null", "true");
				}
			}
		}
		// The XML text is turned into bytes with the platform default charset.
		return new ByteArrayInputStream(document.asXML().getBytes());
	}
	
	/**
	 * Checks that the table class exists and has, for each non-component field, a public
	 * no-argument getter and a public setter taking the exact Java type; the first mismatch throws
	 * an ERROR-type ERPException naming the method.
	 */
	private static void validateMappingClass(GOT_Table tableEntity, Class<?> tableClass) {
		// A missing class gives a NullPointerException with the table name, before any field is
		// examined.
		Objects.requireNonNull(tableClass, String.format("表【%s】对应Class类不存在", tableEntity.getName()));
		List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
		for (GOT_Table.TableField tableField : tableFields) {
			String getterMethodName;
			String setterMethodName;
			// A dotted field added in the plg layer to an app-layer table uses accessors named get
			// or set, then StringHelper.upperFirst of the namespace with dots as underscores, then
			// $, then the simple name.
			if("app".equals(tableEntity.getCreatedLayer()) && "plg".equals(tableField.getCreatedLayer()) && tableField.getName().contains(".")){
				String namespace = tableField.getName().substring(0, tableField.getName().lastIndexOf("."));
				String tableFieldSimpleName = tableField.getName().substring(tableField.getName().lastIndexOf(".") + 1);
				getterMethodName = String.format("get%s$%s", StringHelper.upperFirst(namespace).replace(".", "_") ,tableFieldSimpleName);
				setterMethodName = String.format("set%s$%s", StringHelper.upperFirst(namespace).replace(".", "_"),tableFieldSimpleName);
			}else{
				// All other fields use get or set followed by the field name as it stands.
				getterMethodName = String.format("get%s", tableField.getName());
				setterMethodName = String.format("set%s", tableField.getName());
			}
			// This is resolved for every field, so a component field whose data type class cannot
			// load fails here even though its accessors are never checked.
			Class<?> javaType = getTableFieldJavaType(tableField);
			if(tableField.getDravedorDataType() != DravedorDataType.TypeComponent){
				try {
					// getMethod finds public methods only, inherited ones included.
					tableClass.getMethod(getterMethodName);
				} catch (NoSuchMethodException | SecurityException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】不存在getter方法：%s.%s()",tableEntity.getName(),tableField.getName(),tableClass.getName(),getterMethodName));
				}
				try {
					// The setter must take exactly this type; for example, a TypeLong field needs
					// a setter taking primitive long, not java.lang.Long.
					tableClass.getMethod(setterMethodName, javaType);
				} catch (NoSuchMethodException | SecurityException e) {
					throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】不存在setter方法：%s.%s(%s)",tableEntity.getName(),tableField.getName(),tableClass.getName(),setterMethodName,javaType.getName()));
				}
			}
		}
	}

	/**
	 * Maps a field's data type to the Java type its setter takes: clob shares String with string,
	 * enum is int, and long and boolean are primitives.
	 */
	private static Class<?> getTableFieldJavaType(GOT_Table.TableField tableField){
		Class<?> javaType;//Java类型
		if(tableField.getDravedorDataType() == DravedorDataType.TypeString){
			javaType = String.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeLong){
			javaType = long.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDecimal){
			javaType = BigDecimal.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDate){
			javaType = Date.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeTime){
			javaType = Time.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeDateTime){
			javaType = Timestamp.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeBoolean){
			javaType = boolean.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeEnum){
			javaType = int.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeBlob){
			javaType = byte[].class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeClob){
			javaType = String.class;
		}else if(tableField.getDravedorDataType() == DravedorDataType.TypeComponent){
			GOT_DataType extendsDataTypeEntity = (GOT_DataType) tableField.getExtendsEntity();
			String dataTypeLayer = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityHostingLayer(EntityType.DataType, extendsDataTypeEntity.getName());
			String dataTypeClassName;
			// Data types created outside the app, plg and ext layers live under dravedor.erp with
			// the full entity name. For the others, the package starts with the id's part before
			// its last dot and the class uses the name's part after its last dot.
			if(!"app".equals(extendsDataTypeEntity.getCreatedLayer()) 
					&& !"plg".equals(extendsDataTypeEntity.getCreatedLayer())
					&& !"ext".equals(extendsDataTypeEntity.getCreatedLayer())){
				dataTypeClassName = String.format("dravedor.erp.layers.%s.datatypes.DataType_%s", dataTypeLayer,extendsDataTypeEntity.getName());
			}else{
				String namespace = extendsDataTypeEntity.getId().substring(0, extendsDataTypeEntity.getId().lastIndexOf("."));
				dataTypeClassName = String.format("%s.layers.%s.datatypes.DataType_%s", namespace, dataTypeLayer,extendsDataTypeEntity.getName().substring(extendsDataTypeEntity.getName().lastIndexOf(".") + 1));
			}
			try {
				// A loading failure becomes an ERROR-type ERPException that keeps the
				// ClassNotFoundException as its cause.
				javaType = ClassUtils.loadClass(dataTypeClassName);
			} catch (ClassNotFoundException e) {
				throw new ERPException(ERPExceptionType.ERROR, String.format("加载DataType【%s】对应Java类错误：%s",extendsDataTypeEntity.getName(),dataTypeClassName), e);
			}
		}else{
			// Any other data type is rejected, with the table, field and type named in the
			// message.
			throw new ERPException(ERPExceptionType.ERROR, String.format("表【%s】字段【%s】类型【%s】不支持映射",tableField.getTable().getName(),tableField.getName(),tableField.getDravedorDataType()));
		}
		return javaType;
	}
	
	/**
	 * Resolves the record class to its table entity name; solution entity names have their dots
	 * replaced with underscores, and other names are returned as found.
	 */
	public static String getMappingEntityName(Class<? extends DravedorRecord> recordClass){
		String tableName = ObjectContainer.getInstance(LayeredGOTEntityManager.class).getEntityName(recordClass);
		// A class with no table name raises a NullPointerException naming the class.
		Objects.requireNonNull(tableName, String.format("获取%s实体类对应表名为空", recordClass.getName()));
		
		LayeredGOTEntityManager gotEntityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		if(gotEntityManager.isSolutionEntityName(tableName)){
			return getMappingEntityName(tableName);
		}
		return tableName;
	}
	
	/**
	 * Replaces every dot; for example, acme.sales.Order gives acme_sales_Order, and a name without
	 * dots is returned unchanged.
	 */
	public static String getMappingEntityName(String tableEntityName){
		return tableEntityName.replace(".", "_");
	}
}
