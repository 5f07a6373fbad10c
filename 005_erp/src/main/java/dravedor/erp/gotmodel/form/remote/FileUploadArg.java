/*
 * Serializable settings for one file upload: the target url, optional title, info and callback
 * strings, an accepted type that defaults to "*", a size limit, and named MIME type strings. Both
 * constructors store the url with backslashes turned into forward slashes.
 */
package dravedor.erp.gotmodel.form.remote;

import java.io.Serializable;

public class FileUploadArg implements Serializable
{
	private static final long serialVersionUID = 1L;

	// 支持的文件类型
	public static final String FILE_TYPE_JPG = "image/jpeg,image/jpeg,image/jp2";
	public static final String FILE_TYPE_PNG = "image/png";
	public static final String FILE_TYPE_GIF = "image/gif";
	public static final String FILE_TYPE_DOC = "application/msword";
	public static final String FILE_TYPE_EXCEL = "application/vnd.ms-excel";
	public static final String FILE_TYPE_PPT = "application/vnd.ms-powerpoint";
	public static final String FILE_TYPE_MPP = "application/vnd.ms-project";
	public static final String FILE_TYPE_VISIO = "application/vnd.visio";
	public static final String FILE_TYPE_PDF = "application/pdf";
	public static final String FILE_TYPE_ZIP = "application/zip";
	/**
	 * Some constants hold several MIME types in one comma-separated string.
	 */
	public static final String FILE_TYPE_XML = "text/xml, application/xml";
	public static final String FILE_TYPE_TXT = "text/plain";
	public static final String FILE_TYPE_MP3 = "audio/mpeg";
	public static final String FILE_TYPE_MP4 = "audio/mp4, video/mp4";
	public static final String FILE_TYPE_CSV = "text/csv";
	public static final String FILE_TYPE_DWG = "image/vnd.dwg";

	public String url;
	public String title;
	public String info;
	public String callBack;
	public String type = "*";
	public int maxSize = 0;
	public String sizeLimitInfo = null;

	
	
	public FileUploadArg(String url){
		
		// Example: a\b\c.jpg is stored as a/b/c.jpg; a null url throws NullPointerException here.
		this.url = url.replace("\\", "/");
		
	}

	public FileUploadArg(String url, String title, String info)
	{
		this.url = url.replace("\\", "/");
		this.title = title;
		this.info = info;
		
	}
}
