/*
 * Manages one delivery day tile for a DeliveryTourActivity, where a day counts as open only when
 * ordering is open and its tour list is not empty. The constructor picks a start time from the
 * order window; init writes the day number and name and styles the tile as open, closed or
 * selected; setCurrent resets the activity's previous selection through reinit, registers this
 * view and rounds the start time. The public layout and text fields must be assigned before init.
 */
package com.quavovex.ecommerce.monange.view;

import android.app.Activity;
import android.graphics.Color;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavovex.ecommerce.monange.R;
import com.quavovex.ecommerce.monange.activity.DeliveryTourActivity;
import com.quavovex.ecommerce.monange.bean.StorePlanningDay;
import com.quavovex.ecommerce.util.UtilAnge;

import java.util.Calendar;

public class DeliveryTourDateView 
{
    private StorePlanningDay deliveryDate;
    /**
     * Starts at the current time and stays there for a closed day or one without tours.
     */
    private Calendar deliveryDateTime;
    
    public RelativeLayout dateChooserLayout;
    public TextView deliveryDayName;
    public TextView deliveryDayNumber;
    
    public DeliveryTourDateView(StorePlanningDay d)
    {
    	deliveryDate = d;
    	deliveryDateTime = Calendar.getInstance();
    	setCurrentHourAndMinute(0, 0);
    }
    
    public void setCurrentSelectedDeliveryDate(boolean value)
    {
    	deliveryDate.setCurrentSelectedDeliveryDate(value);
    }
    
    /**
     * Uses the requested time only when strictly between orderFrom and orderTo, otherwise
     * orderFrom raised to 11:00 when earlier: 08:15 becomes 11:00, 13:20 stays. Nothing changes
     * for a closed day.
     */
    public void setCurrentHourAndMinute(int hour, int minute)
    {
    	Calendar tmpDay = Calendar.getInstance();
    	tmpDay.setTimeInMillis(deliveryDate.getDeliveryDate().getTimeInMillis());
    	tmpDay.set(Calendar.HOUR_OF_DAY, hour);
    	tmpDay.set(Calendar.MINUTE, minute);
    	// getTourList is dereferenced once ordering is open, so it must then be non-null; an empty
    	// list means closed.
    	if (deliveryDate.isOrderOpened() && deliveryDate.getTourList().size() > 0)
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
    }
    
    /**
     * Clearing the flag first sends init down the unselected branch instead of back into
     * setCurrent.
     */
    public void reinit()
    {
    	deliveryDate.setCurrentSelectedDeliveryDate(false);
    	init(0);
    }
    
    public void init(int pos)
    {
    	deliveryDayNumber.setText(UtilAnge.sdfNumber.format(deliveryDate.getDeliveryDate().getTime()));
    	String sdayName = getDaynameForDisplay();
        deliveryDayName.setText(sdayName);
        
    	if (deliveryDate.isCurrentSelectedDeliveryDate() == false)
    	{
	        // Open days get a black tile with white text and closed ones grey; the selected day
	        // turns green in setCurrent.
	        if (deliveryDate.isOrderOpened() && deliveryDate.getTourList().size() > 0)
	        {
				dateChooserLayout.setBackgroundResource(R.drawable.black_button_bg_np);
				deliveryDayName.setTextColor(Color.WHITE);
				deliveryDayNumber.setTextColor(Color.WHITE);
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
    	return (deliveryDate.isOrderOpened() && deliveryDate.getTourList().size() > 0);
    }
    
    public void setCurrent(int pos)
    {
        // Throws ClassCastException unless the tile's context is a DeliveryTourActivity.
        DeliveryTourActivity act = (DeliveryTourActivity)deliveryDayName.getContext();
    	DeliveryTourDateView dateView = act.getSelectedDelivery();
        // The old selection is reset before this view registers, so the previously selected tile
        // loses its green style.
        if (dateView != null)
        {
        	dateView.reinit();
        }
        act.setSelectedDelivery(this, pos);

    	dateChooserLayout.setBackgroundResource(R.drawable.green_button_bg);
		deliveryDayName.setTextColor(Color.WHITE);
		deliveryDayNumber.setTextColor(Color.WHITE);
		
		// Round the minutes up to the next multiple of 5
		if ((deliveryDateTime.get(Calendar.MINUTE) % 5) > 0)
		{
			// Adds 5 minus minute mod 5 minutes, carrying into the hour: 14:03 becomes 14:05,
			// 14:59 becomes 15:00.
			deliveryDateTime.setTimeInMillis(deliveryDateTime.getTimeInMillis() + (((deliveryDateTime.get(Calendar.MINUTE) % 5) * (-1)) + 5) * 60 * 1000);
		}
    }
    
    /**
     * today, yesterday and tomorrow win over the weekday name; strings come from the activity
     * holding deliveryDayName.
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
