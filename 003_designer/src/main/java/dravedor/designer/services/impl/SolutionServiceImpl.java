/*
 * Service entry points for creating and packing solutions and their extensions. Each call fetches
 * its factory or serializer from ObjectContainer and delegates, keeping no state. Only
 * createSolutionExtension adds checks of its own, so an extension is created only for an existing
 * solution that is not deployed as source.
 */
package dravedor.designer.services.impl;

import dravedor.designer.core.extension.SolutionExtensionFactory;
import dravedor.designer.core.extension.SolutionExtensionSerializer;
import dravedor.designer.core.solution.SolutionFactory;
import dravedor.designer.core.solution.SolutionSerializer;
import dravedor.designer.services.SolutionService;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.exception.ERPException;

import java.io.File;

public class SolutionServiceImpl implements SolutionService {

    @Override
    public void createSolution(String solutionName, String solutionLabel, boolean bindObject, boolean bindIndustry) {
        SolutionFactory solutionFactory = ObjectContainer.getInstance(SolutionFactory.class);
        solutionFactory.createSolution(solutionName, solutionLabel, bindObject, bindIndustry);
    }

    @Override
    public void packSolution(String solutionName, String version) {
        // 将方案打包到 BakProject 目录
        File targetDir = new File(ObjectContainer.getInstance(DravedorEnvironment.class).getDravedorDir(), "BakProject");
        SolutionSerializer solutionSerializer = ObjectContainer.getInstance(SolutionSerializer.class);
        solutionSerializer.packSolution(solutionName, version, targetDir);
    }

    @Override
    public void createSolutionExtension(String solutionName) {
        SolutionDefinitionManager solutionDefinitionManager = ObjectContainer.getInstance(SolutionDefinitionManager.class);
        SolutionDefinition solutionDefinition = solutionDefinitionManager.getSolution(solutionName);
        if (solutionDefinition == null) {
            throw new ERPException(String.format("\u65b9\u6848\u3010%s\u3011\u4e0d\u5b58\u5728\uff0c\u8bf7\u68c0\u67e5\u65b9\u6848\u540d\u79f0\u662f\u5426\u6b63\u786e", solutionName));
        }
        if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
            throw new ERPException(String.format("\u65b9\u6848\u3010%s\u3011\u6e90\u7801\u5f62\u5f0f\u90e8\u7f72\uff0c\u4e0d\u5141\u8bb8\u521b\u5efa\u6269\u5c55", solutionName));
        }
        SolutionExtensionFactory solutionExtensionFactory = ObjectContainer.getInstance(SolutionExtensionFactory.class);
        solutionExtensionFactory.createSolutionExtension(solutionName);
    }

    @Override
    public void packSolutionExtension(String solutionName, String version) {
        SolutionExtensionSerializer solutionExtensionSerializer = ObjectContainer.getInstance(SolutionExtensionSerializer.class);
        solutionExtensionSerializer.packSolutionExtension(solutionName, version);
    }

}
