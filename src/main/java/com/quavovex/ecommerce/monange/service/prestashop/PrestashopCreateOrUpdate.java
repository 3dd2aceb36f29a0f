/*
 * Sends an entity to the Prestashop web service as XML. A subclass loads a blank schema into
 * xmlSchema, the entity's field pairs fill it, and the result becomes the body of a POST or a PUT.
 * The constructor fixes the method from the entity id, and getBaseURL adds that same id to the
 * path, so the two must agree. doInBackground runs create, which builds the connection through the
 * inherited initBaseConnection and reads the reply with doReadXmlDataFromPrestashop.
 */
package com.quavovex.ecommerce.monange.service.prestashop;

import android.util.Log;
import android.util.Pair;

import com.quavovex.ecommerce.monange.bean.PrestashopEntity;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Web service generic methods for writing xml to Prestashop. <br>
 * An entity with an id is updated (PUT), otherwise it is created (POST).
 * 
 */
public abstract class PrestashopCreateOrUpdate extends PrestashopRequester {

	private static String TAG = "PrestashopCreateOrUpdate";

	/** Schema use for create. */
	protected String xmlSchema;
	private PrestashopEntity entity;

	public PrestashopCreateOrUpdate(String rootUrl, boolean useSSL, String apiKey, PrestashopEntity entity) {
		// A null entity or an id of zero or less means create (POST); any other id means update
		// (PUT). For example, id 0 posts to .../api/<service>, and id 12 puts to
		// .../api/<service>/12 through getBaseURL.
		super((null == entity || entity.getId() <= 0) ? PrestashopRequester.CREATE : PrestashopRequester.UPDATE, rootUrl, useSSL, apiKey);
		this.entity = entity;
	}

	public PrestashopEntity getEntity() {
		return entity;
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
			result = create(); // send Xml data to server
		} catch (IOException e) {
			// An IOException is turned into this fixed message instead of being thrown, so callers
			// receive it as the result string.
			return "Unable to retrieve web page. URL may be invalid.";
		}

		return result;
	}

	/**
	 * Set default header for each query.
	 */
	@Override
	protected void setDefaultHeader() {
		// No Authorization header is added here; credentials come from the provider that
		// initBaseConnection installs.
		request.addHeader("User-Agent", "Mozilla/5.0 ( compatible ) ");
		request.addHeader("Accept", "*/*");
	}

	@Override
	protected String getBaseURL() {

		return rootUrl + baseService + "/" + getServiceName() + (null != entity && entity.getId() > 0 ? "/" + entity.getId() : "");
	}

	protected String create() throws IOException {
		// The schema must be loaded before getPopulatedSchema reads xmlSchema a few steps later.
		readBlankSchema();
		initBaseConnection(getURL());

		String xmlString = getPopulatedSchema();
		// The cast holds because requestType is POST or PUT, and both of those request classes
		// carry a body.
		HttpEntityEnclosingRequestBase requestWithBody = (HttpEntityEnclosingRequestBase) request;
		StringEntity entity = new StringEntity(xmlString, StandardCharsets.UTF_8);
		requestWithBody.setEntity(entity);

		HttpResponse response = connection.execute(requestWithBody);

		int statusCode = response.getStatusLine().getStatusCode();
		// Bodies of 400 and 500 replies are returned the same way as success, so the caller gets
		// the server's error XML; any other status yields null.
		if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_BAD_REQUEST
				|| statusCode == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			return doReadXmlDataFromPrestashop(response);
		}
		return null;
	}

	/**
	 * Method to read the blank xml schema used to build the request body.
	 */
	protected abstract void readBlankSchema();

	/**
	 * Method to get the xml schema populate with entity data
	 * 
	 * @return
	 */
	public String getPopulatedSchema() {
		return getPopulatedSchema(entity, xmlSchema);
	}

	public String escapeXml(String xmlText) {

		// The ampersand is escaped first; escaping it later would turn the entities added by the
		// following replacements into forms such as &amp;gt;.
		String escapedXml = xmlText.replaceAll("&", "&amp;");
		escapedXml = escapedXml.replaceAll(">", "&gt;");
		escapedXml = escapedXml.replaceAll("<", "&lt;");
		escapedXml = escapedXml.replaceAll("\"", "&quot;");
		escapedXml = escapedXml.replaceAll("\'", "&apos;");

		return escapedXml;
	}

	private String getPopulatedSchema(PrestashopEntity entity, String xmlSchema) {

		String populatedSchema = xmlSchema;

		StringBuilder associations = null;
		// Each pair is either a plain field (a String value) or an association list (an ArrayList
		// of entities); values of any other type are left untouched.
		for (final Pair<String, Object> currentPair : entity.getPopulatePrestashopEntity()) {

			try {
				if (currentPair.second instanceof String) {
					String fieldValue = "<" + currentPair.first + ">%s</" + currentPair.first + ">";
					String escapedValue = escapeXml((String) currentPair.second);
					// Only the first still-empty element <name></name> is filled, so a name that
					// appears twice in the list fills successive empty occurrences.
					// quoteReplacement keeps $ and backslashes in values literal.
					populatedSchema = populatedSchema.replaceFirst(String.format(fieldValue, "").replaceAll("/", "\\/"),
							Matcher.quoteReplacement(String.format(fieldValue, escapedValue)));
				} else if (currentPair.second instanceof ArrayList) {
					// With DOTALL the pattern spans lines. Group 2 is the template found between
					// <name> and </name> inside <associations>, and groups 1 and 3 are the text
					// around it.
					Pattern pattern = Pattern.compile("(.*<associations>.*<" + currentPair.first + ">)(.*)(<\\/" + currentPair.first
							+ ">.*<\\/associations>.*)", Pattern.DOTALL);
					Matcher matcher = pattern.matcher(populatedSchema);
					if (matcher.find()) {
						associations = new StringBuilder();
						String replaceString = matcher.group(2);

						for (PrestashopEntity assocEntity : (ArrayList<PrestashopEntity>) currentPair.second) {
							// Each associated entity is filled recursively from the same template
							// and the copies are concatenated, so three entities replace one
							// template with three filled blocks.
							associations.append(getPopulatedSchema(assocEntity, replaceString));
						}
						populatedSchema = matcher.replaceFirst("$1" + Matcher.quoteReplacement(associations.toString()) + "$3");
					}
				}

			} catch (Exception e) {
				// A failure on one pair is logged and skipped, and its element stays blank; the
				// remaining pairs are still applied.
				Log.e(TAG, "getPopulatedSchema " + e.getLocalizedMessage());
			}
		}
		return populatedSchema;
	}
}
