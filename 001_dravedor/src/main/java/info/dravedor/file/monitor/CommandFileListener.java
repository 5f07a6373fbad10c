/*
 * Routes both creation and modification of a watched file to one dispatch hook that subclasses
 * implement; deletions keep the adaptor's empty behaviour.
 */
package info.dravedor.file.monitor;

import java.io.File;

import org.apache.commons.io.monitor.FileAlterationListenerAdaptor;

/**
 * 命令文件的监听：文件新增或修改时分发其中的命令
 */
public abstract class CommandFileListener extends FileAlterationListenerAdaptor {

	@Override
	public void onFileCreate(File file) {
		dispatch(file);
	}

	@Override
	public void onFileChange(File file) {
		dispatch(file);
	}

	/**
	 * 分发命令文件中的命令
	 */
	protected abstract void dispatch(File file);
}
