/*
 * Discovers solutions under a root directory and turns each one into a SolutionDefinition.
 * resolveSolutions lists the entries accepted by isSolutionFile or isSolutionDir and hands each to
 * resolveSolution. A .app package is first unzipped into a temp folder by resolveSolutionPackage,
 * then parsed by resolveSolutionDir just like a source folder. resolveSolutionDir may unzip a
 * single .got archive from the model folder, reads Application.xml with dom4j, and fills in id,
 * name, version and the layer and GOT dependency lists. The final list keeps one definition per
 * solution id, with package deployment winning over source.
 */
package dravedor.erp.framework.core.solution;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;
import dravedor.erp.framework.tools.ZipUtil;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class SolutionResolverImpl implements SolutionResolver {
    private static Logger log = Logger
            .getLogger(SolutionResolverImpl.class);

    /**
     * A failure in a single entry is logged and skipped. Two definitions with the same id and the
     * same deployment mode abort the whole call with an ERPException.
     */
    public List<SolutionDefinition> resolveSolutions(String solutionsPath)
            throws IOException {
        log.info(String.format("开始解析方案，方案的根目录为：%s", solutionsPath));
        List<SolutionDefinition> solutions = new ArrayList<SolutionDefinition>();
        File solutionsDir = new File(solutionsPath);
        List<File> files = findSolutionFiles(solutionsDir);
        log.info(String.format("遍历解析目录中的方案，共找到%s个方案包或方案文件夹",
                files.size()));
        SolutionDefinition solutionDefinition;
        for (File file : files) {
            log.info(String.format("开始解析方案：%s", file.getName()));
            try {
                solutionDefinition = resolveSolution(file);
            } catch (Exception e) {
                log.warn(String.format("方案解析错误：%s", file.getName()), e);
                continue;
            }

            SolutionDefinition existedSolution = tryGetSolutionInList(solutions,
                    solutionDefinition.getSolutionId());
            if (existedSolution == null) {
                // New ids are inserted at the front, so the result lists solutions in the reverse
                // of the order listFiles returned them.
                solutions.add(0, solutionDefinition);
                continue;
            }
            // This warning is logged for every duplicate id, including the cases below that end by
            // throwing.
            log.warn(String.format("系统中存在两个Id为%s方案，将以Package部署模式的方案优先！",
                    solutionDefinition.getSolutionId()));
            // A package replaces an earlier source definition with the same id. For example, a
            // folder X and X.app with equal ids end as one Package entry, whichever is met first.
            if (existedSolution.getDeploymentMode() == SolutionDeploymentMode.Source
                    && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
                removeSolutionInList(solutions, solutionDefinition.getSolutionId());
                solutions.add(0, solutionDefinition);
            } else if (existedSolution.getDeploymentMode() == SolutionDeploymentMode.Package
                    && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                // 已存在Package部署的方案，忽略源代码部署的方案
                continue;
            } else if (existedSolution.getDeploymentMode() == SolutionDeploymentMode.Package
                    && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Package) {
                throw new ERPException(ERPExceptionType.WARN, String.format(
                        "系统中存在两个Package部署模式的%s方案！", solutionDefinition.getSolutionName()));
            } else if (existedSolution.getDeploymentMode() == SolutionDeploymentMode.Source
                    && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                throw new ERPException(ERPExceptionType.WARN, String.format(
                        "系统中存在两个源代码部署模式的%s方案！", solutionDefinition.getSolutionName()));
            }
        }
        return solutions;
    }

    /**
     * The deployment mode is decided from what the path is: a .app file gives Package and a valid
     * solution folder gives Source. Anything else throws ERPException.
     */
    public SolutionDefinition resolveSolution(File solutionPath) throws IOException {
        SolutionDefinition solution = null;
        if (solutionPath.isFile() && isSolutionFile(solutionPath)) {
            solution = resolveSolutionPackage(solutionPath.getAbsolutePath());
            solution.setSolutionDeploymentMode(SolutionDeploymentMode.Package);
        }
        else if (solutionPath.isDirectory() && isSolutionDir(solutionPath)) {
            solution = resolveSolutionDir(solutionPath);
            solution.setSolutionDeploymentMode(SolutionDeploymentMode.Source);
        }
        else {
            throw new ERPException(String.format("解析方案错误：%s并不符合方案规范！",
                    solutionPath.getAbsolutePath()));
        }
        return solution;
    }

    /**
     * listFiles yields null on an I/O error, which becomes an empty list. The returned list is
     * fixed-size or immutable, so callers must not add to it.
     */
    protected List<File> findSolutionFiles(File solutionsDir) {
        if (!solutionsDir.exists() || !solutionsDir.isDirectory()) {
            throw new ERPException(ERPExceptionType.WARN, String.format(
                    "指定的路径并不是一个合法的方案定义根目录：%s", solutionsDir.getAbsolutePath()));
        }
        File[] files = solutionsDir.listFiles(new FileFilter() {
            public boolean accept(File file) {
                if (file.isFile()) {
                    return isSolutionFile(file);
                }
                else if (file.isDirectory()) {
                    return isSolutionDir(file);
                }
                return false;
            }
        });

        return files == null ? Collections.EMPTY_LIST : Arrays.asList(files);
    }

    /**
     * Unlike findSolutionFiles, a missing root gives false instead of an exception. The filter
     * checks every entry without stopping at the first match, so each invalid file or folder under
     * the root is logged.
     */
    public boolean haveSolutions(File solutionRootDir) {
        if (solutionRootDir.exists()) {
            File[] solutions = solutionRootDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if (file.isFile()) {
                        boolean isSolutionFile = isSolutionFile(file);
                        if (!isSolutionFile) {
                            log.warn(String.format("方案根目录%s下存在无效的方案文件%s",
                                    solutionRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionFile;
                    }
                    else if (file.isDirectory()) {
                        boolean isSolutionDir = isSolutionDir(file);
                        if (!isSolutionDir) {
                            log.warn(String.format("方案根目录%s下存在无效的方案目录%s",
                                    solutionRootDir.getAbsolutePath(), file.getName()));
                        }
                        return isSolutionDir;
                    }
                    return false;
                }
            });
            if (solutions != null && solutions.length > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * A folder qualifies only if binary/classes, binary/lib, model/got and model/resource all
     * exist, plus an Application.xml either at the folder's top or inside model. For example, a
     * folder with everything except model/resource returns false.
     */
    public boolean isSolutionDir(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isDirectory()) {
            File binaryDir = new File(file, "binary");
            if (binaryDir.isDirectory() && binaryDir.exists()) {
                final File binary_classes_Dir = new File(binaryDir, "classes");
                if (binary_classes_Dir.isDirectory() && binary_classes_Dir.exists()) {
                    final File binary_lib_Dir = new File(binaryDir, "lib");
                    if (binary_lib_Dir.isDirectory() && binary_lib_Dir.exists()) {
                        final File modelDir = new File(file, "model");
                        if (modelDir.isDirectory() && modelDir.exists()) {
                            final File model_got_Dir = new File(modelDir, "got");
                            if (model_got_Dir.isDirectory() && model_got_Dir.exists()) {
                                final File model_resources_Dir = new File(modelDir, "resource"); 
                                if (model_resources_Dir.isDirectory() && model_resources_Dir.exists()) {
                                    File solutionConfigFile = new File(file, "Application.xml");
                                    if (solutionConfigFile.isFile() && solutionConfigFile.exists()) {
                                        return true;
                                    }
                                    else {
                                        solutionConfigFile = new File(modelDir, "Application.xml");
                                        if (solutionConfigFile.isFile() && solutionConfigFile.exists()) {
                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only existence and the case-sensitive name suffix are checked; the content is not inspected,
     * and X.APP is rejected.
     */
    public boolean isSolutionFile(File file) {
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            if (file.getName().endsWith(".app")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first definition whose id equals the given one, or null. resolveSolutions keeps
     * the list deduplicated, so it holds at most one definition per id.
     */
    private SolutionDefinition tryGetSolutionInList(List<SolutionDefinition> solutions,
            String solutionId) {
        for (SolutionDefinition solution : solutions) {
            if (solution.getSolutionId().equals(solutionId)) {
                return solution;
            }
        }
        return null;
    }

    /**
     * Walks backwards so that removing an element does not shift the indexes still to be visited.
     * Every match is removed, not just the first.
     */
    private void removeSolutionInList(List<SolutionDefinition> solutions, String solutionId) {
        int size = solutions.size();
        for (int i = size - 1; i >= 0; i--) {
            if (solutions.get(i).getSolutionId().equals(solutionId)) {
                solutions.remove(i);
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected SolutionDefinition resolveSolutionPackage(String solutionPath) throws IOException {
        File solutionFile = new File(solutionPath);
        File solutionTempDir = new File(FileUtils.getTempDirectory(), String.format(
                "/unpacksolutions/%s", FilenameUtils.getBaseName(solutionFile.getName())));
        // An earlier extraction is removed first. If it cannot be deleted, a fresh UUID-named
        // folder directly under the temp directory is used instead.
        if (solutionTempDir.isDirectory()) {
            try {
                FileUtils.deleteDirectory(solutionTempDir);
            } catch (IOException e) {
                solutionTempDir = new File(FileUtils.getTempDirectory(), UUID.randomUUID()
                        .toString());
            }
        }
        else
            solutionTempDir.delete();
        // Creates the target folder, including unpacksolutions on first use, before unzipping into
        // it.
        solutionTempDir.mkdirs();

        ZipUtil.unZipFiles(solutionPath, solutionTempDir.getAbsolutePath());

        return resolveSolutionDir(solutionTempDir);
    }

    @SuppressWarnings("unchecked")
    protected SolutionDefinition resolveSolutionDir(File solutionDir) {
        File modelDir = new File(solutionDir, "model");
        if (!modelDir.isDirectory() || !modelDir.exists()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案目录结构错误：%s",
                    solutionDir.getAbsolutePath()));
        }
        File binaryDir = new File(solutionDir, "binary");
        if (!binaryDir.isDirectory() || !binaryDir.exists()) {
            throw new ERPException(ERPExceptionType.ERROR, String.format("方案目录结构错误：%s",
                    solutionDir.getAbsolutePath()));
        }

        try {
            // A model folder holding exactly one .got archive is unzipped into a new UUID-named
            // temp folder. That folder then replaces the model folder, both for finding
            // Application.xml and as the definition's model directory. More than one archive is an
            // error, and none leaves model as is.
            File[] gotPackageFiles = modelDir.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if (file.isFile() && file.getName().endsWith(".got")) {
                        return true;
                    }
                    return false;
                }
            });
            if (gotPackageFiles != null && gotPackageFiles.length != 0) {
                if (gotPackageFiles.length != 1) {
                    throw new ERPException(ERPExceptionType.ERROR, String.format(
                            "方案目录结构错误，层模型目录下存在多个%s文件：%s", ".got",
                            solutionDir.getAbsolutePath()));
                }
                final File unpackSolutionGotModelDir = new File(FileUtils.getTempDirectory(),
                        UUID.randomUUID().toString());
                unpackSolutionGotModelDir.mkdirs();
                ZipUtil.unZipFiles(gotPackageFiles[0].getAbsolutePath(),
                        unpackSolutionGotModelDir.getAbsolutePath());
                modelDir = unpackSolutionGotModelDir;
            }
        } catch (IOException e) {
            throw new ERPException("解析方案时出现错误", e);
        }

        try {
            // An Application.xml at the solution's top level takes precedence over the one in the
            // model folder, which may be the unpacked .got folder.
            File solutionConfigFile = new File(solutionDir, "Application.xml");
            if (!solutionConfigFile.exists()) {
                solutionConfigFile = new File(modelDir, "Application.xml");
            }
            Reader reader = new InputStreamReader(new FileInputStream(solutionConfigFile), "UTF-8");
            // 读到BOM时跳过它，否则重新打开文件从头读取
            int bom = reader.read();
            if (bom != 0xfeff && bom != 0xfffe) {
                reader.close();
                reader = new InputStreamReader(new FileInputStream(solutionConfigFile), "UTF-8");
            }
            // Parsing is non-validating, and external general entities, external parameter
            // entities and external DTDs are not loaded, so only the file's own content is read.
            SAXReader builder = new SAXReader(false);
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            Document doc = builder.read(reader);

            Element root = doc.getRootElement();

            String rootName = root.getName();
            // The root element must be named solution. This ERPException is caught below and
            // rewrapped like any other parsing failure.
            if (!"solution".equals(rootName)) {
                throw new ERPException(
                        ERPExceptionType.ERROR,
                        String.format("方案的定义不合法：%s",
                                solutionConfigFile.getAbsolutePath()));
            }

            // elementText gives null for a missing child. Only label and version get defaults (an
            // empty string and "1.0"); id, name, description and frameworkVersion may stay null.
            String solutionId = root.elementText("id");
            String solutionName = root.elementText("name");
            String solutionLabel = root.elementText("label");
            String solutionDesc = root.elementText("desc");
            String solutionVersion = root.elementText("version");
            String frameworkVersion = root.elementText("frameworkVersion");
            SolutionDefinition solution = new SolutionDefinition();
            solution.setSolutionId(solutionId);
            solution.setSolutionName(solutionName);
            if (StringUtils.isBlank(solutionLabel)) {
                solution.setSolutionLabel("");
            }
            else
                solution.setSolutionLabel(solutionLabel);
            solution.setSolutionDescription(solutionDesc);
            if (StringUtils.isBlank(solutionVersion)) {
                solution.setSolutionVersion("1.0");
            }
            else
                solution.setSolutionVersion(solutionVersion);
            solution.setFrameworkVersion(frameworkVersion);

            Element layerDependencies = root.element("layerDependencies");
            if (layerDependencies != null) {
                // Each child of layerDependencies is read as one dependency whatever its tag name,
                // using its layer, namespace and version children.
                List elements = layerDependencies.elements();
                for (Object element : elements) {
                    Element layerDependencyElement = (Element) element;

                    String layer = layerDependencyElement.elementText("layer");
                    String namespace = layerDependencyElement.elementText("namespace");
                    if (StringUtils.isBlank(namespace)) {
                        namespace = "";
                    }
                    String version = layerDependencyElement.elementText("version");
                    SolutionLayerDependency layerDependency = new SolutionLayerDependency();
                    layerDependency.setLayerName(layer);
                    layerDependency.setNamespace(namespace);
                    layerDependency.setLayerVersion(version);
                    solution.getLayerDependencies().add(layerDependency);
                }
            }
            Element gotDependencies = root.element("gotDependencies");
            if (gotDependencies != null) {
                List elements = gotDependencies.elements();
                for (Object element : elements) {
                    Element gotDependencyElement = (Element) element;

                    String layer = gotDependencyElement.elementText("layer");
                    String gotType = gotDependencyElement.elementText("got-type");
                    String gotId = gotDependencyElement.elementText("got-id");
                    String gotName = gotDependencyElement.elementText("got-name");
                    SolutionGOTDependency gotDependency = new SolutionGOTDependency();
                    gotDependency.setLayer(layer);
                    // EntityType.valueOf throws when got-type is missing or names no constant. The
                    // catch below turns that into an ERPException for the whole solution.
                    gotDependency.setGOTType(EntityType.valueOf(gotType));
                    gotDependency.setGOTId(gotId);
                    gotDependency.setGOTName(gotName);
                    solution.getGOTDependencies().add(gotDependency);
                }
            }
            // For a package, the solution directory is the extracted temp folder and the model
            // directory may be the unpacked .got temp folder. Binary is always taken under the
            // solution directory.
            solution.setSolutionDir(solutionDir);
            solution.setSolutionModelDir(modelDir);
            solution.setSolutionBianryDir(new File(solutionDir, "binary"));
            return solution;
        } catch (Exception e) {
            throw new ERPException("解析方案时出现错误", e);
        }
    }
}
