/*
 * Contract for jobs run from the client. Only jobDescription must be implemented; the other
 * methods default to no text, a parameter not taken from the clipboard, and visibility in the job
 * list.
 */
package dravedor.erp.gotmodel.job;

/**
 * 可由客户端执行的Job，类放在包*.layers.层名.jobs中，并有无参构造函数。
 * Job以public方法execute()或execute(参数)执行，参数可为String、Map或List；
 * {@link dravedor.erp.gotmodel.services.JobService}通过反射读取下列描述方法
 */
public interface DravedorJob {
	/**
	 * Job的说明
	 */
	String jobDescription();

	/**
	 * 参数的说明
	 */
	default String paramDescription() {
		return null;
	}

	/**
	 * 返回值的说明
	 */
	default String returnDescription() {
		return null;
	}

	/**
	 * 参数是否取自剪贴板（非字符串参数时）
	 */
	default boolean paramClipboard() {
		return false;
	}

	/**
	 * 是否出现在Job列表中
	 */
	default boolean visible() {
		return true;
	}
}
