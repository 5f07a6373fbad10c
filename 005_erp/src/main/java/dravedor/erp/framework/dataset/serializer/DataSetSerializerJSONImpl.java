/*
 * Turns a DataSet into JSON text with an id and a dataTables array, one entry per table in the
 * order the data set returns them. Each table becomes an object with a schema part and a data
 * part. That object is built by one of two toJSONObject overloads, chosen by the table's runtime
 * class. Both overloads share toSimpleDataColumn for column metadata. Objects are created with
 * ordered keys, so fields appear in the order they are put. A table of any other class stops
 * serialization with an ERPException.
 */
package dravedor.erp.framework.dataset.serializer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import dravedor.erp.framework.dataset.DataColumn;
import dravedor.erp.framework.dataset.DataColumnBoolean;
import dravedor.erp.framework.dataset.DataColumnComponent;
import dravedor.erp.framework.dataset.DataColumnDate;
import dravedor.erp.framework.dataset.DataColumnDateTime;
import dravedor.erp.framework.dataset.DataColumnDecimal;
import dravedor.erp.framework.dataset.DataColumnEnum;
import dravedor.erp.framework.dataset.DataColumnLong;
import dravedor.erp.framework.dataset.DataColumnString;
import dravedor.erp.framework.dataset.DataColumnTime;
import dravedor.erp.framework.dataset.DataSet;
import dravedor.erp.framework.dataset.DataTable;
import dravedor.erp.framework.dataset.GeneralDataTable;
import dravedor.erp.framework.dataset.PartitionDataTable;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.web.JSONUtils;

import java.util.List;

public class DataSetSerializerJSONImpl implements DataSetSerializer {

    @Override
    public String serializer(DataSet dataSet, SerializeConfig config) {
        // The true argument makes fastjson keep keys in insertion order, so id comes before
        // dataTables in the output.
        JSONObject dataSetJson = new JSONObject(true);
        dataSetJson.put("id", dataSet.getId());
        // The array is put first and fetched back for each table, so an empty data set still
        // yields an empty dataTables array.
        dataSetJson.put("dataTables", new JSONArray());

        List<DataTable> dataTables = dataSet.getDataTables();
        for (DataTable dataTable: dataTables) {
            JSONObject dataTableJson;

            // The overload is picked by runtime type. Any DataTable that is neither a
            // GeneralDataTable nor a PartitionDataTable ends the whole call with an exception
            // naming the table and its class, so no partial text is returned.
            if (dataTable instanceof GeneralDataTable) {
                dataTableJson = toJSONObject((GeneralDataTable)dataTable, config);
            } else if (dataTable instanceof PartitionDataTable) {
                dataTableJson = toJSONObject((PartitionDataTable)dataTable, config);
            } else {
                String message = String.format("数据表【%s】不支持序列化：%s",
                        dataTable.getName(),
                        dataTable.getClass().getName());
                throw new ERPException(ERPExceptionType.ERROR, message);
            }

            dataSetJson.getJSONArray("dataTables").add(dataTableJson);
        }

        // JSONUtils renders the finished ordered object to text.
        return JSONUtils.toJSONString(dataSetJson);
    }

    /**
     * Writes a schema tagged General with one column object per column. It then writes one object
     * per row, mapping each column name to its cell value.
     */
    private JSONObject toJSONObject(GeneralDataTable dataTable, SerializeConfig config) {
        JSONObject dataTableJson = new JSONObject(true);

        //Schema信息
        {
            JSONObject schemaJSON = new JSONObject(true);
            schemaJSON.put("id", dataTable.getId());
            schemaJSON.put("name", dataTable.getName());
            schemaJSON.put("label", dataTable.getLabel());
            schemaJSON.put("type", "General");
            schemaJSON.put("columns", new JSONArray());

            dataTable.getDataColumns().forEach(dataColumn -> {
                JSONObject columnJSON = toSimpleDataColumn(dataColumn);
                schemaJSON.getJSONArray("columns").add(columnJSON);
            });

            dataTableJson.put("schema", schemaJSON);
        }

        //Data信息
        {
            JSONArray dataJSONArray = new JSONArray();

            dataTable.getDataRows().forEach(dataRow -> {
                JSONObject dataRowJSON = new JSONObject(true);
                dataRow.getDataCells().forEach(dataCell -> {
                    // Cells are keyed by their column's name. If two cells in a row share a column
                    // name, the later cell overwrites the earlier one in the row object.
                    dataRowJSON.put(dataCell.getDataColumn().getName(), dataCell.getValue());
                });
                dataJSONArray.add(dataRowJSON);
            });

            dataTableJson.put("data", dataJSONArray);
        }

        return dataTableJson;
    }

    /**
     * Uses the same layout as the General overload, but the schema holds a sections array and has
     * no top-level columns key. Each section has its own name, label and columns, in the order
     * getDataSections returns them.
     */
    private JSONObject toJSONObject(PartitionDataTable dataTable, SerializeConfig config) {
        JSONObject dataTableJson = new JSONObject(true);

        //Schema信息
        {
            JSONObject schemaJSON = new JSONObject(true);
            schemaJSON.put("id", dataTable.getId());
            schemaJSON.put("name", dataTable.getName());
            schemaJSON.put("label", dataTable.getLabel());
            schemaJSON.put("type", "Partition");

            schemaJSON.put("sections", new JSONArray());

            dataTable.getDataSections().forEach(dataSection -> {
                JSONObject sectionJSON = new JSONObject(true);
                sectionJSON.put("name", dataSection.getName());
                sectionJSON.put("label", dataSection.getLabel());
                sectionJSON.put("columns", new JSONArray());

                dataSection.getDataColumns().forEach(dataColumn -> {
                    JSONObject columnJSON = toSimpleDataColumn(dataColumn);
                    sectionJSON.getJSONArray("columns").add(columnJSON);
                });

                schemaJSON.getJSONArray("sections").add(sectionJSON);
            });

            dataTableJson.put("schema", schemaJSON);
        }

        //Data信息
        {
            JSONArray dataJSONArray = new JSONArray();

            dataTable.getDataRows().forEach(dataRow -> {
                // Unlike the General overload, each row object is built from the whole map
                // returned by getCellValues, not cell by cell.
                JSONObject dataRowJSON = new JSONObject(dataRow.getCellValues());
                dataJSONArray.add(dataRowJSON);
            });

            dataTableJson.put("data", dataJSONArray);
        }

        return dataTableJson;
    }

    /**
     * Writes the properties every column shares, then adds type-specific keys and a type tag. The
     * first instanceof branch that matches wins. A column of none of these classes gets only the
     * shared keys and no type key.
     */
    private JSONObject toSimpleDataColumn(DataColumn dataColumn) {
        JSONObject columnJSON = new JSONObject(true);
        columnJSON.put("name", dataColumn.getName());
        columnJSON.put("label", dataColumn.getLabel());
        columnJSON.put("visible", dataColumn.isVisible());
        columnJSON.put("helpText", dataColumn.getHelpText());
        columnJSON.put("displayLength", dataColumn.getDisplayLength());
        // Alignment, currency type and currency symbol are written through name(), so the JSON
        // holds their constant names as strings.
        columnJSON.put("alignment", dataColumn.getAlignment().name());

        if (dataColumn instanceof DataColumnString) {
            DataColumnString dataColumnString = (DataColumnString)dataColumn;
            columnJSON.put("stringSize", dataColumnString.getStringSize());
            columnJSON.put("type", "String");

        } else if (dataColumn instanceof DataColumnLong) {
            DataColumnLong dataColumnLong = (DataColumnLong)dataColumn;
            columnJSON.put("showZero", dataColumnLong.isShowZero());
            // The key is spelled thousandSeperator in the output, and anything reading this JSON
            // must use that exact spelling.
            columnJSON.put("thousandSeperator", dataColumnLong.isThousandSeperator());
            columnJSON.put("type", "Long");

        } else if (dataColumn instanceof DataColumnDecimal) {
            DataColumnDecimal dataColumnDecimal = (DataColumnDecimal)dataColumn;
            columnJSON.put("showZero", dataColumnDecimal.isShowZero());
            columnJSON.put("thousandSeperator", dataColumnDecimal.isThousandSeperator());
            // Both numOfDecimals and displayDecimals are written, so stored and displayed
            // precision are kept as separate keys.
            columnJSON.put("numOfDecimals", dataColumnDecimal.getNumOfDecimals());
            columnJSON.put("displayDecimals", dataColumnDecimal.getDisplayDecimals());
            columnJSON.put("currencyType", dataColumnDecimal.getCurrencyType().name());
            columnJSON.put("currencySymbol", dataColumnDecimal.getCurrencySymbol().name());
            columnJSON.put("percentage", ((DataColumnDecimal)dataColumn).isPercentage());
            columnJSON.put("type", "Decimal");

        } else if (dataColumn instanceof DataColumnDate) {
            DataColumnDate dataColumnDate = (DataColumnDate)dataColumn;
            columnJSON.put("displayFormat", dataColumnDate.getDisplayFormat());
            columnJSON.put("type", "Date");

        } else if (dataColumn instanceof DataColumnTime) {
            DataColumnTime dataColumnDate = (DataColumnTime)dataColumn;
            columnJSON.put("displayFormat", dataColumnDate.getDisplayFormat());
            columnJSON.put("type", "Time");

        } else if (dataColumn instanceof DataColumnDateTime) {
            DataColumnDateTime dataColumnDate = (DataColumnDateTime)dataColumn;
            columnJSON.put("displayFormat", dataColumnDate.getDisplayFormat());
            columnJSON.put("type", "DateTime");

        } else if (dataColumn instanceof DataColumnBoolean) {
            DataColumnBoolean dataColumnDate = (DataColumnBoolean)dataColumn;
            columnJSON.put("textTrue", dataColumnDate.getTextTrue());
            columnJSON.put("textFalse", dataColumnDate.getTextFalse());
            columnJSON.put("type", "Boolean");

        } else if (dataColumn instanceof DataColumnEnum) {
            DataColumnEnum dataColumnEnum = (DataColumnEnum)dataColumn;
            columnJSON.put("enumItems", new JSONArray());
            // Enum items are written in the order getEnumItems returns them, each as an object
            // with name, label and value.
            dataColumnEnum.getEnumItems().forEach(enumItem -> {
                JSONObject enumItemJSON = new JSONObject(true);
                enumItemJSON.put("name", enumItem.getName());
                enumItemJSON.put("label", enumItem.getLabel());
                enumItemJSON.put("value", enumItem.getValue());
                columnJSON.getJSONArray("enumItems").add(enumItemJSON);
            });
            columnJSON.put("type", "Enum");

        } else if (dataColumn instanceof DataColumnComponent) {
            DataColumnComponent dataColumnComponent = (DataColumnComponent) dataColumn;
            // Component columns carry an array item name plus a string size, the same size key
            // that String columns use.
            columnJSON.put("arrayItemName", dataColumnComponent.getArrayItemName());
            columnJSON.put("stringSize", dataColumnComponent.getStringSize());
            columnJSON.put("type", "Component");

        }

        return columnJSON;
    }

    @Override
    public DataSet deserializer(String serializerText) {
        return null;
    }

}
