/*
 * Supplies the base lifecycle manager with extension instances, each created through the
 * no-argument constructor of the class that the solution's definition loads. A name without a
 * definition fails before any reflection takes place.
 */
package dravedor.erp.framework.core.extension;

import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.SolutionLifecycleManagerSupport;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

/**
 * 方案扩展实现类实例的生命周期管理，调用实例时以扩展的类加载器为线程上下文类加载器
 */
public class SolutionExtensionManagerImpl extends SolutionLifecycleManagerSupport<SolutionExtension> implements SolutionExtensionManager {
	public SolutionExtensionManagerImpl() {
		super("方案扩展", SolutionExtension.class);
	}

	protected SolutionExtension newInstance(String solutionName) {
		SolutionExtensionDefinition solutionExtensionDefinition = ObjectContainer
				.getInstance(SolutionExtensionDefinitionManager.class).getSolutionExtension(solutionName);
		if (solutionExtensionDefinition == null) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("方案%s不存在方案扩展", solutionName));
		}
		try {
			// Reflection failures are reported together with the class name configured in the
			// definition.
			return solutionExtensionDefinition.loadSolutionExtensionClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("构建方案%s的扩展实现类%s实例错误", solutionName,
					solutionExtensionDefinition.getSolutionExtensionClass()), e);
		}
	}
}
