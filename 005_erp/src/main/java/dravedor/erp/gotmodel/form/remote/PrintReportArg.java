/*
 * Carries the print request a form sends for one or more reports: query parameters grouped into
 * batches, the report names to print, and button state. Parameters first collect in a per-report
 * cache. addBatch moves that cache into queryParameters under a random key and starts a new one,
 * so parameters added after the last addBatch are not returned by getQueryParameters. The report
 * file mappings and the task id are filled in through package-level setters.
 */
package dravedor.erp.gotmodel.form.remote;

import edu.emory.mathcs.backport.java.util.Collections;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.form.DravedorForm;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;

/**
 * 元数据打印参数传递对象。
 * <ul>
 * <li>一个{@code PrintReportArg}对象可以支持：一个打印任务、多份报表输出。</li>
 * <li>{@code PrintReportArg}提供入参和出参功能。</li>
 * </ul>
 *
 */
public class PrintReportArg {

    // 任务ID
    private String printTaskId;
    // 入参列表
    private Map<String, Map<String, Map<String, Object>>> queryParameters = new LinkedHashMap<>();
    // 入参临时缓存：调用addBatch之前，是独立对象，实现批处理后会将其放入queryParameters集合
    private Map<String, Map<String, Object>> queryParameterCache = new HashMap<>();
    // 出参列表
    private List<Map<String, String>> reportList = new ArrayList<>();
    // 要打印的报表编号
    private List<String> printReports = new ArrayList<>();
    // 事件实体
    private String formId;
    // 打印按钮是否可用
    private boolean printButtonEnable = true;
    // 按钮名称说明
    private String displayValue;

    public PrintReportArg(DravedorForm form) {
        this(form.getFormId());
    }
    
    public PrintReportArg(Class<? extends DravedorForm> formClazz) {
        this(GOTHelper.getEntityId(formClazz));
    }
    
    public PrintReportArg(String formId) {
        // Null, empty and whitespace-only ids are rejected; the other two constructors funnel into
        // this check.
        if (StringUtils.isBlank(formId)) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("无效的Form实体节点：%s", formId));
        }
        this.formId = formId;
    }

    /**
     * 获取事件实体编号。
     * @return 事件实体编号
     */
    public String getFormId() {
        return formId;
    }

    /**
     * 添加一项查询条件：一组相同报表编号与参数名称的参数集合合并唯一。
     * @param reportName 报表编号
     * @param parameterName 参数名称
     * @param parameterValue 参数值，相同报表编号与参数名称的参数集合合并以替换掉之前的记录。
     */
    public void addQueryParameter(String reportName, String parameterName, Object parameterValue) {
        // A null report or parameter name throws NullPointerException with the given message; a
        // null value is stored as is.
        Objects.requireNonNull(reportName, "报表编号不允许为空");
        Objects.requireNonNull(parameterName, "参数名称不允许为空");

        // Repeated names replace earlier values: adding a=1 and then a=2 for report R1 leaves R1
        // mapped to {a=2} in the cache.
        Map<String, Object> reportParameters = this.queryParameterCache.get(reportName);
        if (reportParameters == null) {
            reportParameters = new HashMap<>();
            this.queryParameterCache.put(reportName, reportParameters);
        }
        reportParameters.put(parameterName, parameterValue);
    }

    /**
     * 添加一组查询条件：相同报表编号的查询参数集合合并唯一。
     * @param reportName 报表编号
     * @param param 参数集合，如果为空则忽略
     */
    public void addQueryParameter(String reportName, Map<String, Object> param) {
        Objects.requireNonNull(reportName, "报表编号不允许为空");

        // A null map is ignored; putAll overwrites keys already cached for the report and keeps
        // the rest.
        if (param != null) {
            Map<String, Object> reportParameters = this.queryParameterCache.get(reportName);
            if (reportParameters == null) {
                reportParameters = new HashMap<>();
                this.queryParameterCache.put(reportName, reportParameters);
            }
            reportParameters.putAll(param);
        }
    }

    /**
     * 添加任务，表示当前参数集合为一个独立的打印任务。
     */
    public void addBatch() {
        // 添加入批参数
        if (this.queryParameterCache != null && !this.queryParameterCache.isEmpty()) {
            // The cache map itself becomes the batch, and the field is then replaced rather than
            // cleared, so the stored batch is not altered later. An empty cache adds nothing. The
            // LinkedHashMap keeps batches in the order added, so two addBatch calls that each
            // follow some parameters yield two entries.
            this.queryParameters.put(UUID.randomUUID().toString(), this.queryParameterCache);
        }

        // 清空入参缓存
        this.queryParameterCache = new HashMap<String, Map<String, Object>>();
    }

    /**
     * 设置报表节点。
     * 此方法预留给系统调用
     */
    void setReportList(List<Map<String, String>> pagePrintArg) {
        // Keeps the caller's list by reference.
        this.reportList = pagePrintArg;
    }

    /**
     * 获取报表节点参数与报表文件ID的映射关系。
     * <p>
     * 此方法预留给系统调用
     * </p>
     */
    public List<Map<String, String>> getReportList() {
        return this.reportList;
    }

    /**
     * 添加要打印的报表，多个报表可共享同一组打印参数
     * @param reportName 报表编号
     */
    public void addPrintReport(String reportName) {
        if (StringUtils.isBlank(reportName)) {
            throw new ERPException(ERPExceptionType.ERROR, "报表编号不允许为空");
        }

        // Keeps the list free of duplicates: adding R1 twice stores it once, in first-added order.
        if (!this.printReports.contains(reportName)) {
            this.printReports.add(reportName);
        }
    }

    /**
     * 获取打印列表
     * <p>
     * 此方法预留给系统调用
     * </p>
     */
    @Transient
    List<String> getPrintReports() {
        // Returns the live list, not a copy.
        return printReports;
    }

    /**
     * 获取某次打印任务的ID
     */
    public String getPrintTaskId() {
        return printTaskId;
    }

    /**
     * 设置打印任务ID
     * <p>此方法预留给系统调用</p>
     */
    void setPrintTaskId(String printTaskId) {
        this.printTaskId = printTaskId;
    }

    /**
     * 获取打印按钮当前是否可用
     */
    @Transient
    public boolean isPrintButtonEnable() {
        return printButtonEnable;
    }

    /**
     * 设置打印按钮是否可用
     */
    public void setPrintButtonEnable(boolean printButtonEnable) {
        this.printButtonEnable = printButtonEnable;
    }

    /**
     * 获取按钮名称说明
     * @return 按钮名称说明
     */
    @Transient
    public String getDisplayValue() {
        return displayValue;
    }

    /**
     * 设置默认按钮名称
     * @param displayValue 按钮名称说明
     */
    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    /**
     * 获取所有的入参信息。
     */
    @Transient
    public Map<String, Map<String, Map<String, Object>>> getQueryParameters() {
        // Read-only view of the outer map: callers cannot add or remove batches through it, and
        // cached parameters not yet batched are not part of it.
        return Collections.unmodifiableMap(this.queryParameters);
    }
}
