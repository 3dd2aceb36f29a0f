/*
 * Pages a store's planning days. Each day gets one DeliveryDateView, built in the constructor, and
 * all of them share the same hour and minute buttons and texts. The constructor picks the selected
 * day: the day matching currentCalendar if that day is open for ordering, or else the first open
 * day. That day is flagged and given the calendar's hour and minute. instantiateItem binds each
 * inflated page to its DeliveryDateView and makes open days tappable; a tap updates selectedIndice
 * and calls goToCurrent. With a null planning the adapter reports zero pages and builds no views.
 */
package com.quavovex.ecommerce.monange.adapter.pager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.monange.view.DeliveryDateView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DeliveryDatePagerAdapter extends PagerAdapter {

	/**
	 * Days in page order; index i matches deliveryDateViews[i] and page position i.
	 */
	private StorePlanningDay[] storePlanning;
	private DeliveryDateView[] deliveryDateViews;
	private DeliveryDateView currentDeliveryDateView;
	/**
	 * Index of the selected day, or -1 until one is chosen. goToCurrent indexes the views with it,
	 * so it needs a value of 0 or more.
	 */
	private int selectedIndice;
	private boolean firstOpenedFound;


	public DeliveryDatePagerAdapter(StorePlanningDay[] storePlanning,
			Button hourButtonPlus,
			Button hourButtonMinus,
			Button minuteButtonPlus,
			Button minuteButtonMinus,
			TextView hourText,
			TextView minuteText,
			Calendar currentCalendar) {
		firstOpenedFound = false;
		selectedIndice=-1;
		this.storePlanning=storePlanning;
		if(this.storePlanning==null) return;

		deliveryDateViews = new DeliveryDateView[storePlanning.length];
		for (int i=0 ; i <storePlanning.length ; i++) {
			deliveryDateViews[i] = new DeliveryDateView(
					storePlanning[i],
					hourButtonPlus,
					hourButtonMinus,
					minuteButtonPlus,
					minuteButtonMinus,
					hourText,
					minuteText
			);
		}
		setSelectedDeliveryDate(currentCalendar);
	}


	/**
	 * Days are compared as yyyyMMdd strings, so only the calendar day counts. For example, 14:30
	 * on a given day matches a planning day set to midnight of that same day. The search stops at
	 * the first matching day. If that day is closed, the fallback scan below picks the first open
	 * day instead.
	 */
	private void setSelectedDeliveryDate(Calendar currentCalendar) {
		//RECHERCHE LA DATE SELECTIONNE
		boolean dateFound = false;
		boolean dateFoundClose = false;
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
		if(currentCalendar!=null) {
			Calendar checkCalendar = Calendar.getInstance();
			checkCalendar.setTimeInMillis(currentCalendar.getTimeInMillis());
			for (int i=0 ; i < this.storePlanning.length && !dateFound && !dateFoundClose ; i++) {
				if (dateFormat.format(storePlanning[i].getDeliveryDate().getTime()).equals(dateFormat.format(checkCalendar.getTime()))) {
					if(this.storePlanning[i].isOrderOpened()) {
						selectedIndice = i;
						dateFound = true;
					} else {
						dateFoundClose = true;
					}
				}
			}
		}
		if (!dateFound) {
			//PAS DE DATE SELECTIONNE ALORS ON SELECTIONNE LA DATE OUVERTE PROCHAINE
			for (int i=0 ; i <this.storePlanning.length && !dateFound; i++) {
				if(this.storePlanning[i].isOrderOpened()) {
					selectedIndice=i;
					dateFound=true;
				}
			}
		}
		// Runs whenever a day was chosen and the calendar is non-null, including a fallback day.
		// That day then receives the calendar's hour and minute.
		if(dateFound && currentCalendar!=null && selectedIndice>-1) {
			//INDIQUE LE NOUVEAU JOUR COURANT SELECTIONNE
			deliveryDateViews[selectedIndice].setCurrentSelectedDeliveryDate(true);
			deliveryDateViews[selectedIndice].setCurrentHourAndMinute(currentCalendar.get(Calendar.HOUR_OF_DAY),currentCalendar.get(Calendar.MINUTE));
		}
	}

	/**
	 * Tells the selected view its index through setCurrent and remembers that view as the current
	 * one.
	 */
	public void goToCurrent() {
		deliveryDateViews[selectedIndice].setCurrent(selectedIndice);
		this.currentDeliveryDateView = deliveryDateViews[selectedIndice];
	}

	@Override
	public int getCount() {
		return this.storePlanning!=null ? this.storePlanning.length : 0;
	}

	public DeliveryDateView[] getDeliveryDateViews() {
		return deliveryDateViews;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// Each call inflates a new page and points the day's view fields at it, so the
		// DeliveryDateView always refers to the latest page for its position.
		LayoutInflater inflater = (LayoutInflater) container.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v =  inflater.inflate(R.layout.view_delivery_date, null);
		deliveryDateViews[position].deliveryDayName =  ((TextView) v.findViewById(R.id.deliveryDayName));
		deliveryDateViews[position].deliveryDayNumber = ((TextView) v.findViewById(R.id.deliveryDayNumber));
		deliveryDateViews[position].dateChooserLayout =(RelativeLayout)v.findViewById(R.id.date_chooser_layout);
		deliveryDateViews[position].init(position);
		// Only days open for ordering get a click listener, so a closed day cannot be selected by
		// tapping.
		if(deliveryDateViews[position].isOrderOpen()) {
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					selectedIndice = position;
					goToCurrent();
				}
			});
		}

		// The returned page view is the key that isViewFromObject compares and destroyItem
		// removes.
		container.addView(v, 0);
		return v;
	}

	@Override
	public void destroyItem(ViewGroup view, int position, Object object) {
		view.removeView((RelativeLayout) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == ((View) object);
	}
}
