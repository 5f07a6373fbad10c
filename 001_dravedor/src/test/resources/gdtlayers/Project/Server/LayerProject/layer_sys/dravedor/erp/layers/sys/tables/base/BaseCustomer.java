package dravedor.erp.layers.sys.tables.base;

import java.sql.Date;
import java.math.BigDecimal;

public class BaseCustomer extends dravedor.erp.gotmodel.table.DravedorRecord
{
	private String accountNum;
	private String name;
	private int custType;
	private BigDecimal creditLimit;
	private Date openDate;
	private boolean blocked;

	public String getAccountNum() {
		 return accountNum;
	}

	public String getName() {
		 return name;
	}

	public int getCustType() {
		 return custType;
	}

	public BigDecimal getCreditLimit() {
		 return creditLimit;
	}

	public Date getOpenDate() {
		 return openDate;
	}

	public boolean getBlocked() {
		 return blocked;
	}

	public void setAccountNum(String accountNum) 
	{
		this.accountNum = this.doFormat_String(_AccountNum, accountNum);
	}

	public void setName(String name) 
	{
		this.name = this.doFormat_String(_Name, name);
	}

	public void setCustType(int custType) 
	{
			this.custType = custType;
	}

	public void setCreditLimit(BigDecimal creditLimit) 
	{
		this.creditLimit = this.doFormat_Decimal(_CreditLimit, creditLimit);
	}

	public void setOpenDate(Date openDate) 
	{
		this.openDate = this.doFormat_Date(openDate);
	}

	public void setBlocked(boolean blocked) 
	{
			this.blocked = blocked;
	}

	public void initDefaultCustType() {
		int value = Integer.valueOf("0");
		setCustType(value);
	}

	public void initDefaultBlocked() {
		boolean value = Boolean.valueOf("false");
		setBlocked(value);
	}

	public static dravedor.erp.layers.sys.tables.Customer newInstance()
	{
		return (dravedor.erp.layers.sys.tables.Customer)dravedor.erp.framework.core.ObjectContainer.newLayeredInstance(dravedor.erp.layers.sys.tables.Customer.class);
	}

	public static dravedor.erp.layers.sys.tables.Customer util()
	{
		  return (dravedor.erp.layers.sys.tables.Customer)dravedor.erp.framework.core.ObjectContainer.getLayeredInstance(dravedor.erp.layers.sys.tables.Customer.class);
	}

	@Override
	public void init() {
		super.init();
		initDefaultCustType();
		initDefaultBlocked();
	}

	@Override
	public void insert() {
		super.insert();
	}

	@Override
	public void update() {
		super.update();
	}

	@Override
	public void delete() {
		super.delete();
	}

	@Override
	public void cast(java.util.Map<String, Object> map)
	{
		this.setAccountNum(dravedor.erp.gotmodel.table.DravedorRecordHelper.castString(map, "accountNum"));
		this.setName(dravedor.erp.gotmodel.table.DravedorRecordHelper.castString(map, "name"));
		this.setCustType(dravedor.erp.gotmodel.table.DravedorRecordHelper.castEnum(map, "custType"));
		this.setCreditLimit(dravedor.erp.gotmodel.table.DravedorRecordHelper.castDecimal(map, "creditLimit"));
		this.setOpenDate(dravedor.erp.gotmodel.table.DravedorRecordHelper.castDate(map, "openDate"));
		this.setBlocked(dravedor.erp.gotmodel.table.DravedorRecordHelper.castBoolean(map, "blocked"));
		super.cast(map);
	}

	public void validateRecordFieldRef() {
		dravedor.erp.gotmodel.table.DravedorRecordHelper.validateRecordFieldRef(this);
	}


	//GOT TableName
	final public static String __EntityName = "Customer";
	//TableField
	final public static String _AccountNum = "AccountNum";
	final public static String _Name = "Name";
	final public static String _CustType = "CustType";
	final public static String _CreditLimit = "CreditLimit";
	final public static String _OpenDate = "OpenDate";
	final public static String _Blocked = "Blocked";
}