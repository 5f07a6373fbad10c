/*
 * Uploads a packaged file to the application market web service. Both public methods call one
 * private routine and differ only in the appType they send: 0 for a solution, 1 for a solution
 * plugin. The routine reads a username and password stored as JSON in the Java plugin's preference
 * store under "g3.market". It then logs in with a form POST and keeps the session cookie the
 * server returns. It then posts the file as multipart data with that cookie, so the login must
 * finish before the upload. Every failure surfaces as a RuntimeException.
 */
package dravedor.gdt.core;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.jdt.internal.ui.JavaPlugin;

public class AppMarketServiceImpl implements AppMarketService {

	private static Logger log = Logger.getLogger(AppMarketServiceImpl.class);
			
	@Override
	public void uploadSolution(File file, String versionLines, boolean release) {
		doUploadFile(file, versionLines, release, 0);
	}
	
	@Override
	public void uploadSolutionPlugin(File file, String versionLines, boolean release) {
		doUploadFile(file, versionLines, release, 1);
	}
	
	/**
	 * The file must be non-null because its absolute path is logged before anything else runs.
	 * Missing or blank credentials throw before any network request is made.
	 */
	private void doUploadFile(File file, String versionLines, boolean release, int appType){
		log.info(String.format("上传文件到应用是市场：%s", file.getAbsolutePath()));
		String dravedorMarketJson =
				JavaPlugin.getDefault().getPreferenceStore().getString("g3.market");
		if(StringUtils.isBlank(dravedorMarketJson)){
			throw new RuntimeException("应用市场账号密码未设置");
		}
		JSONObject dravedorMarketInfo = JSONObject.parseObject(dravedorMarketJson);
		String username = dravedorMarketInfo.getString("username");
		String password = dravedorMarketInfo.getString("password");
		if(StringUtils.isBlank(username) || StringUtils.isBlank(password)){
			throw new RuntimeException("应用市场账号密码未设置");
		}
		String dravedorMarketUrl = "http://www.appmarket.example:55008/web";
		
		// One client serves both the login and the upload requests and is closed when this block
		// ends.
		try(CloseableHttpClient client = HttpClients.createDefault()) {
			// The cookie stays empty only if the login fails, and every failure there throws, so
			// the upload never runs without a session.
			String cookie = "";
			{ //模拟登录
				HttpPost post = new HttpPost(dravedorMarketUrl + "/account/login");
				// Only the connect timeout of 5 seconds is set; reading the response uses the
				// client's default.
				RequestConfig requestConfig = RequestConfig.custom()
						  .setConnectTimeout(5000).build();
				post.setConfig(requestConfig);
				try {
					// 设置参数
					List<NameValuePair> list = new ArrayList<>();
					list.add(new BasicNameValuePair("userAccount", username));
					list.add(new BasicNameValuePair("password", password));
					UrlEncodedFormEntity entity = new UrlEncodedFormEntity(list, "utf-8");
					post.setEntity(entity);
				} catch (UnsupportedEncodingException e) {
				}
				
				try (CloseableHttpResponse response = client.execute(post)) {
					// Success needs both HTTP 200 and an errcode of 0. For example, a body of
					// {"errcode":1,"errmsg":"x"} throws "账号校验错误：x". getIntValue returns 0 when
					// errcode is absent, so a missing code counts as success.
					if (response.getStatusLine().getStatusCode() == 200) {
						HttpEntity httpresEntity = response.getEntity();
						String json = EntityUtils.toString(httpresEntity,"utf-8");
						JSONObject result = JSONObject.parseObject(json);
						if(result.getIntValue("errcode") != 0){
							throw new RuntimeException("账号校验错误：" + result.getString("errmsg"));
						}
						
						// Only the first Set-Cookie header is kept, and its whole value is sent
						// back unchanged as the Cookie header of the upload.
						Header setCookie = response.getFirstHeader("Set-Cookie");
						cookie = setCookie.getValue();
					}else{
						throw new RuntimeException("应用市场网络请求错误, http code="+response.getStatusLine().getStatusCode());
					}
				} catch (IOException e) {
					throw new RuntimeException("应用市场登录校验错误", e);
				}
			}
			
			{
				HttpPost httppost = new HttpPost(dravedorMarketUrl + "/developer/add/version"); 
				httppost.addHeader("Cookie", cookie);
				
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				builder.setCharset(Charset.forName("UTF-8"));//设置请求的编码格式
				// The file is sent as a binary part named "file".
				builder.addBinaryBody("file", file);// 文件流
				// When release is true the type is 0 (formal version); otherwise it is 1 (test
				// version).
				builder.addTextBody("type", String.valueOf(release?0:1));//0: 正式版   1:测试版
				builder.addTextBody("appType",String.valueOf(appType));//0: 解决方案   1:解决方案插件
				// The notes go as UTF-8 text/plain, so non-ASCII release text keeps its
				// characters.
				builder.addTextBody("versionlines", versionLines, ContentType.create( "text/plain" , Charset.forName("UTF-8")));//发布信息
				
				httppost.setEntity(builder.build());
	
				try (CloseableHttpResponse response = client.execute(httppost)) {
	                if(response.getStatusLine().getStatusCode() == 200){
	                	HttpEntity entity = response.getEntity();
	                	JSONObject result = JSONObject.parseObject(IOUtils.toString(entity.getContent()));
	                	// The upload result uses the same errcode rule as the login. The full
	                	// response JSON is logged as a warning before the exception is thrown.
	                	if(result.getIntValue("errcode") != 0){
	                		log.warn("文件上传错误："+result.toJSONString());
	                		throw new RuntimeException("文件上传错误：" + result.getString("errmsg"));
	                	}
	                }else{
	                	throw new RuntimeException("文件上传错误, http code="+response.getStatusLine().getStatusCode());
	                }
				} catch (IOException e) {
					throw new RuntimeException("文件上传错误", e);
				}
			}
		} catch (IOException e1) {
			// Reached for I/O errors from creating or closing the client, since errors from each
			// request are wrapped inside their own blocks.
			throw new RuntimeException("文件上传错误", e1);
		}
	}
	
}
