package dravedor.erp.gotmodel.query;

/**
 * 查询表与父表的对应关系
 */
public enum QueryRelation1N {
	/** 多条本表记录对应一条父表记录（连接输出） */
	ManyToOne,
	/** 一条父表记录对应多条本表记录（存在性连接） */
	OneToMany
}
