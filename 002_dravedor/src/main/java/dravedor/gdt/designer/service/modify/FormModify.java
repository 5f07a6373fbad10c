/*
 * Keeps a form's model and its generated Java sources in step. Reorder items for a form's
 * FormDesign node go to the inherited merge with just that subtree. When a form or one of its data
 * sources is renamed, the Java files are rewritten and renamed. Each rename edits the file text
 * with regular-expression replaceFirst calls on the package line, the class declaration and the
 * imports, then moves the file within the old forms/<name> directory; for a form rename the
 * directory itself moves last. Missing files and name clashes are logged and skipped rather than
 * thrown, so a rename can leave some sources under the old name.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.dom4j.Element;

/**
 * Form-specific BaseModify: it intercepts only FormDesign order items and adds Java-source work to
 * the entity and inner-node rename hooks.
 */
public class FormModify extends BaseModify {

    public FormModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
        super(sourceGOT, targetGOT, originalTargetGOT);
    }

    @Override
    protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
        // valueOf throws IllegalArgumentException for an unknown name and NullPointerException
        // when the modifyType attribute is absent, so every item must carry a valid ModifyType
        // name.
        ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
        if (modifyType == ModifyType.InnerNode_Order) {
            String nodeType = modifyItem.attributeValue("nodeType");
            // Only the FormDesign child is merged here, not the whole form; the form is looked up
            // by the same id in both models, so it is expected to exist in each.
            if ("FormDesign".equals(nodeType)) {
                GOTEntity targetForm = this.targetGOT.getEntityById(EntityType.Form, entityId);
                GOTEntity sourceForm = this.sourceGOT.getEntityById(EntityType.Form, entityId);
                try {
                    // Both arguments are the FormDesign child selected by relative path, so the
                    // merge works on that subtree alone.
                    applyMergeNodeModify(sourceForm.selectSingleNode("FormDesign"), targetForm.selectSingleNode("FormDesign"));
                } catch (VTDException | IOException e) {
                    // Checked VTD and I/O failures are wrapped as unchecked because this override
                    // declares no checked exceptions.
                    throw new RuntimeException(String.format("拟合Form【%s】结构错误", sourceForm.getId()), e);
                }
                // Returning here keeps the base handler from applying the same item a second time.
                return;
            }
        }

        // Every other modify type, and InnerNode_Order items for any node other than FormDesign,
        // use the base handling.
        super.doModifyItem(entityId, entityType, modifyItem);
    }

    /**
     * Carries the Java sources along after a form entity rename: the form class, its FormBase
     * class, each data source class and its base, then the forms/<srcName> directory. Every path
     * is built under the old srcName directory because that directory is only renamed at the end;
     * moving it earlier would make all these lookups miss. Example: renaming Sale to Invoice turns
     * forms/Sale/Form_Sale.java into forms/Sale/Form_Invoice.java and finally
     * forms/Invoice/Form_Invoice.java.
     */
    @Override
    protected void afterEntityRename(GOTEntity entity, String srcName, String destName) {
        //重命名JavaForm
        File srcJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/Form_%s.java", srcName, srcName));
        // Without the form class nothing else is touched: the base class, the data sources and the
        // directory all keep the old name.
        if (!srcJavaFile.exists()) {
            log.warn(String.format("实体%sJava文件不存在%s", entity.getId(), srcJavaFile.getName()));
            return;
        }

        try {
            String srcJavaText = FileUtils.readFileToString(srcJavaFile, "UTF-8");
            // Three first-match rewrites: the package line, the class declaration, and the import
            // of the base class. Dots in the package are escaped so they match literally, e.g.
            // com.acme becomes com\.acme in the pattern; with Sale renamed to Invoice, "package
            // com.acme.forms.Sale;" becomes "package com.acme.forms.Invoice;". In the class
            // pattern the gaps around extends are " +", so only plain spaces match there, not tabs
            // or line breaks. A rewrite whose pattern finds nothing leaves that text unchanged
            // without error.
            String destJavaText = srcJavaText.replaceFirst(String.format("package\\s+%s\\.forms\\.%s;", this.getJavaPackage(entity).replace(".", "\\."), srcName)
                    , String.format("package %s.forms.%s;", this.getJavaPackage(entity), destName))//修改Package
                    .replaceFirst(String.format("public\\s+class\\s+Form_%s +extends +FormBase_%s\\s+\\{", srcName, srcName)
                            , String.format("public class Form_%s extends FormBase_%s {", destName, destName))//修改Form类名
                    .replaceFirst(String.format("import\\s+%s\\.forms\\.%s\\.base\\.FormBase_%s;", this.getJavaPackage(entity).replace(".", "\\."), srcName, srcName)
                            , String.format("import %s.forms.%s.base.FormBase_%s;", this.getJavaPackage(entity), destName, destName));
            // The rewritten text goes back into the file under its old name; the move happens
            // below.
            FileUtils.write(srcJavaFile, destJavaText, "utf-8");
        } catch (IOException e) {
            // A read or write failure is only logged, so the file is still moved below with
            // whatever content it has.
            log.warn(String.format("修改实体【%s %s】内容错误", entity.getId(), srcName), e);
        }

        //重命名文件
        //Form
        File destJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/Form_%s.java", srcName, destName));
        // The new name stays inside forms/<srcName>; an existing file with that name blocks the
        // move and is left as it is.
        if (!destJavaFile.exists()) {
            srcJavaFile.renameTo(destJavaFile);
        } else {
            log.warn(String.format("实体%sJava文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, destName));
        }

        // The base class lives in a base subfolder; if it is absent the method stops here, so data
        // sources and the package directory are not renamed.
        File srcFormBaseJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/base/FormBase_%s.java", srcName, srcName));
        if (!srcFormBaseJavaFile.exists()) {
            log.warn(String.format("实体%sJava文件不存在%s", entity.getId(), srcFormBaseJavaFile.getName()));
            return;
        }

        try {
            String srcJavaText = FileUtils.readFileToString(srcFormBaseJavaFile, "UTF-8");
            // Only the package line and the class name up to "extends" are rewritten here; the
            // superclass reference points into a layer package and is handled separately below.
            String destJavaText = srcJavaText.replaceFirst(String.format("package\\s+%s\\.forms\\.%s\\.base;", this.getJavaPackage(entity).replace(".", "\\."), srcName)
                    , String.format("package %s.forms.%s.base;", this.getJavaPackage(entity), destName))//修改Package
                    .replaceFirst(String.format("public\\s+class\\s+FormBase_%s +extends\\s+", srcName)
                            , String.format("public class FormBase_%s extends ", destName));//修改FormBase类名
            //修改extends中引用的层Form类
            Pattern pattern = Pattern.compile(String.format("\\s+extends\\s+[a-zA-Z]+[0-9a-zA-Z_]*(\\.[a-zA-Z]+[0-9a-zA-Z_]*)*\\.layers\\.[a-zA-Z0-9]{3}\\.forms\\.%s\\.Form_%s\\s+\\{", srcName, srcName));
            // Matches leading whitespace, extends, a dotted qualified prefix, then .layers.<three
            // letters or digits>.forms.<srcName>.Form_<srcName> and the opening brace. The match
            // is taken from the original text and swapped into the rewritten text with literal
            // String.replace, which replaces every occurrence.
            Matcher matcher = pattern.matcher(srcJavaText);
            if (matcher.find()) {
                String src = matcher.group();
                // Only the tail after the layer segment changes: ".forms.Sale.Form_Sale {" becomes
                // ".forms.Invoice.Form_Invoice {", keeping the qualified prefix and layer code as
                // they were.
                String dest = src.replaceFirst(String.format("\\.forms\\.%s\\.Form_%s\\s+\\{", srcName, srcName)
                        , String.format(".forms.%s.Form_%s {", destName, destName));
                destJavaText = destJavaText.replace(src, dest);
            }
            FileUtils.write(srcFormBaseJavaFile, destJavaText, "utf-8");
        } catch (IOException e) {
            log.warn(String.format("修改实体【%s %s】内容错误", entity.getId(), srcName), e);
        }

        File destFormBaseJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/base/FormBase_%s.java", srcName, destName));
        // Same no-overwrite rule as for the form class: an existing target name blocks the move.
        if (!destFormBaseJavaFile.exists()) {
            srcFormBaseJavaFile.renameTo(destFormBaseJavaFile);
        } else {
            log.warn(String.format("实体%s BaseForm Java文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, destName));
        }

        //重命名FormDataSource对应Java文件
        try {
            // Data sources come from the entity's FormDataSources/FormDataSource children; each
            // has a class Form_<form>_DataSource_<ds> and a base class
            // Form_<form>_DataSourceBase_<ds>, and only the form part of those names changes.
            List<GOTNode> formDataSource = entity.selectNodes("./FormDataSources/FormDataSource");
            for (GOTNode formDataSourceNode : formDataSource) {
                String formDataSourceName = formDataSourceNode.getName();
                File srcformDataSouceJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/Form_%s_DataSource_%s.java", srcName, srcName, formDataSourceName));
                // A missing class file skips just this data source; the loop continues with the
                // next one.
                if (!srcformDataSouceJavaFile.exists()) {
                    log.warn(String.format("Form【%s】数据源【%s】对应Java文件缺失：%s", entity.getId(), formDataSourceName, srcformDataSouceJavaFile.getAbsolutePath()));
                    continue;
                }

                try {
                    String srcJavaText = FileUtils.readFileToString(srcformDataSouceJavaFile, "UTF-8");
                    // Same three rewrites as for the form class, keeping the data source name:
                    // with data source Lines, "Form_Sale_DataSource_Lines extends
                    // Form_Sale_DataSourceBase_Lines" becomes "Form_Invoice_DataSource_Lines
                    // extends Form_Invoice_DataSourceBase_Lines".
                    String destJavaText = srcJavaText.replaceFirst(String.format("package\\s+%s\\.forms\\.%s\\.datasource;", this.getJavaPackage(entity).replace(".", "\\."), srcName)
                            , String.format("package %s.forms.%s.datasource;", this.getJavaPackage(entity), destName))//修改Package
                            .replaceFirst(String.format("public\\s+class\\s+Form_%s_DataSource_%s\\s+extends\\s+Form_%s_DataSourceBase_%s\\s+\\{", srcName, formDataSourceName, srcName, formDataSourceName)
                                    , String.format("public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s {", destName, formDataSourceName, destName, formDataSourceName))//修改Form类名
                            .replaceFirst(String.format("import\\s+%s\\.forms\\.%s\\.datasource\\.base\\.Form_%s_DataSourceBase_%s;", this.getJavaPackage(entity).replace(".", "\\."), srcName, srcName, formDataSourceName)
                                    , String.format("import %s.forms.%s.datasource.base.Form_%s_DataSourceBase_%s;", this.getJavaPackage(entity), destName, destName, formDataSourceName));
                    FileUtils.write(srcformDataSouceJavaFile, destJavaText, "utf-8");
                } catch (IOException e) {
                    // As above, a failed edit is only logged and the file is still moved.
                    log.warn(String.format("修改Form【%s】数据源【%s】Java文件内容错误", entity.getId(), formDataSourceName), e);
                }

                //重命名文件
                //FormDataSource
                File destFormDataSouceJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/Form_%s_DataSource_%s.java", srcName, destName, formDataSourceName));
                if (!destFormDataSouceJavaFile.exists()) {
                    srcformDataSouceJavaFile.renameTo(destFormDataSouceJavaFile);
                } else {
                    log.warn(String.format("实体%sJava文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, destName));
                }

                File srcFormDataSourceBaseJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_%s.java", srcName, srcName, formDataSourceName));
                // If the base file is absent, this data source's class has already been renamed
                // while its base keeps the old name; the loop moves on.
                if (!srcFormDataSourceBaseJavaFile.exists()) {
                    log.warn(String.format("Form【%s】数据源【%s】Base Java文件不存在%s", entity.getId(), formDataSourceNode.getId(), srcFormBaseJavaFile.getName()));
                    continue;
                }

                try {
                    String srcJavaText = FileUtils.readFileToString(srcFormDataSourceBaseJavaFile, "UTF-8");
                    String destJavaText = srcJavaText.replaceFirst(String.format("package\\s+%s\\.forms\\.%s\\.datasource\\.base;", this.getJavaPackage(entity).replace(".", "\\."), srcName)
                            , String.format("package %s.forms.%s.datasource.base;", this.getJavaPackage(entity), destName))//修改Package
                            .replaceFirst(String.format("public\\s+class +Form_%s_DataSourceBase_%s\\s+extends\\s+", srcName, formDataSourceName)
                                    , String.format("public class Form_%s_DataSourceBase_%s extends ", destName, formDataSourceName));//修改FormBase类名
                    //修改extends中引用的层数据源类
                    Pattern pattern = Pattern.compile(String.format("\\s+extends\\s+[a-zA-Z]+[0-9a-zA-Z_]*(\\.[a-zA-Z]+[0-9a-zA-Z_]*)*\\.layers\\.[a-zA-Z0-9]{3}\\.forms\\.%s\\.datasource\\.Form_%s_DataSource_%s\\s+\\{", srcName, srcName, formDataSourceName));
                    // Mirrors the FormBase pattern, but targets the layer's datasource class
                    // Form_<srcName>_DataSource_<ds> under .forms.<srcName>.datasource.
                    Matcher matcher = pattern.matcher(srcJavaText);
                    if (matcher.find()) {
                        String src = matcher.group();
                        // Replacing ".forms.Sale.datasource.Form_Sale" with
                        // ".forms.Invoice.datasource.Form_Invoice" renews both the package segment
                        // and the class-name prefix, leaving the "_DataSource_<ds> {" tail as
                        // matched.
                        String dest = src.replaceFirst(String.format("\\.forms\\.%s\\.datasource\\.Form_%s", srcName, srcName)
                                , String.format(".forms.%s.datasource.Form_%s", destName, destName));
                        destJavaText = destJavaText.replace(src, dest);
                    }
                    FileUtils.write(srcFormDataSourceBaseJavaFile, destJavaText, "utf-8");
                } catch (IOException e) {
                    log.warn(String.format("修改实体【%s %s】内容错误", entity.getId(), srcName), e);
                }

                File destFormDataSourceBaseJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_%s.java", srcName, destName, formDataSourceName));
                if (!destFormDataSourceBaseJavaFile.exists()) {
                    srcFormDataSourceBaseJavaFile.renameTo(destFormDataSourceBaseJavaFile);
                } else {
                    log.warn(String.format("Form【%s】数据源【%s】BaseJava文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), formDataSourceName, srcFormDataSourceBaseJavaFile.getName(), destFormDataSourceBaseJavaFile.getName()));
                }
            }
        } catch (Exception e) {
            // Any exception raised in the node query or the loop that is not one of the caught I/O
            // failures aborts the whole rename here, before the package directory is moved.
            throw new RuntimeException(String.format("查询Form【%s】数据源错误", entity.getId()), e);
        }

        //重命名package
        File srcFormPackage = new File(this.getJavaSourceDir(entity), String.format("/forms/%s", srcName));
        // The directory moves last, carrying every renamed file with it.
        File destFormPackage = new File(this.getJavaSourceDir(entity), String.format("/forms/%s", destName));
        // If forms/<destName> already exists nothing is moved, and all files stay under the old
        // directory while their package lines already name the new one.
        if (!destFormPackage.exists()) {
            srcFormPackage.renameTo(destFormPackage);
        } else {
            log.warn(String.format("Form【%s】Java Package重命名【%s -> %s】失败，已存在重名包", entity.getId(), srcName, destName));
        }
    }

    /**
     * Handles the rename of a node inside a form; only FormDataSource nodes have Java files, so
     * any other node type returns at once.
     */
    @Override
    protected void afterInnerNodeRename(GOTEntity entity, GOTNode node, String srcName, String destName) {
        if (!"FormDataSource".equals(node.getNodeType())) {
            return;
        }

        // The form keeps its name, so the package and the directory stay the same; only class
        // names and the base-class import change.
        String formName = entity.getName();

        //重命名FormDataSource对应Java文件
        File srcformDataSouceJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/Form_%s_DataSource_%s.java", formName, formName, srcName));
        // A missing class file stops the method, so the base class is not renamed either.
        if (!srcformDataSouceJavaFile.exists()) {
            log.warn(String.format("Form【%s】数据源【%s】对应Java文件缺失：%s", entity.getId(), srcName, srcformDataSouceJavaFile.getAbsolutePath()));
            return;
        }

        try {
            String srcJavaText = FileUtils.readFileToString(srcformDataSouceJavaFile, "UTF-8");
            // With form Sale and data source Lines renamed to Items, "Form_Sale_DataSource_Lines
            // extends Form_Sale_DataSourceBase_Lines" becomes "Form_Sale_DataSource_Items extends
            // Form_Sale_DataSourceBase_Items"; no package rewrite is needed.
            String destJavaText = srcJavaText.replaceFirst(String.format("public\\s+class\\s+Form_%s_DataSource_%s\\s+extends\\s+Form_%s_DataSourceBase_%s\\s+\\{", formName, srcName, formName, srcName)
                    , String.format("public class Form_%s_DataSource_%s extends Form_%s_DataSourceBase_%s {", formName, destName, formName, destName))//修改Form类名
                    .replaceFirst(String.format("import\\s+%s\\.forms\\.%s\\.datasource\\.base\\.Form_%s_DataSourceBase_%s;", this.getJavaPackage(entity).replace(".", "\\."), formName, formName, srcName)
                            , String.format("import %s.forms.%s.datasource.base.Form_%s_DataSourceBase_%s;", this.getJavaPackage(entity), formName, formName, destName));
            FileUtils.write(srcformDataSouceJavaFile, destJavaText, "utf-8");
        } catch (IOException e) {
            // A failed edit is only logged; the file is still moved below.
            log.warn(String.format("修改Form【%s】数据源【%s】Java文件内容错误", entity.getId(), srcName), e);
        }

        //重命名文件
        //FormDataSource
        File destFormDataSouceJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/Form_%s_DataSource_%s.java", formName, formName, destName));
        // An existing file with the new name blocks the move and is left untouched.
        if (!destFormDataSouceJavaFile.exists()) {
            srcformDataSouceJavaFile.renameTo(destFormDataSouceJavaFile);
        } else {
            log.warn(String.format("Form【%s】数据源【%s】Java文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, srcformDataSouceJavaFile.getName(), destFormDataSouceJavaFile.getName()));
        }

        File srcFormDataSourceBaseJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_%s.java", formName, formName, srcName));
        if (!srcFormDataSourceBaseJavaFile.exists()) {
            log.warn(String.format("Form【%s】数据源【%s】Base Java文件不存在%s", entity.getId(), srcName, srcFormDataSourceBaseJavaFile.getName()));
            return;
        }

        try {
            String srcJavaText = FileUtils.readFileToString(srcFormDataSourceBaseJavaFile, "UTF-8");
            // Only the base class name up to "extends" is rewritten; the package is unchanged
            // because the form name is unchanged.
            String destJavaText = srcJavaText.replaceFirst(String.format("public\\s+class +Form_%s_DataSourceBase_%s\\s+extends\\s+", formName, srcName)
                    , String.format("public class Form_%s_DataSourceBase_%s extends ", formName, destName));//修改FormBase类名
            //修改extends中引用的层数据源类
            Pattern pattern = Pattern.compile(String.format("\\s+extends\\s+[a-zA-Z]+[0-9a-zA-Z_]*(\\.[a-zA-Z]+[0-9a-zA-Z_]*)*\\.layers\\.[a-zA-Z0-9]{3}\\.forms\\.%s\\.datasource\\.Form_%s_DataSource_%s\\s+\\{", formName, formName, srcName));
            // The match comes from the original text and is substituted literally into the
            // rewritten text, as in the entity rename.
            Matcher matcher = pattern.matcher(srcJavaText);
            if (matcher.find()) {
                String src = matcher.group();
                // This replacement includes the data source name and the brace, so
                // ".forms.Sale.datasource.Form_Sale_DataSource_Lines {" becomes
                // ".forms.Sale.datasource.Form_Sale_DataSource_Items {".
                String dest = src.replaceFirst(String.format("\\.forms\\.%s\\.datasource\\.Form_%s_DataSource_%s\\s+\\{", formName, formName, srcName)
                        , String.format(".forms.%s.datasource.Form_%s_DataSource_%s {", formName, formName, destName));
                destJavaText = destJavaText.replace(src, dest);
            }
            FileUtils.write(srcFormDataSourceBaseJavaFile, destJavaText, "utf-8");
        } catch (IOException e) {
            log.warn(String.format("修改实体【%s %s】内容错误", entity.getId(), srcName), e);
        }

        File destFormDataSourceBaseJavaFile = new File(this.getJavaSourceDir(entity), String.format("/forms/%s/datasource/base/Form_%s_DataSourceBase_%s.java", formName, formName, destName));
        // Same no-overwrite rule: an existing target name blocks the move and is logged.
        if (!destFormDataSourceBaseJavaFile.exists()) {
            srcFormDataSourceBaseJavaFile.renameTo(destFormDataSourceBaseJavaFile);
        } else {
            log.warn(String.format("Form【%s】数据源【%s】BaseJava文件重命名【%s -> %s】失败，存在重名目标文件", entity.getId(), srcName, srcFormDataSourceBaseJavaFile.getName(), destFormDataSourceBaseJavaFile.getName()));
        }
    }
}
