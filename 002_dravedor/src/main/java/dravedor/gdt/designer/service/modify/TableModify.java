/*
 * Carries an entity rename through to two Java sources under the entity's Java source directory:
 * tables/<name>.java and then tables/base/Base<name>.java. For each file, the text is read as
 * UTF-8 and its package, class declaration and one reference are rewritten with regular
 * expressions. The rewritten text is saved over the old file, which is then renamed to the new
 * name. In both steps, an existing target file blocks the write and the rename. A missing source
 * file logs a warning and returns. If the table file is missing, the base file is never processed.
 * Read or write failures become a RuntimeException.
 */
package dravedor.gdt.designer.service.modify;

import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

/**
 * Table变更
 */
public class TableModify extends BaseModify {

    public TableModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    protected void afterEntityRename(GOTEntity entity, String srcName, String destName) {
        // The leading slash does not make the path absolute here: File(parent, child) resolves it
        // under the parent, so srcName "Order" gives <dir>/tables/Order.java.
        File srcJavaFile = new File(getJavaSourceDir(entity), String.format("/tables/%s.java", srcName));
        if (!srcJavaFile.exists()) {
            log.warn(String.format("实体%sJava文件不存在%s", entity.getId(), srcJavaFile.getName()));
            return;
        }

        try {
            String srcJavaText = FileUtils.readFileToString(srcJavaFile, "UTF-8");
            String destJavaText = srcJavaText;
            // The dots in the package are escaped so they match literally. This rewrite keeps the
            // same package and only normalizes the whitespace in the declaration.
            destJavaText = destJavaText.replaceFirst(String.format("package\\s+%s\\.tables;", getJavaPackage(entity).replace(".", "\\.")),
                    String.format("package %s.tables;", getJavaPackage(entity)));
            destJavaText = destJavaText.replaceFirst(String.format("public\\s+class\\s+%s", srcName),
                    String.format("public class %s", destName));
            destJavaText = destJavaText.replaceFirst(String.format("import\\s+%s\\.tables\\.base\\.Base%s;", getJavaPackage(entity).replace(".", "\\."), srcName),
                    String.format("import %s.tables.base.Base%s;", getJavaPackage(entity).replace(".", "\\."), destName));
            // The rewritten text goes into the old file, which is renamed below. When the new-name
            // file already exists, nothing is written and the old file stays unchanged.
            if (!new File(getJavaSourceDir(entity), String.format("/tables/%s.java", destName)).exists()) {
                FileUtils.write(srcJavaFile, destJavaText, "utf-8");
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format("修改实体【%s %s】内容错误", entity.getId(), srcName), e);
        }

        File destJavaFile = new File(getJavaSourceDir(entity), String.format("/tables/%s.java", destName));
        if (!destJavaFile.exists()) {
            srcJavaFile.renameTo(destJavaFile);
        } else {
            log.warn(String.format("实体%sJava文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, destName));
        }

        // 基类
        File srcBaseTableJavaFile = new File(getJavaSourceDir(entity), String.format("/tables/base/Base%s.java", srcName));
        // Reaching this point means the table file has already been renamed, so returning here
        // leaves a renamed table beside an old-named base class.
        if (!srcBaseTableJavaFile.exists()) {
            log.warn(String.format("实体%sBaseJava文件不存在%s", entity.getId(), srcBaseTableJavaFile.getName()));
            return;
        }

        try {
            String srcJavaText = FileUtils.readFileToString(srcBaseTableJavaFile, "UTF-8");
            String destJavaText = srcJavaText;

            destJavaText = destJavaText.replaceFirst(String.format("package\\s+%s\\.tables\\.base;", getJavaPackage(entity).replace(".", "\\.")),
                    String.format("package %s.tables\\.base;", getJavaPackage(entity)));
            destJavaText = destJavaText.replaceFirst(String.format("public\\s+class\\s+Base%s", srcName),
                    String.format("public class Base%s", destName));


            // Matches an extends clause naming a qualified class whose path contains
            // .layers.<three alphanumerics>.tables.<srcName>, followed by the opening brace. For
            // example, "extends a.b.layers.x1y.tables.Order {".
            Pattern pattern = Pattern.compile(String.format("extends\\s+[a-zA-Z]+[0-9a-zA-Z_]*(\\.[a-zA-Z]+[0-9a-zA-Z_]*)*\\.layers\\.[a-zA-Z0-9]{3}\\.tables\\.%s\\s*\\{", srcName));
            Matcher matcher = pattern.matcher(destJavaText);
            if (matcher.find()) {
                String src = matcher.group();
                // Only the trailing .tables.<srcName> { part is swapped, so the package prefix is
                // kept. The example becomes "extends a.b.layers.x1y.tables.NewName {" with exactly
                // one space before the brace.
                String dest = src.replaceFirst(String.format("\\.tables\\.%s\\s*\\{", srcName),
                        String.format(".tables.%s {", destName, destName));
                // String.replace substitutes every literal occurrence of the matched clause, not
                // just the first.
                destJavaText = destJavaText.replace(src, dest);
            }
            if (!new File(getJavaSourceDir(entity), String.format("/tables/base/Base%s.java", destName)).exists()) {
                FileUtils.write(srcBaseTableJavaFile, destJavaText, "utf-8");
            }
        } catch (IOException e) {
            throw new RuntimeException(String.format("修改实体BaseJava【%s %s】内容错误", entity.getId(), srcName), e);
        }

        File destBaseTableJavaFile = new File(getJavaSourceDir(entity), String.format("/tables/base/Base%s.java", destName));
        if (!destBaseTableJavaFile.exists()) {
            srcBaseTableJavaFile.renameTo(destBaseTableJavaFile);
        } else {
            log.warn(String.format("Table【%s】Base Java文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, destName));
        }
    }
}
