/*
 * Builds a definition for one form item that is added at runtime to an existing form, and then
 * registers it. The constructor checks the target form and the item name. It then walks the call
 * stack to find the solution or solution plugin that is doing the injection. Finally it creates
 * the definition of type T by reflection, using T as resolved from the subclass's generic
 * superclass. The fluent setters and addFormItemMethod then change that one definition, and
 * register hands it to FormItemRegistry.
 */
package dravedor.erp.gotmodel.gotnode.dynamic.form;

import dravedor.erp.framework.core.LayerAppClassLoader;
import dravedor.erp.framework.core.LayerClassLoader;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.Util;
import dravedor.erp.framework.core.plugin.SolutionPlugin;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.Solution;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.util.ClassUtils;
import dravedor.erp.gotmodel.cls.DravedorClass;
import dravedor.erp.gotmodel.core.GOTHelper;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.erp.gotmodel.form.DravedorForm;
import dravedor.erp.gotmodel.form.remote.CommandArg;
import dravedor.erp.gotmodel.form.remote.CommandResult;
import dravedor.erp.gotmodel.gotnode.FormItemType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Class;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.dynamic.FormItemRegistry;
import dravedor.erp.gotmodel.gotnode.dynamic.GOTProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * FormItem定义构建器
 *
 * @ClassName FormItemDefinitionBuilder
 *
 * @param <T>
 *            构建所支持的FormItem定义类型
 * @param <R>
 *            构建器的所支持的FormItem类型
 */
abstract class FormItemDefinitionBuilder<T extends BaseFormItemDefinition, R> {

	private final static Logger log = Logger.getLogger(FormItemDefinitionBuilder.class);

	/**
	 * Shared by every builder instance, so item ids for one form come from a single generator
	 * whatever the concrete builder type.
	 */
	private static FormItemIdGenerator formItemIdGenerator = FormItemIdGenerator.getDefault();

	protected final Class<? extends DravedorForm> formClass;

	/**
	 * Assigned once in the constructor; every later setter call and register work on this same
	 * object.
	 */
	protected T formItemDefinition;

	protected FormItemDefinitionBuilder(Class<? extends DravedorForm> formClass, String formItemName) {
		this.formClass = formClass;
		String formId = GOTHelper.getEntityId(formClass);
		if (StringUtils.isBlank(formId)) {
			throw new NullPointerException("FormId不允许为空");
		}
		GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
		if (formEntity == null) {
			throw new IllegalArgumentException(String.format("无效的FormId：%s", formId));
		}
		if (ObjectContainer.getInstance(LayerDefinationManager.class)
				.getLayerLevel(formEntity.getCreatedLayer()) > 4) {
			throw new IllegalArgumentException(String.format("目标Form【%s】非%s层下层（含%s层）实体，不允许动态注入FormItem", formId,
					"app", "app"));
		}

		if (StringUtils.isBlank(formItemName)) {
			throw new NullPointerException("FormItem名称不允许为空");
		}
		GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);
		// Item names must be unique within the form's existing design; a name already in the
		// design stops construction here.
		if (formItem != null) {
			throw new IllegalArgumentException(
					String.format("无效的Formitem名称%s，Form【%s】已存在重复名称的FormItem", formItemName, formId));
		}

		String solutionName = null;
		// A fresh exception's stack trace lists the callers from innermost to outermost, so the
		// first matching frame is the caller closest to this constructor.
		StackTraceElement[] invokerStackTrace = new Exception().getStackTrace();
		for (StackTraceElement stackTraceElement : invokerStackTrace) {
			// Keeps only frames whose class name ends with the source file's base name, e.g.
			// a.b.Foo from Foo.java; nested or anonymous classes such as a.b.Foo$1 do not match
			// and are skipped.
			if (stackTraceElement.getClassName().endsWith("."+FilenameUtils.getBaseName(stackTraceElement.getFileName()))) {
				try {
					Class<?> clazz = ClassUtils.loadClass(stackTraceElement.getClassName());
					// A plugin class counts only if its app class loader's parent is the layer
					// loader named plg; its solution comes from the plugin definition, not from
					// the loader.
					if (SolutionPlugin.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
						if (appClassLoader.getParent() instanceof LayerClassLoader) {
							LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
							if ("plg".equals(layerClassLoader.getLayerName())) {
								String solutionPluginName = appClassLoader.getAppName();
								SolutionPluginDefinition solutionPluginDefinition = ObjectContainer
										.getInstance(SolutionPluginDefinitionManager.class)
										.getSolutionPlugin(solutionPluginName);
								solutionName = solutionPluginDefinition.getSolutionName();
								break;
							}
						}
					} else if (Solution.class.isAssignableFrom(clazz) && clazz.getClassLoader() instanceof LayerAppClassLoader) {
						LayerAppClassLoader appClassLoader = (LayerAppClassLoader) clazz.getClassLoader();
						if (appClassLoader.getParent() instanceof LayerClassLoader) {
							LayerClassLoader layerClassLoader = (LayerClassLoader) appClassLoader.getParent();
							if ("app".equals(layerClassLoader.getLayerName())) {
								solutionName = appClassLoader.getAppName();
								break;
							}
						}
					}
				} catch (ClassNotFoundException e) {
					// A frame whose class cannot be loaded is logged at debug level and skipped,
					// and the search goes on to the outer frames.
					log.debug(String.format("加载%s类错误", stackTraceElement.getClassName()), e);
				}
			}
		}
		// No frame matched, so the call did not come from a plugin or solution initialisation
		// path.
		if (solutionName == null) {
			throw new ERPException(ERPExceptionType.ERROR, "FormItem注入时机错误，仅支持应用插件初始化时进行注入");
		}

		// This assumes the concrete builder directly extends this class with a concrete first type
		// argument; otherwise the cast to ParameterizedType or to Class fails.
		@SuppressWarnings("unchecked")
		Class<T> clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass())
				.getActualTypeArguments()[0];
		try {
			// T must declare a constructor taking (formId, formItemId, formItemName) in that
			// order; any reflection failure is wrapped in an ERPException.
			Constructor<T> constructor = clazz.getDeclaredConstructor(String.class, String.class, String.class);
			String formItemId = formItemIdGenerator.nextFormItemId(formId);
			formItemDefinition = constructor.newInstance(formId, formItemId, formItemName);
			formItemDefinition.setSolutionName(solutionName);
		} catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e) {
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("构造%s类型FormItemDefinition实例错误", clazz.getSimpleName()), e);
		}
	}

	/**
	 * Goes through setProperty, so it fails with a NullPointerException if T has no Label
	 * property.
	 */
	public R setLabel(String labelText) {
		return setProperty("Label", labelText);
	}

	/**
	 * 设置FormItem在Form内的位置
	 *
	 * @param parentFormItemId
	 * @param prevSiblingFormItemId
	 */
	public R setLocation(String parentFormItemId, String prevSiblingFormItemId) {
		formItemDefinition.setParentFormItemId(parentFormItemId);
		formItemDefinition.setPrevSiblingFormItemId(prevSiblingFormItemId);
		// The cast is unchecked; chained calls only work if R is a type this builder actually is.
		return (R) this;
	}

	protected R setProperty(String name, String value) {
		GOTProperty label = formItemDefinition.getProperty(name);
		// A property name that T does not define gives a NullPointerException whose message names
		// the item type and the property.
		Objects.requireNonNull(label,
				String.format("%s类型FormItem不存在%s属性", formItemDefinition.getFormItemType().name(), name));
		label.setValue(value);
		return (R) this;
	}

	public R addFormItemMethod(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
		String classEntityId = GOTHelper.getEntityId(clazz);
		GOT_Class classEntity = ObjectContainer.getInstance(GOTManager.class).getClass(classEntityId);
		Objects.requireNonNull(classEntity, String.format("无效的ClassEnttiyId：%s", classEntityId));

		Method method = null;

		// Climbs the superclass chain and stops before DravedorClass. getDeclaredMethod also finds
		// non-public methods, which are rejected further down. The clazz parameter is reused, but
		// classEntityId was already taken from the class that was passed in.
		while (clazz != null && clazz != DravedorClass.class) {
			try {
				method = clazz.getDeclaredMethod(methodName, parameterTypes);
				break;
			} catch (NoSuchMethodException | SecurityException e) {
				clazz = clazz.getSuperclass();
			}
		}
		if (method == null) {
			StringBuilder methodSignature = new StringBuilder(methodName).append("(");
			if (parameterTypes != null && parameterTypes.length > 0) {
				Arrays.stream(parameterTypes).forEach(type -> {
					methodSignature.append(type.getName());
					methodSignature.append(",");
				});
				// Removes the trailing comma, e.g. foo with String and int becomes
				// foo(java.lang.String,int).
				methodSignature.replace(methodSignature.length() - 1, methodSignature.length(), "");
			}
			methodSignature.append(")");
			throw new ERPException(ERPExceptionType.ERROR,
					String.format("Class【%s】实体节点不存在符合方法签名的方法", methodSignature.toString()));
		}
		
		// getFormItemId returns the definition's form id, so this checks whether both the form and
		// the class are solution entities.
		if (ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(this.getFormItemId()) && ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(classEntity.getId())) {
			GOT_Form formEntity = ObjectContainer.getInstance(GOTManager.class).getForm(this.getFormItemId());
			if (!"app".equals(formEntity.getCreatedLayer())) {
				throw new ERPException("此场景功能暂不支持");
			}
			// The solution is the id prefix before the last dot, e.g. an id s1.OrderForm gives s1.
			String solutionName = formEntity.getId().substring(0, formEntity.getId().lastIndexOf("."));
			// A class created in the plg layer is matched through its plugin definition's solution
			// name; any other class is matched through its own id prefix.
			if ("plg".equals(classEntity.getCreatedLayer())) {
				String solutionPluginName = classEntity.getId().substring(0, classEntity.getId().lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionPluginName);
				if (!solutionPluginDefinition.getSolutionName().equals(solutionName)) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入", classEntity.getId(), formEntity.getId()));
				}
			} else {
				if (!solutionName.equals(classEntity.getId().substring(0, classEntity.getId().lastIndexOf(".")))) {
					throw new ERPException(ERPExceptionType.ERROR,
							String.format("Classes实体【%s】与注入Form实体【%s】不属于同一应用，不允许注入", classEntity.getId(), formEntity.getId()));
				}
			}
		}

		if (!Modifier.isPublic(method.getModifiers())) {
			throw new IllegalArgumentException(
					String.format("FormItem方法注入错误：Class【%s】方法【%s】非public修饰", classEntityId, methodName));
		}
		if (!method.isAnnotationPresent(Util.class)) {
			throw new IllegalArgumentException(
					String.format("FormItem方法注入错误：Class【%s】方法【%s】非@Util修饰", classEntityId, methodName));
		}

		if (method.getName().startsWith("buttonOK_")) {
			if (formItemDefinition.getFormItemType() != FormItemType.Button) {
				throw new IllegalArgumentException(String.format(
						"FormItem方法注入错误：Class【%s】方法【%s】与注入FormItem【%s %s】类型不匹配", classEntityId, methodName,
						formItemDefinition.getFormItemType().name(), formItemDefinition.getName()));
			}
			// 9 is the length of buttonOK_, so buttonOK_Save must be injected into a Button item
			// named Save.
			String buttonOKMethodButtonName = method.getName().substring(9);// buttonOK_
			if (!formItemDefinition.getName().equals(buttonOKMethodButtonName)) {
				throw new IllegalArgumentException(
						String.format("FormItem方法注入错误：Class【%s】方法【%s】与注入Button【%s】不匹配", classEntityId,
								methodName, formItemDefinition.getName()));
			}
			// This checks the parameterTypes the caller passed, which getDeclaredMethod has
			// already matched exactly. The return type must be CommandResult itself, not a
			// subtype.
			if (parameterTypes == null || parameterTypes.length != 1 || parameterTypes[0] != CommandArg.class
					|| method.getReturnType() != CommandResult.class) {
				throw new IllegalArgumentException(String.format(
						"FormItem方法注入错误：Class【%s】方法【%s】不符合buttonOK方法签名：CommandResult buttonOK_xxx(CommandArg)",
						classEntityId, methodName));
			}
		} else if (method.getName().startsWith("dialogOK_") || method.getName().startsWith("dialogCancel_")) {
			if (parameterTypes == null || parameterTypes.length != 1 || parameterTypes[0] != CommandArg.class
					|| method.getReturnType() != CommandResult.class) {
				throw new IllegalArgumentException(String.format(
						"FormItem方法注入错误：Class【%s】方法【%s】不符合dialog方法签名", classEntityId, methodName));
			}
		} else {
			throw new IllegalArgumentException(String.format(
					"FormItem方法注入错误：Class【%s】方法【%s】方法签名不支持，仅支持buttonOK、dialogOK、dialogCancel方法签名",
					classEntityId, methodName));
		}
		
		// An entry is a duplicate only if it has the same class entity id, the same method name
		// and parameter types that are identical position by position. When either parameter array
		// is null, no duplicate is detected.
		for (FormItemMethod formItemmethod : formItemDefinition.getFormItemMethods()) {
			if (formItemmethod.getClassEntityId().equals(classEntityId)
					&& formItemmethod.getMethodName().equals(methodName)) {
				if (formItemmethod.getParameterTypes() != null && parameterTypes != null
						&& formItemmethod.getParameterTypes().length == parameterTypes.length) {
					boolean equal = true;
					for (int i = 0; i < parameterTypes.length; i++) {
						if (formItemmethod.getParameterTypes()[i] != parameterTypes[i]) {
							equal = false;
							break;
						}
					}
					if (equal) {
						throw new IllegalArgumentException(
								String.format("FormItem方法注入错误：Class【%s】方法【%s】重复注册", classEntityId, methodName));
					}
				}
			}
		}
		formItemDefinition.addFormItemMethod(new FormItemMethod(classEntityId, methodName, parameterTypes));
		return (R) this;
	}

	public String getFormItemId() {
		// This returns the form id, not the new item's id; addFormItemMethod relies on that to
		// look up the form.
		return formItemDefinition.getFormId();
	}

	public T getDefinition() {
		return formItemDefinition;
	}

	public void register() {
		// Hands over the same definition object that this builder holds, so setter calls made
		// after this also change the registered instance.
		ObjectContainer.getInstance(FormItemRegistry.class).registerFormItem(formItemDefinition);
	}

}
