package com.quavovex.ecommerce.monange.service.prestashop;

public class PrestashopSubtableFilter extends PrestashopReadFilter {

	private String table;

	/**
	 * Constructor for a filter on a sub table field
	 * 
	 * @param table
	 * @param key
	 * @param value
	 */
	public PrestashopSubtableFilter(final String table, final String key, final String value) {

		super(key, value);
		this.table = table;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		String strValue = "filter[" + table + "][" + key + "]=";
		strValue += (isEndWith() ? "%" : "") + (isEndWith() || isStartWith() ? "[" : "") + value + (isEndWith() || isStartWith() ? "]" : "")
				+ (isStartWith() ? "%" : "");
		return strValue;
	}

}
