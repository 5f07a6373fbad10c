package dravedor.designer.core.solution;

import java.io.File;

/**
 * 方案包签名：在包内写入签名文件，记录包内各条目的摘要
 */
public interface SolutionSignature {
	/** 包内签名文件的条目名 */
	String SIGNATURE_ENTRY = "Signature.xml";

	/**
	 * 在包内写入签名文件{@value #SIGNATURE_ENTRY}（已有的签名被替换）
	 */
	void sign(File packageFile);
}
