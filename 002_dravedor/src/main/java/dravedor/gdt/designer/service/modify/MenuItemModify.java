/*
 * Renames a menu item's generated Java class after its entity is renamed: it rewrites the class
 * name in menuitems/MenuItem_<name>.java and then moves the file to the new name, refusing to
 * overwrite an existing file.
 */
package dravedor.gdt.designer.service.modify;

import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

public class MenuItemModify extends BaseModify {

    public MenuItemModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    protected void afterEntityRename(GOTEntity entity, String srcName, String destName) {
        //重命名MenuItem Java文件
        File srcJavaFile = new File(this.getJavaSourceDir(entity), String.format("/menuitems/MenuItem_%s.java", srcName));
        if (!srcJavaFile.exists()) {
            log.warn(String.format("实体%sJava文件不存在%s", entity.getId(), srcJavaFile.getName()));
            return;
        }

        try {
            String srcJavaText = FileUtils.readFileToString(srcJavaFile, "UTF-8");
            // The package line is replaced by the same package, so only its whitespace can change;
            // the class name is the real edit, e.g. "public class MenuItem_Open" becomes "public
            // class MenuItem_Close".
            String destJavaText = srcJavaText.replaceFirst(String.format("package\\s+%s\\.menuitems;", this.getJavaPackage(entity).replace(".", "\\."))
                    , String.format("package %s.menuitems;", this.getJavaPackage(entity)))//修改Package
                    .replaceFirst(String.format("public\\s+class\\s+MenuItem_%s", srcName)
                            , String.format("public class MenuItem_%s", destName));//修改MenuItem类名
            // The new text is written only when no file already has the target name, so a clash
            // leaves the source file unchanged in content as well as in name.
            if (!new File(this.getJavaSourceDir(entity), String.format("/menuitems/MenuItem_%s.java", destName)).exists()) {
                FileUtils.write(srcJavaFile, destJavaText, "utf-8");
            }
        } catch (IOException e) {
            // An I/O failure here is thrown unchecked, stopping the rename before the file is
            // moved.
            throw new RuntimeException(String.format("修改实体【%s %s】内容错误", entity.getId(), srcName), e);
        }

        //重命名文件
        File destJavaFile = new File(this.getJavaSourceDir(entity), String.format("/menuitems/MenuItem_%s.java", destName));
        // The move is also skipped when the target name exists, matching the check before the
        // write.
        if (!destJavaFile.exists()) {
            srcJavaFile.renameTo(destJavaFile);
        } else {
            log.warn(String.format("实体%sJava文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, destName));
        }
    }
}
