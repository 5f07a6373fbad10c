/*
 * Saves the files of a multipart upload under a directory named by the "path" request parameter.
 * proccess decodes the path, may split off a trailing file name, and resolves it against the temp
 * directory or the resource directory. It rejects targets that fall outside that base, then parses
 * the request with Commons FileUpload and writes each file part. A ".{suffix}" placeholder in the
 * name takes the uploaded file's extension. isInside compares canonical paths and guards both the
 * target directory and each final file.
 */
package dravedor.erp.framework.tools.io;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;

public class FileUpLoadManagerImpl implements FileUpLoadManager {

	// 上载文件的总最大值
	private int maxPostSize = 1744830464;
	// 文件名的后缀，表示用原始文件后缀值替换该变量
	private String SUFFIX_VARIABLE = ".{suffix}";

	@Override
	public void proccess(HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
		// This must come before getParameter, or the parameter is decoded in the container's
		// default charset.
		request.setCharacterEncoding("utf-8");
		String queryStringutf8 = request.getParameter("path");
		if (queryStringutf8 == null)
			throw new ERPException(ERPExceptionType.ERROR,"上传失败：缺少路劲信息");
		// This is a second decode on top of the container's, so "%2F" becomes "/" and "+" becomes
		// a space.
		String path = URLDecoder.decode(queryStringutf8, "UTF-8").trim();
		String fileName = null;
		//解析带有文件名的path
		int lastPathSeparatorIndex = path.lastIndexOf("/");
				// "docs/a/report.pdf" splits into path "docs/a" and name "report.pdf". "/x.pdf"
				// (slash at index 0), "docs/a/" (trailing slash) and "docs/a" (no dot) stay whole.
				// "docs/v1.2" is split, giving the name "v1.2".
				if(lastPathSeparatorIndex!=-1  && lastPathSeparatorIndex!=0 
						&& lastPathSeparatorIndex!=(path.length()-1)){
					String lastPathSegment = path.substring(path.lastIndexOf("/") + 1);
					if(lastPathSegment.lastIndexOf(".")!=-1){
						path = path.substring(0,lastPathSeparatorIndex);
						fileName = lastPathSegment;
					}
				}
		// 以@tmp/开头的路径存放在临时目录下，否则相对于资源目录
		File storageAbsolutePath= null;		
		File baseDir = null;
		if(path.startsWith("@tmp/")){
			DravedorEnvironment dravedorEnvironment =ObjectContainer.getInstance(DravedorEnvironment.class);
			baseDir = dravedorEnvironment.getTmpDir();
			// substring(5) drops the five-character "@tmp/" prefix, so "@tmp/abc" maps to "abc"
			// under the temp directory.
			storageAbsolutePath = new File(dravedorEnvironment.getTmpDir(),path.substring(5));
		}else{
			baseDir = FrameworkEnvironment.getResourceDir();
			storageAbsolutePath = new File(FrameworkEnvironment.getResourceDir(),path);
		}
		// After canonicalization, paths such as "../x" that leave baseDir are rejected. The base
		// directory itself is allowed.
		if (!isInside(baseDir, storageAbsolutePath))
			throw new ERPException(ERPExceptionType.ERROR,"上传失败：路径无效");
		response.setContentType("text/html;charset=UTF-8");
		DiskFileItemFactory factory = new DiskFileItemFactory();
		// Items up to 4096 bytes are kept in memory, and larger ones are spooled to temporary
		// files.
		factory.setSizeThreshold(4096);
		ServletFileUpload upload = new ServletFileUpload(factory);
		// The limit covers the whole request. If it is exceeded, parseRequest throws, and the
		// catch below wraps the error.
		upload.setSizeMax(maxPostSize);
		try {
			@SuppressWarnings("unchecked")
			List<FileItem> fileItems = upload.parseRequest(request);
			 for(FileItem fileItem : fileItems) {
                 if(!fileItem.isFormField()){
                	 try {
                		 // fileItems.size() also counts form fields, so a name taken from the path
                		 // survives only when the request has a single part. Otherwise each file
                		 // part uses its uploaded name.
                		 if (StringUtils.isBlank(fileName) || fileItems.size() > 1)
                    		 fileName = fileItem.getName();
                    	 // With "photo.{suffix}", an upload named "IMG.JPG" becomes "photo.JPG",
                    	 // and one named "README" becomes "photo". The length check leaves a bare
                    	 // ".{suffix}" unchanged.
                    	 if(fileName!=null && fileName.endsWith(SUFFIX_VARIABLE) && fileName.length()>SUFFIX_VARIABLE.length()){
							  String name = fileItem.getName();
							if(name.lastIndexOf(".")!=-1){
								String actualSuffix = name.substring(name.lastIndexOf(".") + 1); 
								fileName = fileName.substring(0, fileName.length() - SUFFIX_VARIABLE.length())+"."+actualSuffix;
							}else{
								fileName = fileName.substring(0, fileName.length() - SUFFIX_VARIABLE.length()); 
							}
                    	 }
                    	File storageFile = new File(storageAbsolutePath, fileName);
                    	// The name may hold separators or "..", so the final file is checked
                    	// against the target directory again.
                    	if (!isInside(storageAbsolutePath, storageFile))
                    		throw new ERPException(ERPExceptionType.WARN, "上传失败：文件名无效");
                    	// The parent differs from storageAbsolutePath when the name has
                    	// subfolders, as in "sub/a.txt".
                    	File storeageParentDir = storageFile.getParentFile();
                    	if (storeageParentDir.exists()) {
                    		if (storeageParentDir.isFile()) throw new ERPException(ERPExceptionType.WARN,
                     				new StringBuilder("无法创建父目录，因为已存在与父目录同名的文件：").append(storeageParentDir.getAbsolutePath()).toString());
                    	} else {
                     		if (!storeageParentDir.mkdirs()) {
                     			throw new ERPException(ERPExceptionType.WARN,
                       				new StringBuilder("创建父目录失败：").append(storeageParentDir.getAbsolutePath()).toString());
                       	}
                     }
                     	 // Names without a dot are written from the item's bytes. Other names go
                     	 // through FileItem.write, which may move the spooled temp file instead of
                     	 // copying it.
                     	 if(fileName.indexOf(".")==-1){
                     		 FileOutputStream outStream = new FileOutputStream(storageFile);
                     		 try {
                     		 	outStream.write(fileItem.get());
                     		 }finally {
                     			 if (outStream != null)
	                     			 outStream.close();
                     		 }
                     		}else
                     			fileItem.write(storageFile);
				} catch (Exception e) {
					// Rethrowing as-is keeps the WARN type and message of the checks above.
					if(e instanceof  ERPException)
						throw (ERPException)e;
					throw new ERPException("上传文件失败",e);
                     }
                 }
             }
		} catch (Throwable e) {
			// Every failure, including the ERPExceptions raised above, reaches the caller wrapped
			// in another ERPException.
			throw new ERPException(e);
		}
	}

	private static boolean isInside(File baseDir, File target) {
		try {
			String base = baseDir.getCanonicalPath();
			String t = target.getCanonicalPath();
			// Appending the separator stops "/data/res2" from counting as inside "/data/res". An
			// IOException while resolving a path returns false, so the path is rejected.
			return t.equals(base) || t.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
}
