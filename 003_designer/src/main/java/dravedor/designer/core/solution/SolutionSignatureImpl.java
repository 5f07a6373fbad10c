/*
 * Writes a signature XML entry into a zip package, holding a SHA-256 hex digest for each file and
 * one overall digest. The package is opened as a zip file system; the signature is written inside
 * it, and the changes reach the file when that file system closes at the end of the try block.
 * Failures surface as an ERROR ERPException.
 */
package dravedor.designer.core.solution;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 签名文件：根元素signature（algorithm、digest），包内每个文件一个entry（name、digest）；
 * 总摘要取各条目“名称:摘要\n”按名称排序拼接后的摘要
 */
public class SolutionSignatureImpl implements SolutionSignature {
	private static final String ALGORITHM = "SHA-256";

	@Override
	public void sign(File packageFile) {
		try (FileSystem zip = FileSystems.newFileSystem(URI.create("jar:" + packageFile.toURI()), Collections.emptyMap())) {
			Path signatureFile = zip.getPath("/" + SIGNATURE_ENTRY);
			List<Path> entries;
			try (Stream<Path> stream = Files.walk(zip.getPath("/"))) {
				// The existing signature entry is excluded so that re-signing never hashes an old
				// signature. Paths are sorted so that entry order and the overall digest do not
				// depend on walk order.
				entries = stream.filter(path -> Files.isRegularFile(path) && !path.equals(signatureFile)).sorted().collect(Collectors.toList());
			}
			Element root = DocumentHelper.createElement("signature").addAttribute("algorithm", ALGORITHM);
			MessageDigest total = MessageDigest.getInstance(ALGORITHM);
			for (Path entry : entries) {
				// Drops the leading slash, so /model/Application.xml is recorded as
				// model/Application.xml.
				String name = entry.toString().substring(1);
				String digest = HexFormat.of().formatHex(MessageDigest.getInstance(ALGORITHM).digest(Files.readAllBytes(entry)));
				root.addElement("entry").addAttribute("name", name).addAttribute("digest", digest);
				// The overall digest hashes one "name:digest" line per entry, each ending in a
				// newline, in sorted order; renaming or changing any file changes it.
				total.update((name + ":" + digest + "\n").getBytes(StandardCharsets.UTF_8));
			}
			root.addAttribute("digest", HexFormat.of().formatHex(total.digest()));
			Files.write(signatureFile, DocumentHelper.createDocument(root).asXML().getBytes(StandardCharsets.UTF_8));
		} catch (IOException | NoSuchAlgorithmException e) {
			throw new ERPException(ERPExceptionType.ERROR, String.format("签名包文件%s错误", packageFile.getAbsolutePath()), e);
		}
	}
}
