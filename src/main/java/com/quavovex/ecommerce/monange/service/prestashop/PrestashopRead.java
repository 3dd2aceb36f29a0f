/*
 * Reads XML from the Prestashop web service with a GET whose query string is built from display
 * fields, filters, extra parameters, sort keys and a limit. Callers configure these with the
 * setters and adders before the task runs. doInBackground then calls read, which builds the URL
 * through getQuery, executes it with a caching HTTP client, and copies the body to a file in
 * cachedDir when one is set. getCachedRequest reads that file back under the same hash-of-URL file
 * name, so both must see identical settings to match.
 */
package com.quavovex.ecommerce.monange.service.prestashop;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;

import com.quavovex.ecommerce.util.UtilAnge;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.cache.HttpCacheContext;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.client.cache.CacheConfig;
import cz.msebera.android.httpclient.impl.client.cache.CachingHttpClients;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Web service generic methods for reading xml from Prestashop. <br>
 * Supports filters, parameters, sort, limit and an optional file cache of the results.
 * 
 */
public abstract class PrestashopRead extends PrestashopRequester {

	/** When true display all fields. */
	private boolean fullDisplay = false;
	private List<PrestashopReadFilter> filters = new ArrayList<PrestashopReadFilter>();
	private List<String> sort = new ArrayList<String>();
	private final static String SORT_ASC = "_ASC";
	private final static String SORT_DESC = "_DESC";
	private List<Pair<String, String>> parameters = new ArrayList<Pair<String, String>>();
	/**
	 * A value of zero or less leaves limit out of the query.
	 */
	private int limit = -1;
	/**
	 * Zero means a list request that carries a display parameter; a positive id is appended to the
	 * path and the display parameter is dropped.
	 */
	private long entityId;
	private boolean useCache = false;

	private File cachedDir;
	/**
	 * Set only when getCachedRequest finds a cache file, to the hash of that file's content.
	 */
	protected int requestResultHash;

	public PrestashopRead(String rootUrl, int serverPort, boolean useSSL, String apiKey, String[] display) {
		super(PrestashopRequester.READ, rootUrl, serverPort, useSSL, apiKey);
		this.display = display;
		// All three constructors turn the cache on, so read always takes the caching branch.
		useCache = true;
	}

	public PrestashopRead(String rootUrl, boolean useSSL, String apiKey, String[] display) {
		super(PrestashopRequester.READ, rootUrl, useSSL, apiKey);
		this.display = display;
		useCache = true;
	}

	public PrestashopRead(String rootUrl, boolean useSSL, String apiKey, String[] display, long entityId) {
		super(PrestashopRequester.READ, rootUrl, useSSL, apiKey);
		this.display = display;
		useCache = true;
		this.entityId = entityId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String... urls) {
		try {
			return read(); // read Xml data fromServer
		} catch (IOException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Both IOException and any other exception end with this fixed message as the result.
		return "Unable to retrieve web page. URL may be invalid.";
	}

	protected String getQuery() {

		String queryString = "";
		boolean first = true;

		if (entityId == 0) {

			// Named fields are listed unless full display is forced or no fields were given; both
			// of those cases ask for every field.
			if (display != null && display.length > 0 && !isFullDisplay()) {
				queryString += "?display=[" + TextUtils.join(",", display) + "]";
			} else {
				queryString += "?display=full";
			}
			first = false;
		}

		for (PrestashopReadFilter filter : filters) {
			// The first parameter takes '?' and every later one takes '&'. With an entity id there
			// is no display part, so a filter may come first.
			queryString += (first ? "?" : "&") + filter.toString();
			first = false;
		}

		for (Pair<String, String> param : parameters) {
			queryString += (first ? "?" : "&") + param.first + "=" + param.second;
			first = false;
		}

		if (sort.size() > 0) {
			// &sort=[lastname_ASC,firstname_ASC]
			queryString += (first ? "?" : "&") + "sort=[" + UtilAnge.join(sort, ',') + "]";
			first = false;
		}

		if (limit > 0) {
			queryString += (first ? "?" : "&") + "limit=" + limit;
			first = false;
		}

		// source and aversion are always appended. For example, display {id,name}, one filter on
		// name, sort on lastname ascending and limit 10 give
		// ?display=[id,name]&filter[name]=abc&sort=[lastname_ASC]&limit=10&source=android&aversion=<release>.
		return queryString + (first ? "?" : "&") + "source=android&aversion=" + Build.VERSION.RELEASE;
	}

	protected String getCachedRequest() {

		String result = "";
		try {
			// The file name is the hash of the base URL plus the query, the same name read writes.
			// It therefore changes whenever any setting or the Android release changes.
			File file = new File(cachedDir + File.separator + (getBaseURL() + getQuery()).hashCode() + ".xml");
			FileReader fileReader = new FileReader(file);
			BufferedReader bufferedReader = new BufferedReader(fileReader);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				// Lines are joined without separators, which matches the stored body because
				// doReadXmlDataFromPrestashop also drops line breaks.
				result = result + line;
			}
			bufferedReader.close();
			requestResultHash = result.hashCode();
		} catch (FileNotFoundException e) {
			// A missing file is logged, the empty string is returned, and requestResultHash is
			// left unchanged.
			Log.d("PrestashopRead", "File not found ! : " + cachedDir + File.separator + (getBaseURL() + getQuery()).hashCode() + ".xml");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	@Override
	protected URI getURL() {

		String query = getQuery();
		String url = getBaseURL() + query;
		// getFilteredURL turns the string into an encoded URI and returns null when the string is
		// malformed.
		return getFilteredURL(url);
	}

	@Override
	protected String getBaseURL() {
		return rootUrl + baseService + "/" + getServiceName() + (entityId > 0 ? "/" + entityId : "");
	}

	public int getLimit() {
		return limit;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}

	/**
	 * @return the filters
	 */
	public List<PrestashopReadFilter> getFilters() {
		return filters;
	}

	/**
	 * @param filter the filter to add
	 */
	public void addFilter(PrestashopReadFilter filter) {
		filters.add(filter);
	}

	/**
	 * Add field sort
	 * 
	 * @param field
	 * @param desc true for descending false for ascending.
	 */
	public void addSort(String field, boolean desc) {
		// For example, addSort("lastname", false) stores lastname_ASC.
		sort.add(field + (desc ? SORT_DESC : SORT_ASC));
	}

	/**
	 * Add query parameter
	 * 
	 * @param parameter name and value of the parameter.
	 */
	public void addParameter(Pair<String, String> parameter) {
		parameters.add(parameter);
	}

	/**
	 * Add query parameter
	 * 
	 * @param name
	 * @param value
	 */
	public void addParameter(String name, String value) {
		parameters.add(new Pair<String, String>(name, value));
	}

	/**
	 * @return the fullDisplay
	 */
	public boolean isFullDisplay() {
		return fullDisplay;
	}

	/**
	 * @param fullDisplay the fullDisplay to set
	 */
	public void setFullDisplay(boolean fullDisplay) {
		this.fullDisplay = fullDisplay;
	}

	@Override
	protected void setCurrentConnection() {

		if (useCache) {
			// Config cache
			CacheConfig cacheConfig = CacheConfig.custom().setMaxCacheEntries(1000).setMaxObjectSize(8192).build();
			RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build();

			connection = CachingHttpClients.custom().setCacheConfig(cacheConfig).setDefaultRequestConfig(requestConfig)
					.setDefaultCredentialsProvider(credsProvider).build();
		} else {
			connection = HttpClientBuilder.create().setDefaultCredentialsProvider(credsProvider).build();
		}
	}

	protected String read() throws IOException {
		initBaseConnection(getURL());
		HttpResponse response;

		if (useCache) {
			// A fresh context for each call lets the caching client record whether the response
			// came from its cache.
			HttpCacheContext context = HttpCacheContext.create();
			response = connection.execute(request, context);
		} else {
			response = connection.execute(request);
		}
		String ret = doReadXmlDataFromPrestashop(response);
		// The body is written to disk only after setCachedDir has been called. Write errors are
		// printed, and the response is still returned.
		if (null != ret && useCache && cachedDir != null) {
			FileOutputStream fos = null;
			try {

				String fileName = String.valueOf((getBaseURL() + getQuery()).hashCode()) + ".xml";
				File file = new File(cachedDir + File.separator + fileName);
				fos = new FileOutputStream(file);
				// getBytes encodes with the platform default charset.
				fos.write(ret.getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (null != fos) {
					fos.close();
				}
			}
		}
		return ret;
	}

	/**
	 * Set default header for each query.
	 */
	@Override
	protected void setDefaultHeader() {
		if (!useSSL) {
			// Without SSL the key is sent as a Basic header. Base64.DEFAULT output ends with a
			// newline, which trim removes.
			request.addHeader("Authorization", "Basic " + Base64.encodeToString((apiKey + ":").getBytes(), Base64.DEFAULT).trim());
		}
	}

	/**
	 * @param cachedDir the cachedDir to set
	 */
	public void setCachedDir(final File cachedDir) {
		this.cachedDir = cachedDir;
	}
}
