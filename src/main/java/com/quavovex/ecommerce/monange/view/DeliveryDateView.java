/*
 * Drives one delivery day tile in a day picker and, while that day is selected, the hour and
 * minute stepper buttons passed to the constructor. The constructor picks a start time from the
 * day's order window through setCurrentHourAndMinute; init writes the day number and name and
 * styles the tile as open, closed or selected; setCurrent resets the TakeAndLeaveActivity's
 * previous selection through reinit, registers this view, rounds and shows the time and binds the
 * steppers. The public layout and text fields must be assigned before init.
 */
package com.quavovex.ecommerce.monange.view;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.TakeAndLeaveActivity;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.util.UtilAnge;

import java.util.Calendar;

public class DeliveryDateView 
{
    private Button hourButtonPlus;
    private Button hourButtonMinus;
    private Button minuteButtonPlus;
    private Button minuteButtonMinus;
    private TextView hourText;
    private TextView minuteText;
    /**
     * Day data read for the date, the order window, the open state and the selected flag that init
     * checks.
     */
    private StorePlanningDay deliveryDate;
    /**
     * Start time shown when this day is selected: set by setCurrentHourAndMinute and rounded in
     * setCurrent, but never changed by the stepper buttons, which only edit the two texts.
     */
    private Calendar deliveryDateTime;
    
    public RelativeLayout dateChooserLayout;
    public TextView deliveryDayName;
    public TextView deliveryDayNumber;
    
    public DeliveryDateView(StorePlanningDay deliveryDate, Button hourButtonPlus, Button hourButtonMinus, Button minuteButtonPlus, Button minuteButtonMinus, TextView hourText, TextView minuteText)
    {
    	this.deliveryDate = deliveryDate;
    	this.hourButtonPlus = hourButtonPlus; 
    	this.hourButtonMinus = hourButtonMinus; 
    	this.minuteButtonPlus = minuteButtonPlus; 
    	this.minuteButtonMinus = minuteButtonMinus; 
    	this.hourText = hourText; 
    	this.minuteText = minuteText;
    	// Starts at now so a closed day without orderFrom still holds a time; requesting 00:00
    	// then falls outside any order window starting on the delivery day, so orderFrom is
    	// chosen.
    	deliveryDateTime = Calendar.getInstance();
    	setCurrentHourAndMinute(0, 0);
    }
    
    public void setCurrentSelectedDeliveryDate(boolean value)
    {
    	deliveryDate.setCurrentSelectedDeliveryDate(value);
    }
    
    /**
     * The requested time is used only when it lies strictly between orderFrom and orderTo.
     * Otherwise orderFrom is used, moved to 11:00 when its hour is before 11: 09:30 becomes 11:00
     * and 11:45 stays.
     */
    public void setCurrentHourAndMinute(int hour, int minute)
    {
    	Calendar tmpDay = Calendar.getInstance();
    	// Only hour and minute come from the arguments; the date, seconds and milliseconds come
    	// from the delivery date.
    	tmpDay.setTimeInMillis(deliveryDate.getDeliveryDate().getTimeInMillis());
    	tmpDay.set(Calendar.HOUR_OF_DAY, hour);
    	tmpDay.set(Calendar.MINUTE, minute);
    	// orderFrom and orderTo are used without a null check here, so an open day needs both.
    	if (deliveryDate.isOrderOpened())
    	{
    		if (deliveryDate.getOrderFrom().before(tmpDay) && deliveryDate.getOrderTo().after(tmpDay))
    		{
    			deliveryDateTime = tmpDay;
    		}
    		else
    		{
    			deliveryDateTime.setTimeInMillis(deliveryDate.getOrderFrom().getTimeInMillis());
    			if (deliveryDateTime.get(Calendar.HOUR_OF_DAY) < 11)
    			{
    				deliveryDateTime.set(Calendar.HOUR_OF_DAY, 11);
    				deliveryDateTime.set(Calendar.MINUTE, 0);
    			}
    		}
    	}
    	else if ( deliveryDate.getOrderFrom() != null)
    	{
			// A closed day copies orderFrom without the 11:00 floor; with no orderFrom the
			// previous time stays.
			deliveryDateTime.setTimeInMillis(deliveryDate.getOrderFrom().getTimeInMillis()); 
    	}
    }
    
    /**
     * Clearing the flag first makes init take the unselected branch; otherwise init would call
     * setCurrent and select this view again.
     */
    public void reinit()
    {
    	deliveryDate.setCurrentSelectedDeliveryDate(false);
    	init(0);
    }
    
    /**
     * pos is used only when this day is already flagged as selected.
     */
    public void init(int pos)
    {
    	deliveryDayNumber.setText(UtilAnge.sdfNumber.format(deliveryDate.getDeliveryDate().getTime()));
        deliveryDayName.setText(getDaynameForDisplay());
        
    	if (deliveryDate.isCurrentSelectedDeliveryDate() == false)
    	{
	        if (deliveryDate.isOrderOpened())
	        {
				dateChooserLayout.setBackgroundResource(R.drawable.white_button_bg_np);
				deliveryDayName.setTextColor(Color.BLACK);
				deliveryDayNumber.setTextColor(Color.BLACK);
	        }
	        else
	        {
				dateChooserLayout.setBackgroundResource(R.drawable.grey_button_bg);
				deliveryDayName.setTextColor(Color.LTGRAY);
				deliveryDayNumber.setTextColor(Color.LTGRAY);
	        }
    	}
    	else
    	{
    		setCurrent(pos);
    	}
    }
    
    public boolean isOrderOpen()
    {
    	return deliveryDate.isOrderOpened();
    }
    
    public void setCurrent(int pos)
    {
        // Throws ClassCastException unless the tile's context is a TakeAndLeaveActivity.
        TakeAndLeaveActivity act = (TakeAndLeaveActivity)deliveryDayName.getContext();
    	DeliveryDateView dateView = act.getSelectedDelivery();
        // The old selection is reset before this view registers, so the previously selected tile
        // loses its selected style; when it is this same view, reinit restyles it and the lines
        // below restore the selected look.
        if (dateView != null)
        {
        	dateView.reinit();
        }
        act.setSelectedDelivery(this, pos);

    	dateChooserLayout.setBackgroundResource(R.drawable.black_button_bg_np);
		deliveryDayName.setTextColor(Color.WHITE);
		deliveryDayNumber.setTextColor(Color.WHITE);
		
		// Round the minutes up to the next multiple of 5
		if ((deliveryDateTime.get(Calendar.MINUTE) % 5) > 0)
		{
			// Adds 5 minus minute mod 5 minutes through milliseconds so hours carry: 11:47 gets 3
			// and becomes 11:50, 11:58 gets 2 and becomes 12:00.
			deliveryDateTime.setTimeInMillis(deliveryDateTime.getTimeInMillis() + (((deliveryDateTime.get(Calendar.MINUTE) % 5) * (-1)) + 5) * 60 * 1000);
		}
		// Two-digit 24-hour texts, which the handlers below parse back as their current value.
		hourText.setText(String.format("%02d", deliveryDateTime.get(Calendar.HOUR_OF_DAY)));
		minuteText.setText(String.format("%02d", deliveryDateTime.get(Calendar.MINUTE)));

		// Each handler takes the next order slot's date with the hour and minute parsed from the
		// texts, steps it, and writes it back only inside the window: with orderTo 19:00, 18:30
		// ignores +1 hour (19:30) but accepts +5 minutes (18:35). setOnClickListener replaces any
		// earlier listener, so the buttons act for the view that called setCurrent last.
		hourButtonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				int hour = Integer.valueOf(hourText.getText().toString()).intValue();
	    		int minute = Integer.valueOf(minuteText.getText().toString()).intValue();
				Calendar dateTmp = Calendar.getInstance();
				dateTmp.setTimeInMillis(deliveryDate.getNextOrderSlot().getTimeInMillis());
				dateTmp.set(Calendar.HOUR_OF_DAY, hour);
				dateTmp.set(Calendar.MINUTE, minute);
    			dateTmp.add(Calendar.HOUR, 1);
    			// Inclusive: orderTo itself can be reached.
    			if (dateTmp.compareTo(deliveryDate.getOrderTo()) <=0 )
    			{
	        		hourText.setText(String.format("%02d", dateTmp.get(Calendar.HOUR_OF_DAY)));
	        		minuteText.setText(String.format("%02d", dateTmp.get(Calendar.MINUTE)));
    			}
			}
		});

		hourButtonMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				int hour = Integer.valueOf(hourText.getText().toString()).intValue();
	    		int minute = Integer.valueOf(minuteText.getText().toString()).intValue();
				Calendar dateTmp = Calendar.getInstance();
				dateTmp.setTimeInMillis(deliveryDate.getNextOrderSlot().getTimeInMillis());
				dateTmp.set(Calendar.HOUR_OF_DAY, hour);
				dateTmp.set(Calendar.MINUTE, minute);
    			dateTmp.add(Calendar.HOUR, -1);
    			// Inclusive: orderFrom itself can be reached.
    			if (dateTmp.compareTo(deliveryDate.getOrderFrom()) >= 0 )
    			{
	        		hourText.setText(String.format("%02d", dateTmp.get(Calendar.HOUR_OF_DAY)));
					minuteText.setText(String.format("%02d", dateTmp.get(Calendar.MINUTE)));
    			}
			}
		});

		minuteButtonPlus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				int hour = Integer.valueOf(hourText.getText().toString()).intValue();
	    		int minute = Integer.valueOf(minuteText.getText().toString()).intValue();
				Calendar dateTmp = Calendar.getInstance();
				dateTmp.setTimeInMillis(deliveryDate.getNextOrderSlot().getTimeInMillis());
				dateTmp.set(Calendar.HOUR_OF_DAY, hour);
				dateTmp.set(Calendar.MINUTE, minute);
    			dateTmp.add(Calendar.MINUTE, 5);
    			if (dateTmp.compareTo(deliveryDate.getOrderTo()) <=0 )
    			{
	        		hourText.setText(String.format("%02d", dateTmp.get(Calendar.HOUR_OF_DAY)));
	        		minuteText.setText(String.format("%02d", dateTmp.get(Calendar.MINUTE)));
    			}
			}
		});

		minuteButtonMinus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				int hour = Integer.valueOf(hourText.getText().toString()).intValue();
	    		int minute = Integer.valueOf(minuteText.getText().toString()).intValue();
				Calendar dateTmp = Calendar.getInstance();
				dateTmp.setTimeInMillis(deliveryDate.getNextOrderSlot().getTimeInMillis());
				dateTmp.set(Calendar.HOUR_OF_DAY, hour);
				dateTmp.set(Calendar.MINUTE, minute);
    			dateTmp.add(Calendar.MINUTE, -5);
    			if (dateTmp.compareTo(deliveryDate.getOrderFrom()) >= 0 )
    			{
	        		hourText.setText(String.format("%02d", dateTmp.get(Calendar.HOUR_OF_DAY)));
	        		minuteText.setText(String.format("%02d", dateTmp.get(Calendar.MINUTE)));
    			}
			}
		});
    }
    
    /**
     * today, yesterday and tomorrow win over the weekday name; every string comes from the
     * resources of the activity holding deliveryDayName.
     */
    private String getDaynameForDisplay()
    {
        Activity act = (Activity)deliveryDayName.getContext();
    	if (deliveryDate.isToday())
    	{
    		return (act.getString(R.string.today));
    	}
    	else if (deliveryDate.isYesterday())
    	{
    		return (act.getString(R.string.yesterday));
    	}
    	else if (deliveryDate.isTomorrow())
    	{
    		return (act.getString(R.string.tomorrow));
    	}
    	switch (deliveryDate.getDeliveryDate().get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.SUNDAY:
				return (act.getString(R.string.sunday));
			case Calendar.MONDAY:
	    		return (act.getString(R.string.monday));
			case Calendar.TUESDAY:
	    		return (act.getString(R.string.tuesday));
			case Calendar.WEDNESDAY:
	    		return (act.getString(R.string.wednesday));
			case Calendar.THURSDAY:
	    		return (act.getString(R.string.thursday));
			case Calendar.FRIDAY:
	    		return (act.getString(R.string.friday));
			case Calendar.SATURDAY:
	    		return (act.getString(R.string.saturday));
		}
		return "?????";
    }
    
	public StorePlanningDay getDeliveryDate()
	{
		return deliveryDate;
	}
}
