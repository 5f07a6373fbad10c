/*
 * Four modes for recording create and modify details on table records.
 */
package dravedor.erp.gotmodel.gotnode;

/**
 * 表记录的创建/修改信息记录方式，值为Table的RecordCM属性：None不记录，DateTimeBy记录日期时间和用户，Session记录会话，DateTimeBySession两者都记录
 */
public enum GOT_Property_RecordCM {
	None, DateTimeBy, Session, DateTimeBySession
}
