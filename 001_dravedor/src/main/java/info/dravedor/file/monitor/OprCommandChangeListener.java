/*
 * Rereads the whole command file as UTF-8 on each create or change and dispatches every non-blank
 * line as a parsed command. Each line has its own try block, so a bad line is logged and later
 * lines still run; only a failure to read the file stops the pass. No record of lines already
 * handled is kept, so unchanged lines run again on the next event.
 */
package info.dravedor.file.monitor;

import info.dravedor.command.Command;
import info.dravedor.command.CommandDispatcher;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * OprCommand.txt的监听：文件每次写入本次操作的命令，每行一条“命令类型 参数名=参数值 ...”（见{@link Command#parse}），
 * 文件新增或修改时逐条分发
 */
public class OprCommandChangeListener extends CommandFileListener {
	private static Logger log = Logger.getLogger(OprCommandChangeListener.class);

	@Override
	protected void dispatch(File file) {
		try {
			for (String line : FileUtils.readLines(file, StandardCharsets.UTF_8)) {
				if (StringUtils.isBlank(line)) {
					continue;
				}
				try {
					if (!CommandDispatcher.getDefault().dispatcher(Command.parse(line))) {
						log.warn(String.format("命令未处理成功：%s", line));
					}
				} catch (Exception e) {
					log.error(String.format("处理命令错误：%s", line), e);
				}
			}
		} catch (IOException e) {
			log.error(String.format("读取命令文件错误：%s", file), e);
		}
	}
}
