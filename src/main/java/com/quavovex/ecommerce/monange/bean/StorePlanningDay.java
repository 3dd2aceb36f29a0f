/*
 * Holds one calendar day of a store's planning: the store opening window, the ordering window,
 * flags for yesterday, today or tomorrow, an optional message and the delivery tours for that day.
 * Store builds these from the opening ranges JSON, and each setter copies its Date into a new
 * Calendar. Store later appends tours to the list returned by getTourList. The open checks need
 * the state character and both ends of the window, so a day whose times failed to parse reads as
 * closed.
 */
package com.quavovex.ecommerce.monange.bean;

import com.quavovex.ecommerce.util.UtilAnge;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class StorePlanningDay {

	private char storeState = STATE_BAKERY_CLOSED;
	private char orderState = STATE_ORDER_CLOSED;
	private boolean currentSelectedDeliveryDate = false;

	private Calendar deliveryDate;

	private Calendar storeOpenedFrom;
	private Calendar storeOpenedTo;
	private Calendar orderFrom;
	private Calendar orderTo;
	private boolean today = false;
	private boolean tomorrow = false;
	private boolean yesterday = false;
	private String specialMessage;
	private Calendar nextOrderSlot;

	/**
	 * Both constructors create it empty; getTourList returns this same list, so additions made
	 * through it change the day.
	 */
	private  ArrayList<Tour>  tourList;

	/* CONSTANTES */
	public static char STATE_BAKERY_OPENED = 'o';
	/**
	 * Store and order states use the same two characters, so a state compares the same way against
	 * either set of constants.
	 */
	public static char STATE_BAKERY_CLOSED = 'c';
	public static char STATE_ORDER_OPENED = 'o';
	public static char STATE_ORDER_CLOSED = 'c';


	public StorePlanningDay(){
		this.storeState = STATE_BAKERY_CLOSED;
		this.orderState = STATE_ORDER_CLOSED;
		this.today = false;
		this.tomorrow = false;
		this.yesterday = false;
		tourList = new ArrayList<>();
	}

	public StorePlanningDay(char storeState, char orderState, boolean today, boolean tomorrow, boolean yesterday){
		this.storeState = storeState;
		this.orderState = orderState;
		this.today = today;
		this.tomorrow = tomorrow;
		this.yesterday = yesterday;
		tourList = new ArrayList<>();
	}

	public Calendar getDeliveryDate() {
		return deliveryDate;
	}

	/**
	 * Unlike the other date setters it has no null check, so a null date throws
	 * NullPointerException.
	 */
	public void setDeliveryDate(Date deliveryDate) {

		this.deliveryDate = Calendar.getInstance();
		this.deliveryDate.setTimeInMillis(deliveryDate.getTime());
	}

	public void setOrderFrom(Date orderFrom) {
		// A null leaves any earlier value in place instead of clearing it, which is why Store's
		// parse-failure path also resets the state.
		if(orderFrom==null)
			return;

		this.orderFrom = Calendar.getInstance();
		this.orderFrom.setTimeInMillis(orderFrom.getTime());
	}

	public void setOrderTo(Date orderTo) {
		if(orderTo==null)
			return;

		this.orderTo = Calendar.getInstance();
		this.orderTo.setTimeInMillis(orderTo.getTime());
	}

	public void setStoreOpenedFrom(Date storeOpenedFrom) {
		if(storeOpenedFrom==null)
			return;

		this.storeOpenedFrom = Calendar.getInstance();
		this.storeOpenedFrom.setTimeInMillis(storeOpenedFrom.getTime());
	}

	public void setStoreOpenedTo(Date storeOpenedTo) {
		if(storeOpenedTo==null)
			return;

		this.storeOpenedTo = Calendar.getInstance();
		this.storeOpenedTo.setTimeInMillis(storeOpenedTo.getTime());
	}

	public boolean isStoreOpened(){
		// Needs the opened state and both opening times; one missing end makes the day closed.
		return(this.storeState==STATE_BAKERY_OPENED && storeOpenedFrom!=null && storeOpenedTo!=null);
	}

	public boolean isOrderOpened(){
		return(this.orderState==STATE_ORDER_OPENED && orderFrom!=null && orderTo!=null);
	}

	public String toOpenedString(){
		// Dereferences both opening times, so callers check isStoreOpened first, as
		// Store.getOpenedText does.
		return UtilAnge.stf.format(this.storeOpenedFrom.getTime()) + " - " + UtilAnge.stf.format(this.storeOpenedTo.getTime());
	}

	public Calendar getOrderFrom() {
		return orderFrom;
	}

	public Calendar getOrderTo() {
		return orderTo;
	}

	public Calendar getNextOrderSlot() {
		return nextOrderSlot;
	}

	public boolean isToday(){
		return today;
	}

	public boolean isTomorrow(){
		return tomorrow;
	}

	public void setOrderState(char orderState) {
		this.orderState = orderState;
	}

	public void setStoreState(char storeState) {
		this.storeState = storeState;
	}

	public String getSpecialMessage() {
		return specialMessage;
	}

	public void setSpecialMessage(String specialMessage) {
		this.specialMessage = specialMessage;
	}

	public boolean isYesterday() {
		return yesterday;
	}

	@Override
	public String toString() {
		return "StorePlanningDay{" +
				"storeState=" + storeState +
				", orderState=" + orderState +
				", deliveryDate=" + (deliveryDate == null ? null : deliveryDate.getTime()) +
				", storeOpenedFrom=" + storeOpenedFrom +
				", storeOpenedTo=" + storeOpenedTo +
				", orderFrom=" + orderFrom +
				", orderTo=" + orderTo +
				'}';
	}

	public boolean isCurrentSelectedDeliveryDate() {
		return currentSelectedDeliveryDate;
	}

	public void setCurrentSelectedDeliveryDate(boolean currentSelectedDeliveryDate) {
		this.currentSelectedDeliveryDate = currentSelectedDeliveryDate;
	}

	public void setNextOrderSlotAsString(String nextOrderSlot) {

		this.nextOrderSlot = Calendar.getInstance();
		this.nextOrderSlot.setTimeInMillis(this.deliveryDate.getTimeInMillis());
		StringTokenizer stringTokenizer = new StringTokenizer(nextOrderSlot,":");
		this.nextOrderSlot.set(Calendar.HOUR_OF_DAY,Integer.valueOf(stringTokenizer.nextToken()));
		this.nextOrderSlot.set(Calendar.MINUTE,Integer.valueOf(stringTokenizer.nextToken()));
	}

	public void setNextOrderSlot(Date nextOrderSlot) {
		if(nextOrderSlot==null)
			return;

		this.nextOrderSlot = Calendar.getInstance();
		this.nextOrderSlot.setTimeInMillis(nextOrderSlot.getTime());
	}


	public ArrayList<Tour> getTourList() {
		return tourList;
	}

	public void setTourList(ArrayList<Tour> tourList) {
		this.tourList = tourList;
	}

}
