/*
 * Contract for one analysis pass, which reports what it finds through the monitor it is given.
 */
package dravedor.gdt.designer.service.analysis;

import dravedor.gdt.designer.service.ProgressMonitor;

/**
 * 分析升级层与当前层链中同一类型实体的差异，结果经monitor.reportResult报告
 */
public interface Analysis {

	void analysis(ProgressMonitor monitor);
}
