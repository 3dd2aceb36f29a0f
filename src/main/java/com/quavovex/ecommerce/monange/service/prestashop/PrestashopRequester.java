package com.quavovex.ecommerce.monange.service.prestashop;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.quavovex.ecommerce.monange.service.xml.PrestashopXmlService;
import com.quavovex.ecommerce.util.UtilAnge;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.auth.AuthScope;
import cz.msebera.android.httpclient.auth.UsernamePasswordCredentials;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.impl.client.BasicCredentialsProvider;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import javax.net.ssl.SSLContext;

/**
 * Web service connection to prestashop use the credentials method. Connection are initialized with a specific query. This class objective is
 * to keep the basic query and authentification operation.
 * 
 */
public abstract class PrestashopRequester extends AsyncTask<String, Void, String> {

	protected String rootUrl;
	protected boolean useSSL = false;
	private String serverAddress;
	private int serverPort;
	protected String apiKey;
	protected PrestashopXmlService xmlService;
	private static int DEFAULT_HTTP_PORT = 80;
	private static int DEFAULT_HTTPS_PORT = 443;
	protected String baseService = "/api";
	protected HttpRequestBase request;
	protected HttpClient connection;
	protected CredentialsProvider credsProvider;

	protected String[] display;

	public final static String CREATE = "POST";
	public final static String READ = "GET";
	public final static String UPDATE = "PUT";
	public final static String DELETE = "DELETE";

	protected String requestType;

	/*
	 * HTTPS SSL
	 */
	protected SSLContext sslContext;
	protected InputStream certificate = null;

	private Calendar serverDateTime = Calendar.getInstance(TimeZone.getTimeZone("Europe/Paris"));

	/**
	 * Constructor with credentials.
	 * 
	 * @param rootUrl address of prestashop server.
	 * @param apiKey api key for authentification
	 */
	public PrestashopRequester(String requestType, String rootUrl, boolean useSSL, String apiKey) {
		super();
		this.serverAddress = rootUrl;
		this.apiKey = apiKey + ":";

		if (rootUrl.startsWith("dev-")) {
			this.useSSL = false;
		} else {
			this.useSSL = useSSL;
		}

		this.serverPort = this.useSSL ? DEFAULT_HTTPS_PORT : DEFAULT_HTTP_PORT;
		this.rootUrl = "http" + (this.useSSL ? "s" : "") + "://" + rootUrl;

		this.requestType = requestType;

		xmlService = new PrestashopXmlService();
	}

	/**
	 * Constructor with credentials.
	 * 
	 * @param rootUrl address of prestashop server.
	 * @param port server port, appended to the url when not a default port
	 * @param apiKey api key for authentification
	 */
	public PrestashopRequester(String requestType, String rootUrl, int port, boolean useSSL, String apiKey) {
		this(requestType, rootUrl, useSSL, apiKey);
		this.serverPort = port;

		if (port != DEFAULT_HTTP_PORT && port != DEFAULT_HTTPS_PORT) {
			this.rootUrl += ":" + port;
		}
	}

	public HttpClient getConnection() {
		return connection;
	}

	public HttpRequestBase getRequest() {
		return request;
	}

	/**
	 * Build an encoded URI from the given url
	 * 
	 * @param url
	 * @return the URI, or null if the url is invalid
	 */
	protected URI getFilteredURL(final String url) {

		URI uri = null;
		try {
			URL urlorg = new URL(url);
			try {
				uri = new URI(urlorg.getProtocol(), urlorg.getUserInfo(), urlorg.getHost(), urlorg.getPort(), urlorg.getPath(),
						urlorg.getQuery(), urlorg.getRef());
				Log.d("getFilteredURL", uri.toString());
			} catch (URISyntaxException e) {
				Log.e("Error", e.getMessage());
				e.printStackTrace();
			}
		} catch (MalformedURLException e) {
			Log.e("Error", e.getMessage());
			e.printStackTrace();
		}

		return uri;
	}

	/**
	 * Get the URL of the webservice<br>
	 * By default call and increment getBaseURL with parameters
	 * 
	 * @return
	 */
	protected URI getURL() {

		String parameters = "?source=android&aversion=" + Build.VERSION.RELEASE;
		String finalUrl = getBaseURL() + parameters;
		return getFilteredURL(finalUrl);
	}

	/**
	 * Get the baseService URL.
	 * 
	 * @return
	 */
	protected String getBaseURL() {
		return rootUrl + baseService + "/" + getServiceName();
	}

	/**
	 * Create the http client using the current credentials provider.
	 */
	protected void setCurrentConnection() {

		connection = HttpClientBuilder.create().setDefaultCredentialsProvider(credsProvider).build();

	}

	/**
	 * Init prestashop connection and authentification with the right base URL header...
	 * 
	 * @param url the request URL
	 * @param _requestType http method of the request
	 */
	protected void initBaseConnection(final URI url, final String _requestType) {
		credsProvider = new BasicCredentialsProvider();
		credsProvider.setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(apiKey, " "));

		setCurrentConnection();
		request = null;

		if (_requestType.equals(PrestashopRequester.CREATE)) {
			request = new HttpPost(url);
		} else if (_requestType.equals(PrestashopRequester.READ)) {
			request = new HttpGet(url);
		} else if (_requestType.equals(PrestashopRequester.UPDATE)) {
			request = new HttpPut(url);
		} else if (_requestType.equals(PrestashopRequester.DELETE)) {
			request = new HttpDelete(url);
		}

		setDefaultHeader();
	}

	/**
	 * Init prestashop connection and authentification with the right base URL header...
	 * 
	 * @param url the request URL
	 */
	protected void initBaseConnection(final URI url) {

		initBaseConnection(url, requestType);
	}

	/**
	 * Method to read data from rest server.<br>
	 * Reads the content of the response and updates the server date time from its headers.
	 * 
	 * @param response the webservice response
	 * @return the response content
	 */
	protected String doReadXmlDataFromPrestashop(final HttpResponse response) throws IOException {
		StringBuffer sb = new StringBuffer("");
		try {

			BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			String line = "";
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			setServerDateTimeFromHeader(response);
		}
		return sb.toString();
	}

	private void setServerDateTimeFromHeader(HttpResponse response) {
		String serverDateStr = response.getFirstHeader("Date").getValue();
		if (UtilAnge.isNotEmpty(serverDateStr)) {
			Date serverDate;
			try {
				// Drop the trailing time zone of the Date header
				serverDateStr = serverDateStr.substring(0, serverDateStr.length() - 4);
				serverDate = UtilAnge.sdfPrestashop.parse(serverDateStr);
				SimpleDateFormat dateFormatFrance = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				dateFormatFrance.setTimeZone(TimeZone.getTimeZone("Europe/Madrid"));
				SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
				dateFormatLocal.setTimeZone(TimeZone.getTimeZone("UTC"));
				Date currentDate = dateFormatLocal.parse(dateFormatFrance.format(serverDate));
				serverDateTime.setTimeInMillis(currentDate.getTime());

			} catch (ParseException e) {
				e.printStackTrace();
			}

		}

	}

	protected void includeIntermediateCertificate() {
	}

	protected abstract void setDefaultHeader();

	public String getServiceName() {
		return xmlService.getServiceName();
	}

	public void setServiceName(String _serviceName) {
		xmlService.setServiceName(_serviceName);
	}

	public String getEntityName() {
		return xmlService.getEntityName();
	}

	public void setEntityName(String _mainTable) {
		xmlService.setEntityName(_mainTable);
	}

	public List<HashMap<String, Object>> getFieldValuesList(final String tag, final String[] arrayFields) {

		return xmlService.getObjectsList(tag, arrayFields);
	}

	public List<HashMap<String, Object>> getFieldValuesList(final String tag) {

		return getFieldValuesList(tag, display);
	}

	public HashMap<String, Object> getFirstValuesList(final String tag) {

		List<HashMap<String, Object>> fieldValuesList = getFieldValuesList(tag);
		if (UtilAnge.isNotEmpty(fieldValuesList)) {
			return fieldValuesList.get(0);
		} else {
			return null;
		}
	}

	public Calendar getServerDateTime() {
		return serverDateTime;
	}

}
