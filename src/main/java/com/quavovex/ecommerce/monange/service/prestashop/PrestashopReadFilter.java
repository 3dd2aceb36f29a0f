/*
 * Formats one Prestashop filter query parameter as filter[key]=value. The value is bracketed
 * whenever a start or end match is set, with % after it for startWith and before it for endWith.
 */
package com.quavovex.ecommerce.monange.service.prestashop;

public class PrestashopReadFilter {

	protected String key;
	protected String value;
	protected boolean startWith = false;
	protected boolean endWith = false;

	/**
	 * Constructor
	 * 
	 * @param key
	 * @param value
	 */
	public PrestashopReadFilter(String key, String value) {
		this.key = key;
		this.value = value;
	}

	public void setStartWith(final boolean startWith) {
		this.startWith = startWith;
	}

	public void setEndWith(final boolean endWith) {
		this.endWith = endWith;
	}

	public void setFilterContains(final boolean contains) {
		this.startWith = contains;
		this.endWith = contains;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * @param key the key to set
	 */
	public void setKey(String key) {
		this.key = key;
	}

	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(String value) {
		this.value = value;
	}

	public boolean isStartWith() {
		return startWith;
	}

	public boolean isEndWith() {
		return endWith;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String strValue = "filter[" + key + "]=";
		// With key name and value abc: no flags give filter[name]=abc, startWith gives
		// filter[name]=[abc]%, endWith gives filter[name]=%[abc], and setFilterContains(true)
		// gives filter[name]=%[abc]%.
		strValue += (isEndWith() ? "%" : "") + (isEndWith() || isStartWith() ? "[" : "") + value + (isEndWith() || isStartWith() ? "]" : "")
				+ (isStartWith() ? "%" : "");
		return strValue;
	}

}
