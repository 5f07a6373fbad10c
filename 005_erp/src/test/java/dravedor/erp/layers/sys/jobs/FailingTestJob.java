/*
 * This is a sample job for failure paths, and it declares a clipboard parameter. It throws a WARN
 * ERPException when kind is "warn", and an IllegalStateException otherwise, including when kind is
 * missing.
 */
package dravedor.erp.layers.sys.jobs;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.gotmodel.job.DravedorJob;

import java.util.Map;

/** 执行失败的Job：kind为"warn"时抛出ERPException，否则抛出其他异常 */
public class FailingTestJob implements DravedorJob {

	@Override
	public String jobDescription() {
		return "执行失败";
	}

	@Override
	public boolean paramClipboard() {
		return true;
	}

	public Object execute(Map<String, Object> arg) {
		if ("warn".equals(arg.get("kind"))) {
			throw new ERPException(ERPExceptionType.WARN, "数据不完整");
		}
		throw new IllegalStateException("意外错误");
	}
}
