package info.dravedor.got.merge;

import info.dravedor.got.Table;
import info.dravedor.got.database.Database;
import info.dravedor.got.datadictionary.Datadictionary;

import java.util.Collection;

/**
 * 合并数据库使用的接口
 */
public interface MergeDatabase {

    /**
     * 校验当前got管理的数据表和表字段是否与指定的数据字典中的一致
     */
    void validateGotDatabase(Datadictionary datadictionary, Database database, ProgressMonitor progressMonitor);

    /**
     * 将指定表同步到数据库
     */
    void syncDatabaseTable(Table table, Database database);

    /**
     * 校验当前数据表数据是否与指定的数据字典中的一致
     */
    void validateDatabaseData(Datadictionary leftDatadictionary, Datadictionary rightDatadictionary, Database database, ProgressMonitor progressMonitor);

    /**
     * 比较两个数据字典中got管理的数据表和表字段是否一致
     */
    void compareGotDatabase(Datadictionary leftDatadictionary, Datadictionary rightDatadictionary, ProgressMonitor progressMonitor);

    /**
     * 修改数据库，将左侧数据字典修改为右侧的数据字典
     */
    void modifyDatabase(Collection<String> effectTables, Datadictionary leftDatadictionary, Datadictionary rightDatadictionary, Database database, ProgressMonitor progressMonitor);

}
