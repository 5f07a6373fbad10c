package dravedor.erp.gotmodel.form.remote;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Form（或数据源）方法被客户端调用时，客户端随CommandArg提交的内容
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CommandArgOption {
	/** 提交的控件值：all、none或逗号分隔的控件名称 */
	String editors() default "all";

	/** 提交的数据源组：current、all、none或逗号分隔的组别名 */
	String groups() default "current";

	/** 是否同时提交连接的数据源组：yes、no */
	String joinGroup() default "yes";

	/** 是否在打开Form时预取 */
	boolean prefetch() default false;
}
