/*
 * Rewrites a data-type entity's Java source when its name changes, then renames the file. The
 * afterEntityRename override, which replaces the BaseModify hook, reads
 * datatypes/DataType_<old>.java under the entity's Java source directory. It rewrites the package
 * line, the class declaration, the constructors and the fully qualified self-references, and
 * points an extends clause at the renamed class in another layer. It writes the text back into the
 * old file, then moves that file to DataType_<new>.java.
 */
package dravedor.gdt.designer.service.modify;

import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;

import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;

public class DataTypeModify extends BaseModify {

    public DataTypeModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    protected void afterEntityRename(GOTEntity entity, String srcName, String destName) {
        // 修改java代码
        File srcJavaFile = new File(getJavaSourceDir(entity),
                String.format("/datatypes/DataType_%s.java", srcName));
        // A missing source file is only logged, so nothing is rewritten or renamed.
        if (!srcJavaFile.exists()) {
            log.warn(String.format("实体%sJava文件不存在%s", entity.getId(), srcJavaFile.getName()));
            return;
        }
        try {
            String srcJavaText = FileUtils.readFileToString(srcJavaFile, "UTF-8");
            // The package line is set to single spaces. Only the first class declaration is
            // renamed, but every public constructor header and every literal
            // <package>.datatypes.DataType_<old> are renamed. With srcName Foo and destName Bar,
            // "public  class DataType_Foo" becomes "public class DataType_Bar".
            String destJavaText = srcJavaText
                    .replaceFirst(String.format("package\\s+%s\\.datatypes;", getJavaPackage(entity).replace(".", "\\.")), String.format("package %s.datatypes;", getJavaPackage(entity)))
                    .replaceFirst(String.format("public\\s+class\\s+DataType_%s", srcName), String.format("public class DataType_%s", destName))
                    .replaceAll(String.format("public\\s+DataType_%s\\s*\\(", srcName), String.format("public DataType_%s(", destName))
                    .replace(String.format("%s.datatypes.DataType_%s", getJavaPackage(entity), srcName), String.format("%s.datatypes.DataType_%s", getJavaPackage(entity), destName));
            // 替换继承其他层同名类的引用
            Pattern pattern = Pattern.compile(String.format("extends\\s+[a-zA-Z]+[0-9a-zA-Z_]*(\\.[a-zA-Z]+[0-9a-zA-Z_]*)*\\.layers\\.[a-zA-Z0-9]{3}\\.datatypes\\.DataType_%s\\s*\\{", srcName));
            // The pattern matches an extends clause naming DataType_<old> under any package path
            // with .layers.<three letters or digits>.datatypes. Only the first match is rewritten.
            Matcher matcher = pattern.matcher(destJavaText);
            if (matcher.find()) {
                String src = matcher.group();
                // Only the class name and brace change, so the other layer's path stays:
                // "layers.ab1.datatypes.DataType_Foo  {" becomes
                // "layers.ab1.datatypes.DataType_Bar {".
                String dest = src.replaceFirst(String.format("\\.datatypes\\.DataType_%s\\s*\\{", srcName), String.format(".datatypes.DataType_%s {", destName, destName));
                destJavaText = destJavaText.replace(src, dest);
            }
            // The new text goes into the old file so that the rename below carries it. If
            // DataType_<new>.java already exists, the old file is left unchanged.
            if (!new File(getJavaSourceDir(entity), String.format("/datatypes/DataType_%s.java", destName)).exists()) {
                FileUtils.write(srcJavaFile, destJavaText, "utf-8");
            }
        } catch (IOException e) {
            // A read or write failure stops the step as an unchecked exception that holds the
            // entity id and the old name.
            throw new RuntimeException(String.format("修改实体【%s %s】内容错误", entity.getId(), srcName), e);
        }
        // 修改文件名称
        File destJavaFile = new File(getJavaSourceDir(entity), String.format("/datatypes/DataType_%s.java", destName));
        // An existing target file is never overwritten. The clash is logged and the old file stays
        // in place.
        if (!destJavaFile.exists()) {
            srcJavaFile.renameTo(destJavaFile);
        } else {
            log.warn(String.format("实体%sJava文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, destName));
        }
    }
}
