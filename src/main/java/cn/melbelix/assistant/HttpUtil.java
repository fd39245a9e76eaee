/*
 * Sends GET requests to a fixed server's PHP API and hands the response text back to the caller.
 * Each API method builds an endpoint URL with getServerUrl, appends URL-encoded query parameters
 * and passes the result to httpConnectUrl, which returns only the first line of the body.
 * httpGetUrl is a second path built on Apache HttpClient: https URLs reuse the lazily built client
 * from getHttpClient, and http URLs get a fresh client that is shut down after one request. Every
 * constructor stores itself in a static field, and every API call overwrites the baseUrl field
 * before using it.
 */
package cn.melbelix.assistant;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProxySelector;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.ProxySelectorRoutePlanner;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class HttpUtil {

	public static final String SERVERIP = "http://api-server.example";
	/**
	 * Read only by httpGetUrl to load its error string, so only an object made with the Context
	 * constructor can take that branch without a null Context.
	 */
	private Context mContext;
	private String baseUrl;
	private HashMap<String, String> httpParamentsMap;
	private HttpClient httpClient;
	/**
	 * Overwritten by each constructor, so getInstance returns the most recently created object, or
	 * null before any has been made.
	 */
	private static HttpUtil instance;

	/**
	 * These values are endpoint names passed to getServerUrl, not query parameters.
	 */
	public static final String CHECKEMAIL = "check_email";
	public static final String CHECKLOGIN = "check_login";
	public static final String CHECKREG = "check_reg";
	public static final String CHECKFORGOT = "check_forgot";
	public static final String GETUSERINFO = "get_userinfo";
	public static final String ADDIPX = "add_u_device";
	public static final String REMOVEIPX = "remove_u_device";
	public static final String MARKIPX = "remark_u_device";
	public static final String TEMPSIPCODE = "update_temp";
	public static final String GETSIP= "get_u_device";
	public static final String GETTEMPSIP = "temp_sip";
	public static final String SEARCHPUB= "search_pub";
	public static final String GETPUBSN= "get_pub_sn";
	public static final String GETDEAFULTPUBNAME ="get_star_pub";
	public static final String REACTIVE = "request_verify";
	public static final String GETVOCLOUDINFO ="get_d_info";
	public static final String THIRDREGISTER = "third_reg";
	public HttpUtil(Context context) {
		mContext = context;
		httpParamentsMap = new HashMap<String, String>();
		instance = this;
	}

	public static HttpUtil getInstance() {
		return instance;
	}

	public HttpUtil() {
		instance = this;
	}

	/**
	 * For example, getServerUrl(CHECKLOGIN) yields SERVERIP + "/api/check_login.php?"; the
	 * trailing '?' lets callers append "email=..." with no separator.
	 */
	public String getServerUrl(String sevice) {
		return String.format("%s/api/%s.php?", SERVERIP, sevice);
	}

	public String checkEmail(String email) throws IOException {
		baseUrl = getServerUrl(CHECKEMAIL);
		// The one-argument URLEncoder.encode uses the platform default charset, whereas the
		// methods below pass "utf-8" explicitly. The address is also sent without lowercasing.
		return httpConnectUrl(baseUrl + "email="+URLEncoder.encode(email));
	}

	public String register(String email, String pwd, String name, String phone)
			throws IOException {
		baseUrl = getServerUrl(CHECKREG);
		// The address is lowercased before encoding, matching login and checkForgot. Encoding
		// turns a space into '+' and '&' into "%26", so a value cannot split the query string.
		return httpConnectUrl(baseUrl + "email="+URLEncoder.encode(email.toLowerCase(),"utf-8") + "&pwd="
				+ URLEncoder.encode(pwd,"utf-8") + "&name=" + URLEncoder.encode(name,"utf-8")
				+"&phone="+URLEncoder.encode(phone,"UTF-8"));
	}
	public String thirdRegister(String email,String pwd,String check)throws IOException {
		baseUrl = getServerUrl(THIRDREGISTER);
		// The lowercased address is sent under the "name" key here, not "email".
		return httpConnectUrl(baseUrl + "name="+URLEncoder.encode(email.toLowerCase(),"utf-8") + "&pwd="
				+ URLEncoder.encode(pwd,"utf-8")+"&check="+URLEncoder.encode(check,"UTF-8"));
	}
	public String login(String email, String pwd) throws IOException {
		baseUrl = getServerUrl(CHECKLOGIN);
		return httpConnectUrl(baseUrl + "email="+URLEncoder.encode(email.toLowerCase(),"utf-8") + "&pwd="
				+ URLEncoder.encode(pwd,"utf-8"));
	}

	public String checkForgot(String email) throws IOException {
		baseUrl = getServerUrl(CHECKFORGOT);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email.toLowerCase(),"utf-8"));
	}
	
	public String getUserInfo(String email,String token) throws IOException {
		baseUrl = getServerUrl(GETUSERINFO);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email,"utf-8")+"&token="+URLEncoder.encode(token,"utf-8"));
	}
	//email,token,sn,remark
	public String addIPX(String email,String token,String sn,String reMark)throws IOException {
		baseUrl = getServerUrl(ADDIPX);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email,"utf-8")+"&token="+URLEncoder.encode(token,"utf-8")+
				"&sn="+URLEncoder.encode(sn)+"&remark="+URLEncoder.encode(reMark));
	}
	//email,token,sn
	public String delIPX(String email,String token,String sn)throws IOException {
		baseUrl = getServerUrl(REMOVEIPX);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email,"utf-8")+"&token="+URLEncoder.encode(token,"utf-8")+
				"&sn="+URLEncoder.encode(sn));
	}
	//email,token,sn,remark
	public String modIPX(String email,String token,String sn,String reMark)throws IOException {
		// Every parameter here uses the default-charset overload.
		baseUrl = getServerUrl(MARKIPX);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email)+"&token="+URLEncoder.encode(token)+
				"&sn="+URLEncoder.encode(sn)+"&remark="+URLEncoder.encode(reMark));
	}
	//email,token
	public String getUSIP(String email,String token)throws IOException{
		baseUrl = getServerUrl(GETSIP);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email)+"&token="+URLEncoder.encode(token));
	}
	//email,token
	public String getTempSIP(String email,String token)throws IOException{
		baseUrl = getServerUrl(TEMPSIPCODE);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email)+"&token="+URLEncoder.encode(token));
	}
	//email,token,code
	public String getTempSIPInfo(String email,String token,String code)throws IOException{
		baseUrl =getServerUrl(GETTEMPSIP);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email)+"&token="+URLEncoder.encode(token)+"&code="+URLEncoder.encode(code));
	}
	//email,token,reMark
	public String searchPub(String email,String token,String reMark)throws IOException{
		baseUrl = getServerUrl(SEARCHPUB);
		// The third argument is sent as the "pub" parameter.
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email)+"&token="+URLEncoder.encode(token)+"&pub="+URLEncoder.encode(reMark));
	}
	//email,token,reMark
	public String getPubSn(String email,String token,String reMark)throws IOException{
		baseUrl = getServerUrl(GETPUBSN);
		// Only this call and getPubNameDef lowercase the address among the pub lookups.
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email.toLowerCase())+"&token="+URLEncoder.encode(token)+"&pub="+URLEncoder.encode(reMark));
	}
	//email,token
	public String getPubNameDef(String email,String token)throws IOException{
		baseUrl = getServerUrl(GETDEAFULTPUBNAME);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email.toLowerCase())+"&token="+URLEncoder.encode(token));
	}
	//email,token,sn
	public String getVocloudInfo(String email,String token,String sn)throws IOException{
		baseUrl = getServerUrl(GETVOCLOUDINFO);
		return httpConnectUrl(baseUrl + "email=" + URLEncoder.encode(email)+"&token="+URLEncoder.encode(token)+"&sn="+URLEncoder.encode(sn));
	}
	
	public String getReactive(String email) throws IOException {
		baseUrl = getServerUrl(REACTIVE);
		return httpConnectUrl(baseUrl + "email="+URLEncoder.encode(email));
	}

	/**
	 * Returns only the first line of the body; a body of "a\nb" gives "a", and an empty body makes
	 * readLine return null. When getInputStream throws, for example on an HTTP error status, the
	 * IOException reaches the caller after the finally block disconnects.
	 */
	public String httpConnectUrl(String reqUrl) throws IOException {
		String str = "";

		URL getUrl = new URL(reqUrl);

		HttpURLConnection conn = null;
		// openConnection already picks the connection class from the scheme. Either branch leaves
		// the object held as HttpURLConnection.
		if (getUrl.getProtocol().toLowerCase().equals("https")) {
			conn = (HttpsURLConnection) getUrl.openConnection();
		} else {
			conn = (HttpURLConnection) getUrl.openConnection();
		}

		if (conn != null) {
			// Only the connect timeout is set, at 10 s; reads wait for as long as the default read
			// timeout allows.
			conn.setConnectTimeout(10000);
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(true);
			conn.setRequestMethod("GET");
			conn.setRequestProperty("Charset", "utf-8");
			try {
				InputStream inputStream = conn.getInputStream();
				if (inputStream != null) {
					InputStreamReader isr = new InputStreamReader(inputStream,"utf-8");
					BufferedReader bufferedReader = new BufferedReader(isr);
					// the response is expected on a single line
					str = bufferedReader.readLine();
					// Closing the underlying stream is enough here, because the reader adds no
					// resource of its own.
					inputStream.close();
				}
			} finally {
				conn.disconnect();
			}
		}
		return str;
	}

	// accepts every host name without checking it
	final static HostnameVerifier DO_NOT_VERIFY = new HostnameVerifier() {
		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}
	};

	/**
	 * Returns the body with '\r' removed on status 200, so "ok\r\n" becomes "ok\n". Any other
	 * status returns the localized error string. It returns "" when execute throws an IOException,
	 * since both catch blocks just print the trace.
	 */
	public  String httpGetUrl(String fullUrl) {
		String result = "";
		HttpGet httpGet = new HttpGet(fullUrl);
		HttpClient httpClient2=null;
		try {
			//https 使用单独配置的 HttpClient
			if (fullUrl.subSequence(0, fullUrl.indexOf(":")).equals("https")){
				httpClient2=getHttpClient();
			}
			//http的话，直接用DefaultHttpClient
			else{
				httpClient2= new DefaultHttpClient();
				// 与 Android 自带的 DefaultHttpClient 一样走系统代理
				((DefaultHttpClient) httpClient2).setRoutePlanner(new ProxySelectorRoutePlanner(httpClient2.getConnectionManager().getSchemeRegistry(), ProxySelector.getDefault()));
				// These keys are HttpClient's connection and socket timeout parameters: 10 s to
				// connect and 20 s between reads.
				httpClient2.getParams().setParameter("http.connection.timeout",
						10000);
				httpClient2.getParams().setParameter("http.socket.timeout",
						20000);
			}
			HttpResponse httpRes  = httpClient2.execute(httpGet); 

				Log.d("code",""+httpRes.getStatusLine().getStatusCode());
				if (httpRes.getStatusLine().getStatusCode() == 200){
					result = EntityUtils.toString(httpRes.getEntity());
					result = result.replace("\r", "");
				}
				else{
					// This line needs mContext, which is set only by the Context constructor.
					result=mContext.getResources().getString(R.string.login_http_get_error);
				}
				Log.d("code",""+result);
		}
		catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// 每次新建的 http 客户端用完即关闭；https 的单例留用
			if (httpClient2 != null && httpClient2 != httpClient)
				httpClient2.getConnectionManager().shutdown();
		}
		return result;
	}
	//https 用的 HttpClient，单例。
	public synchronized HttpClient getHttpClient() {
		 
      // The method is synchronized, so concurrent first calls build a single shared client. Every
      // later call returns that same object, which is why httpGetUrl never shuts it down.
      if (null == httpClient) {
          try {
              // The platform's default SSL socket factory backs the "https" scheme registered
              // below on port 443.
              SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
 
              HttpParams params = new BasicHttpParams();
              // 设置基本参数
              HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
              HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
              // Expect-continue only affects requests with a body; httpGetUrl sends GET, so it has
              // no effect on that path.
              HttpProtocolParams.setUseExpectContinue(params, true);
              
              // This timeout is how long a request waits for a connection from the pool. The next
              // two lines cap connecting and reading, each at 10 s.
              ConnManagerParams.setTimeout(params, 10000L);
              HttpConnectionParams.setConnectionTimeout(params, 10000);
              HttpConnectionParams.setSoTimeout(params, 10000);
              
              // 设置我们的HttpClient支持HTTP和HTTPS两种模式
              SchemeRegistry schReg = new SchemeRegistry();
              schReg.register(new Scheme("http", PlainSocketFactory
                      .getSocketFactory(), 80));
              schReg.register(new Scheme("https", sf, 443));
 
              // A thread-safe connection manager lets the one shared client serve concurrent
              // requests.
              ClientConnectionManager conManager = new ThreadSafeClientConnManager(
                      params, schReg);
       
              httpClient = new DefaultHttpClient(conManager, params);
          } catch (Exception e) {
             
              // The fallback client is not stored, so the next call tries again. httpGetUrl sees
              // that it differs from the field and shuts it down after use.
              e.printStackTrace();
              //如果上面发生异常 返回默认的DefaultHttpClient
              return new DefaultHttpClient();
          }
      }
	  return httpClient;
  }
	
}
