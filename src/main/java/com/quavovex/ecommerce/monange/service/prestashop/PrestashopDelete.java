/*
 * Deletes one entity through the Prestashop web service. doInBackground calls delete, which sends
 * a DELETE to the service path ending in the entity id and reduces the outcome to RESULT_OK or
 * RESULT_KO.
 */
package com.quavovex.ecommerce.monange.service.prestashop;

import com.quavovex.ecommerce.monange.bean.PrestashopEntity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpDelete;

import java.io.IOException;

/**
 * Web service generic methods for deleting an entity from Prestashop.
 * 
 */
public abstract class PrestashopDelete extends PrestashopRequester {

	public static String RESULT_OK = "ok";
	public static String RESULT_KO = "ko";

	protected String xmlSchema;
	private PrestashopEntity entity;

	public PrestashopDelete(String rootUrl, boolean useSSL, String apiKey, PrestashopEntity entity) {
		super(PrestashopRequester.DELETE, rootUrl, useSSL, apiKey);
		this.entity = entity;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected String doInBackground(String... urls) {
		String result;

		try {
			result = delete();
		} catch (IOException e) {
			return "Unable to retrieve web page. URL may be invalid.";
		}

		return result;
	}

	@Override
	protected String getBaseURL() {

		// The entity must be non-null, because its id is always appended; no collection-wide
		// delete URL is built.
		return rootUrl + baseService + "/" + getServiceName() + "/" + entity.getId();
	}

	/**
	 * Set default header for each query.
	 */
	@Override
	protected void setDefaultHeader() {
		request.addHeader("User-Agent", "Mozilla/5.0 ( compatible ) ");
		request.addHeader("Accept", "*/*");
	}

	protected String delete() throws IOException {
		// The result starts as RESULT_KO, so an exception during execute, or any status other than
		// 200, reports failure.
		String result = RESULT_KO;
		initBaseConnection(getURL());
		HttpDelete httpDelete = (HttpDelete) request;

		try {
			HttpResponse response = connection.execute(httpDelete);
			if (response.getStatusLine().getStatusCode() == 200) {
				result = RESULT_OK;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
