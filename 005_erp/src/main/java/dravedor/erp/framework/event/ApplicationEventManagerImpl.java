/*
 * Keeps listeners in an in-memory list and hands each published event to those whose declared
 * generic event type accepts it, in the order they were registered. Type matching uses Spring's
 * ResolvableType. When the listener's own class gives no usable type, as with an AOP proxy, it
 * falls back to the class behind the proxy. Events flagged async run each listener on
 * CompletableFuture's default async executor, and failures are only logged. Other events run
 * inline, so a failing listener throws to the publisher and the remaining listeners are not
 * reached.
 */
package dravedor.erp.framework.event;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

import org.springframework.aop.support.AopUtils;
import org.springframework.core.ResolvableType;

public class ApplicationEventManagerImpl implements ApplicationEventManager{
	private static Logger log = Logger.getLogger(ApplicationEventManagerImpl.class);
	
	/**
	 * A plain ArrayList allows duplicates, so a listener added twice is invoked twice, and
	 * removeApplicationListener drops only the first equal entry.
	 */
	private final List<ApplicationListener<?>> applicationListeners = new ArrayList<>();
	
	@Override
	public void addApplicationListener(ApplicationListener<?> listener) {
		log.debug(String.format("添加事件监听器%s",listener.getClass().getName()));
		applicationListeners.add(listener);
	}
	
	@Override
	public void removeApplicationListener(ApplicationListener<?> listener) {
		log.debug(String.format("移除事件监听器%s",listener.getClass().getName()));
		applicationListeners.remove(listener);
	}
	
	@Override
	public void removeApplicationListeners(ClassLoader classLoader) {
		// The iterator's own remove lets entries be dropped mid-loop. Matching is by identity of
		// the listener class's loader, so listeners whose class came from a child loader stay.
		Iterator<ApplicationListener<?>> iterator = applicationListeners.iterator();
		while (iterator.hasNext()) {
			ApplicationListener<?> applicationListener = iterator.next();
			if(applicationListener.getClass().getClassLoader() == classLoader){
				log.debug(String.format("移除事件监听器%s",applicationListener.getClass().getName()));
				iterator.remove();
			}
		}
	}
	
	@Override
	public void publishEvent(ApplicationEvent event) {
		// size() is re-read on every pass, so a listener added during an inline call is reached in
		// this same publish.
		for (int i = 0; i < applicationListeners.size(); i++) {
			ApplicationListener applicationListener = applicationListeners.get(i);
			if(supportsEvent(applicationListener, event)){
				invokeListener(applicationListener, event);
			}
		}
	}
	
	private void invokeListener(ApplicationListener listener, ApplicationEvent event){
		if(event.isAsync()){
			CompletableFuture.runAsync(new Runnable() {
				@Override
				public void run() {
					log.debug(String.format("执行%s事件监听器%s", event.getClass().getName(), listener.getClass().getName()));
					listener.onApplicationEvent(event);
				}
			}).exceptionally(new Function<Throwable, Void>() {
				@Override
				public Void apply(Throwable e) {
					handleException(listener, event, e);
					return null;
				}
			});
		}else{
			try {
				log.debug(String.format("执行%s事件监听器%s", event.getClass().getName(), listener.getClass().getName()));
				listener.onApplicationEvent(event);
			} catch (Throwable e) {
				// An ERPException passes through unchanged; anything else is logged and wrapped in
				// an ERROR-type ERPException, which ends the loop in publishEvent.
				if(e instanceof ERPException)throw e;
				log.info(String.format("事件【%s】监听实例【%s】执行错误",event.getClass().getSimpleName(),listener.getClass() ),e);
				throw new ERPException(ERPExceptionType.ERROR,
						String.format("事件【%s】监听实例【%s】执行错误",event.getClass().getSimpleName(),listener.getClass()),e);
			}
		}
	}
	
	private void handleException(ApplicationListener listener, ApplicationEvent event, Throwable e) {
		if(event.isAsync()){
			log.warn(String.format("应用事件发布错误：%s，%s", event.getClass(), listener.getClass()), e);
		}else{
			throw new ERPException(ERPExceptionType.WARN,
				    String.format("应用事件发布错误：%s，%s", event.getClass(), listener.getClass()), e);
		}
	}
	
	private boolean supportsEvent(ApplicationListener<?> listener, ApplicationEvent event) {
		// Example: a listener implementing ApplicationListener<DataAreaDestroy> resolves to
		// DataAreaDestroy, so at the final check only DataAreaDestroy events and their subclasses
		// match.
		ResolvableType declaredEventType = resolveDeclaredEventType(listener.getClass());
		// A missing type, or one as wide as ApplicationEvent, may come from a proxy class, so the
		// type is read again from the AOP target class when that class differs.
		if (declaredEventType == null || declaredEventType.isAssignableFrom(ResolvableType.forClass(ApplicationEvent.class))) {
			Class<?> targetClass = AopUtils.getTargetClass(listener);
			if (targetClass != listener.getClass()) {
				declaredEventType = resolveDeclaredEventType(targetClass);
			}
		}
		return (declaredEventType.isAssignableFrom(ResolvableType.forInstance(event)));
	}
	
	private static ResolvableType resolveDeclaredEventType(Class<?> listenerType) {
		ResolvableType resolvableType = ResolvableType.forClass(listenerType).as(ApplicationListener.class);
		// A class that does not bind ApplicationListener's type parameter, such as a raw
		// implementation, has no generic to read and yields null.
		if (resolvableType == null || !resolvableType.hasGenerics()) {
			return null;
		}
		return resolvableType.getGeneric();
	}
}
