/*
 * Abstract base for data type entities. It holds an optional reference to a base entity plus a
 * label, help text and display length. getLabel and getDisplayLength fall back along the extends
 * chain, looking base entities up through the GOTManager. getSubDataTypes and getRefTableFields
 * scan every data type or table in the manager to find entities that depend on this one.
 */
package dravedor.erp.gotmodel.gotnode;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * <p>描述：数据类型基类</p>
 */
public abstract class GOT_DataType extends GOT_Entity {
	
	/**
	 * 继承数据类型的实体引用ID
	 */
	protected String extends_refid;
	
	/**
	 * 标题
	 */
	protected String label;
	
	/**
	 * 帮助文本
	 */
	protected String helpText;
	
	/**
	 * 显示长度
	 */
	protected int displayLength;
	
	/**
	 * 获取继承基类ID
	 * @return
	 */
	public String getExtends_refid(){
		return extends_refid;
	}
	
	/**
	 * 获取继承基类
	 * @return
	 */
	public GOT_Entity getExtendsEntity(){
		return ObjectContainer.getInstance(GOTManager.class).getEntity(extends_refid);
	}
	
	/**
	 * 是否存在基类
	 * @return
	 */
	public boolean hasExtends(){
		return StringUtils.isNotBlank(extends_refid);
	}
	
	/**
	 * 获取实体标题，不为空时返回本身的Label，否则返回继承基类的Label，如果都为空，则返回实体名称
	 * @return
	 */
	public String getLabel() {
		// Resolution order: this type's own non-blank label, then the label of a base data type or
		// enum (resolved the same way), then this entity's name. Example: no label and a base type
		// labelled "Amount" gives "Amount". A base of any other kind, or none, gives the name.
		if(StringUtils.isNotBlank(label)){
			return label;
		}
		
		GOT_Entity extendsEntity = getExtendsEntity();
		if(extendsEntity instanceof GOT_DataType){
			return ((GOT_DataType)extendsEntity).getLabel();
		}
		else if(extendsEntity instanceof GOT_Enum){
			return ((GOT_Enum)extendsEntity).getLabel();
		}
		
		return getName();
	}
	
	/**
	 * 显示帮助文本
	 * @return
	 */
	public String getHelpText() {
		return helpText;
	}
	
	/**
	 * 显示长度
	 * @return
	 */
	public int getDisplayLength() {
		// -1 means no length is set. The length is then inherited from a base data type or enum;
		// without one, -1 is returned.
		if(displayLength != -1){
			return displayLength;
		}
		
		GOT_Entity extendsEntity = getExtendsEntity();
		if(extendsEntity instanceof GOT_DataType){
			return ((GOT_DataType)extendsEntity).getDisplayLength();
		}
		else if(extendsEntity instanceof GOT_Enum){
			return ((GOT_Enum)extendsEntity).getDisplayLength();
		}
		
		return displayLength;
	}
	
	/**
	 * 获取恭启数据类型
	 * @return
	 */
	public abstract DravedorDataType getDravedorDataType();
	
	/**
	 * 获取当前数据类型所有下层引用数据
	 * @return 返回当前数据类型的所有下层引用数据
	 */
	public List<GOT_DataType> getSubDataTypes(){
		List<GOT_DataType> subDataTypes = new ArrayList<GOT_DataType>();
		
		Collection<GOT_DataType> dataTypes = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_DataType.class);
		
		for(GOT_DataType dataType : dataTypes){
			
			
			boolean result = false;
			
			// A candidate qualifies in two cases. Either it is the same kind as this type and its
			// extends_refid equals this id, or this is a string type and the candidate is a
			// component with an array item whose refDataType_refid equals this id. Each match is
			// added before its own descendants, depth first.
			if(getDravedorDataType() == dataType.getDravedorDataType() || (getDravedorDataType() == DravedorDataType.TypeString && dataType.getDravedorDataType() == DravedorDataType.TypeComponent)){
				if(getDravedorDataType() == DravedorDataType.TypeString && dataType.getDravedorDataType() == DravedorDataType.TypeComponent){
					GOT_DataTypeComponent dataTypeComponent = (GOT_DataTypeComponent)dataType;
					
					List<GOT_DataTypeComponent.DataTypeArrayItem> arrayItems = dataTypeComponent.getArrayItems();
					for(GOT_DataTypeComponent.DataTypeArrayItem arrayItem : arrayItems){
						if(getId().equals(arrayItem.refDataType_refid)){
							result = true;
							break;
						}
					}
				}
				else{
					if(getId().equals(dataType.extends_refid)){
						result = true;
					}
				}
			}
			
			if(result){
				subDataTypes.add(dataType);
				//递归
				subDataTypes.addAll(dataType.getSubDataTypes());
			}
		}
		
		return subDataTypes;
	}
	
	/**
	 * 引用指定数据类型的字段集合
	 * @return 非空
	 */
	public List<GOT_Table.TableField> getRefTableFields(){
		List<GOT_Table.TableField> refTableFields = new ArrayList<GOT_Table.TableField>();
		
		Collection<GOT_Table> tables = ObjectContainer.getInstance(GOTManager.class).getEntitys(GOT_Table.class);
		
		// Only fields that directly extend this id are collected. Any field in any table whose
		// extends target cannot be found throws, even if it is unrelated to this type.
		for(GOT_Table table : tables){
			List<GOT_Table.TableField> tableFields = table.getTableFields();
			for(GOT_Table.TableField tableField : tableFields){
				if(tableField.hasExtends()){
					GOT_Entity extendsEntity = tableField.getExtendsEntity();
					if(extendsEntity == null){
						throw new ERPException(ERPExceptionType.ERROR,String.format("表【%s】字段【%s】继承实体节点【%s】不存在", tableField.getTable().getId(),tableField.getId(),tableField.getExtendsEntityId()));
					}
					
					if(getId().equals(extendsEntity.getId())){
						refTableFields.add(tableField);
					}
				}
			}
		}
		
		return refTableFields;
	}
	
	@Override
	public EntityType getEntityType() {
		return EntityType.DataType;
	}
}
