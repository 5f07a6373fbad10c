package dravedor.erp.gotmodel.services;

import java.util.List;
import java.util.Map;

/**
 * Job服务：列出、说明和执行各层及方案中的{@link dravedor.erp.gotmodel.job.DravedorJob}
 */
public interface JobService {
	/**
	 * Job的说明：jobDescription、paramDescription、returnDescription、paramClipboard、paramType、returnType
	 *
	 * @param jobName 层名.Job类名，或方案名.层名.Job类名
	 */
	Map<String, Object> jobDeclaration(String jobName);

	/**
	 * 所有可见的Job，每个含jobName、jobDescription
	 */
	List<Map<String, String>> jobs();

	/**
	 * 执行Job
	 *
	 * @param argType 参数类型：null（无参数）、String、Map、List
	 */
	Object execute(String jobName, String argType, Object argValue);
}
