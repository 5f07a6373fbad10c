/*
 * Loads the product name, version, link and release date once from the classpath resource
 * /dravedor/erp/version.txt and hands them out through a lazily created singleton. The private
 * constructor parses the file and then rejects incomplete data, so getInstance either returns a
 * fully filled object or throws.
 */
package dravedor.erp.framework.core;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.exception.ERPExceptionType;
import dravedor.erp.framework.logging.Logger;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 框架版本信息
 */
public class FrameworkVersion
{
	private static FrameworkVersion frameworkVersion;
	private static Logger log = Logger.getLogger(FrameworkVersion.class);
	private String product = "数字化工厂柔性设计平台";
	private String version;
	private String url = "https://www.vendor.example";
	private Date publishDate;

	private FrameworkVersion()
	{
		try
		{
			log.debug("从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息");
			// A missing resource gives a null stream, which fails inside the reader and is wrapped
			// below as an ERPException.
			InputStream inputSteam = this.getClass().getResourceAsStream("/dravedor/erp/version.txt");
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputSteam, "utf-8"));
			
			String itemString = "";
			while ((itemString = bufferedReader.readLine()) != null)
			{
				log.info(itemString);
				// Only lines that split into exactly two parts count, so "version=1.0" is used,
				// while a line without '=' or a value holding another '=' is skipped. Product and
				// url keep their initial values unless a line overrides them.
				String[] keyValues = itemString.split("=");
				
				if (keyValues.length == 2 && keyValues[0].equals("product"))
				{
					this.product = keyValues[1];
				}
				else if (keyValues.length == 2 && keyValues[0].equals("version"))
				{
					this.version = keyValues[1];
				}
				else if (keyValues.length == 2 && keyValues[0].equals("url"))
				{
					this.url = keyValues[1];
				}
				else if (keyValues.length == 2 && keyValues[0].equals("date"))
				{
					SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
					this.publishDate = formatter.parse(keyValues[1]);
				}
			}
		}
		catch (Exception e)
		{
			throw new ERPException("从GongqiERPFramework.jar!/dravedor/erp/version.txt中读取版本信息时出现错误！", e);
		}
		
		// Product and url start with values, and split drops trailing empty strings, so in
		// practice the file must supply the version and date lines.
		if (this.product != null && this.version != null && this.url != null && this.publishDate != null
				&& !this.product.equals("") && !this.version.equals("") && !this.url.equals(""))
		{
			return;
		}
		else
		{
			throw new ERPException(ERPExceptionType.WARN, "DravedorERPFramework.jar!/dravedor/erp/version.txt中的版本信息不完整！");
		}
	}

	public static synchronized FrameworkVersion getInstance()
	{
		// If the constructor throws, the field stays null and the next call reads the file again.
		if (frameworkVersion == null)
		{
			frameworkVersion = new FrameworkVersion();
		}
		return frameworkVersion;
	}

	public String getProduct()
	{
		return this.product;
	}

	public String getVersion()
	{
		return this.version;
	}

	public String getURL()
	{
		return this.url;
	}

	public Date getPublishDate()
	{
		return this.publishDate;
	}
}
