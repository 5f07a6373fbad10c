package dravedor.erp.gotmodel.cls;

/**
 * <p>描述：GOT类实体（Class）生成的Java类的基类</p>
 */
public abstract class DravedorClass {
}
