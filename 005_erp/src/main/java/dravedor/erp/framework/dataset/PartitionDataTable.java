/*
 * Models a data table whose columns are grouped into named sections and whose rows are created
 * through the table itself. Sections are added through createDataSection, which rejects a name
 * already in use and records the first section's name as the main one. getMainDataSection later
 * looks that stored name up again among the sections. The public getters return unmodifiable
 * views, so callers add rows and sections through the create methods.
 */
package dravedor.erp.framework.dataset;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

public class PartitionDataTable implements DataTable {

    private String id;
    private String name;
    private String label;
    /**
     * Holds the name of the first section created. It stays null until then, so getMainDataSection
     * returns empty for a table with no sections.
     */
    private String mainSection;

    protected List<PartitionDataSection> dataSections = new ArrayList<>();
    private List<PartitionDataRow> dataRows = new ArrayList<>();

    /**
     * This constructor is package-private. It gives each table a random UUID id and uses the name
     * as the starting label. A blank name, or one containing a dollar sign, is rejected with an
     * ERPException after the id is assigned but before name or label is set.
     */
    PartitionDataTable(String name) {
        this.id = UUID.randomUUID().toString();

        if (StringUtils.isBlank(name)) {
            throw new ERPException(ERPExceptionType.ERROR, "数据表名称不允许为空");
        }

        if (name.contains("$")) {
            throw new ERPException(ERPExceptionType.ERROR, "数据表名称不允许包含$字符");
        }

        this.name = name;
        this.label = name;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getLabel() {
        return label;
    }

    public Optional<PartitionDataSection> getMainDataSection() {
        return getDataSection(this.mainSection);
    }

    public Optional<PartitionDataSection> getDataSection(String sectionName) {
        // Searches the sections in order by exact, case-sensitive name and returns the first
        // match, or empty if none matches.
        return this.dataSections.stream().filter(section -> section.getName().equals(sectionName)).findFirst();
    }

    public List<PartitionDataSection> getDataSections() {
        return Collections.unmodifiableList(this.dataSections);
    }

    public PartitionDataRow createDataRow() {
        // The row gets a reference to this table and is then appended, so rows keep their creation
        // order.
        PartitionDataRow dataRow = new PartitionDataRow(this);
        dataRows.add(dataRow);
        return dataRow;
    }

    public List<PartitionDataRow> getDataRows() {
        return Collections.unmodifiableList(this.dataRows);
    }

    public PartitionDataSection createDataSection(String sectionName) {
        if (getDataSection(sectionName).isPresent()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("数据区块【%s】已存在，不允许重复创建", sectionName));
        }

        PartitionDataSection dataSection = new PartitionDataSection(sectionName);
        // Only the first section created becomes the main one; later sections never replace it.
        if (this.mainSection == null) {
            this.mainSection = sectionName;
        }
        this.dataSections.add(dataSection);
        return dataSection;
    }

}
