package dravedor.designer.services;

/**
 * The extension methods mirror createSolution and packSolution but take no logo, sample flag or
 * overwrite flag.
 */
public interface SolutionService {
	/**
	 * 创建solution
	 * 
	 * @param jsonParameters
	 *            参数
	 * @param bytes
	 *            logo图片
	 * @param isSample
	 *            是否创建样例规则
	 * @param isOverwrite
	 *            是否覆盖已存在的工程
	 */
	void createSolution(String jsonParameters, String bytes, boolean isSample,
			boolean isOverwrite);

	/**
	 * 打包solution
	 * 
	 * @param jsonParameters
	 *            参数
	 * @param outputPath
	 *            输出路径
	 */
	void packSolution(String jsonParameters, String outputPath);

	void createSolutionExtension(String jsonParameters);
	
	void packSolutionExtension(String jsonParameters, String outputPath);
}
