/*
 * Converts a DataSet to text under a SerializeConfig, and converts text back into a DataSet.
 */
package dravedor.erp.framework.dataset.serializer;

import dravedor.erp.framework.dataset.DataSet;

public interface DataSetSerializer {

    public String serializer(DataSet dataSet, SerializeConfig config);
    public DataSet deserializer(String serializerText);

}
