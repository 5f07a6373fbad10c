package dravedor.erp.gotmodel.core;

/**
 * <p>描述：GOT模型对象标记接口，由表单（DravedorForm）及表记录（DravedorRecord）实现</p>
 */
public interface GOTModel {
}
