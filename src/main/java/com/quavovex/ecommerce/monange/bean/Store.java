/*
 * Turns a store record, given as a nested HashMap of strings, into a Store with an address, an
 * owning shop, coordinates and a day-by-day planning of opening and ordering windows, and then
 * answers queries over that planning. buildFromHashMap builds the planning from the opening_ranges
 * JSON first and then adds delivery tours from associations onto planning days with the same
 * weekday, so the planning must exist before tours are read. Stores sort by distance to a user
 * location set through setUserGeoLocation and then by id, and equality uses the id.
 * isDeliveryPeriodValidForDate, findTourById and the other planning queries walk the same
 * StorePlanningDay array.
 */
package com.quavovex.ecommerce.monange.bean;

import android.location.Location;
import android.util.Pair;

import com.quavovex.ecommerce.util.UtilAnge;

import java.io.Serializable;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Store extends PrestashopEntity implements Comparable,Serializable {

	/**
	 * Fields requested for a full load; FIELDS_SHORT omits minimum_preparing_time, delivery_cost
	 * and minimum_delivery_amount.
	 */
	public static final String[] FIELDS = {"id","on_site_consumption", "opening_ranges", "name", "address1", "address2", "postcode",
			"city", "latitude", "longitude", "phone", "email", "minimum_preparing_time", "active",
			"delivery","delivery_cost","minimum_delivery_amount", "addresses[id]", "shops[id]", "shops[name]", "shops[active]"};

	public static final String[] FIELDS_SHORT =  {"id","on_site_consumption", "opening_ranges", "name", "address1", "address2", "postcode",
			"city", "latitude", "longitude", "phone", "email", "active",  "delivery", "addresses[id]", "shops[id]", "shops[name]", "shops[active]"};

	public static final String PRESTASHOP_ENTITY_NAME = "store";
	public static final String PRESTASHOP_SERVICE = "stores";
	private String name;
	private boolean active;
	private String email;
	private String postcode;
	private int minimumPreparingTime;
	/**
	 * Stays null unless the record gives a non-zero latitude and a non-zero longitude.
	 */
	private Location geoLocation;
	/**
	 * Set from outside; together with geoLocation it drives getDistanceFromUser and therefore the
	 * sort order.
	 */
	private Location userGeoLocation;
	private Shop shop;
	private Address address = new Address();
	private boolean onSiteConsumption;
	private boolean isDelivery;
	/**
	 * Overwritten by each delivery period that is read, so it holds the perimeter of the last
	 * period in the list.
	 */
	private float perimeter;
	private float deliveryCost;
	private float minDeliveryAmount;
	/**
	 * Entry 0 is read as today through TODAY_RANGE; the array can be empty, or hold null entries
	 * when the opening ranges JSON fails to parse.
	 */
	private StorePlanningDay[] storePlanning;
	private final static int TODAY_RANGE = 0;

	public static PrestashopEntity buildFromHashMap(HashMap<String, Object> data) {
		// Keeps every planning day from today onward.
		return buildFromHashMap(data, true);
	}

	/**
	 * Each key is optional, but a present key must hold a string; numeric keys go through
	 * parseInt, parseFloat or parseDouble, which throw on malformed text. Flags count as true only
	 * for the exact string "1".
	 */
	public static PrestashopEntity buildFromHashMap(HashMap<String, Object> data, boolean days) {
		Store store = new Store();
		if (data.containsKey("id")) {
			store.id = Integer.parseInt((String) data.get("id"));
		}

		if (data.containsKey("name")) {
			store.name = (String) data.get("name");
		}

		// The postcode is stored both on the store and on its address; getFullName reads this copy
		// and getCityAndPostCode reads the address copy.
		if (data.containsKey("postcode")) {
			store.postcode = (String) data.get("postcode");
		}



		if (data.containsKey("address1")) {
			store.address.setAddress1((String) data.get("address1"));
		}

		if (data.containsKey("address2")) {
			store.address.setAddress2((String) data.get("address2"));
		}

		if (data.containsKey("postcode")) {
			store.address.setPostcode((String) data.get("postcode"));
		}

		if (data.containsKey("city")) {
			store.address.setCityName((String) data.get("city"));
		}

		if (data.containsKey("phone")) {
			store.address.setPhone((String) data.get("phone"));
		}

		if (data.containsKey("email")) {
			store.email = (String) data.get("email");
		}

		if (data.containsKey("minimum_preparing_time")) {
			store.minimumPreparingTime = Integer.parseInt((String) data.get("minimum_preparing_time"));
		}

		if (data.containsKey("on_site_consumption")) {
			store.onSiteConsumption = data.get("on_site_consumption").equals("1");
		}

		if (data.containsKey("active")) {
			store.active = data.get("active").equals("1");
		}


		if (data.containsKey("delivery")) {
			store.isDelivery = data.get("delivery").equals("1");
		}

		if (data.containsKey("delivery_cost")) {
				store.deliveryCost = Float.parseFloat((String)data.get("delivery_cost"));
		}

		if (data.containsKey("minimum_delivery_amount")) {
				store.minDeliveryAmount = Float.parseFloat((String)data.get("minimum_delivery_amount"));
		}

		if (data.containsKey("opening_ranges")) {
			// Must run before the delivery_periods block below, which adds tours onto these days.
			store.storePlanning = buildStorePlanningFromJson((String)data.get("opening_ranges"),days);
		}

		double lon = 0;
		double lat = 0;
		if (data.containsKey("latitude")) {
			lat = Double.parseDouble((String) data.get("latitude"));
		}

		if (data.containsKey("longitude")) {
			lon = Double.parseDouble((String) data.get("longitude"));
		}

		// A zero on either axis counts as no coordinates, so such a store has no location and a
		// distance of 0.
		if (lat!=0 && lon!=0){
			store.geoLocation = new Location("");
			store.geoLocation.setLatitude(lat);
			store.geoLocation.setLongitude(lon);
		}

		if (data.containsKey("associations")) {
			HashMap<String, Object> associations = (HashMap<String, Object>) data.get("associations");

			if (associations.get("shops") != null) {
				List<Object> shops = (List<Object>) associations.get("shops");
				int i = 0;
				// Stops at the first shop whose id differs from Shop.DEFAULT_SHOP_ID; entries with
				// the default id or with no id are skipped.
				while (i < shops.size() && store.shop == null) {
					HashMap<String, Object> entry = (HashMap<String, Object>) shops.get(i);
					HashMap<String, String> values = (HashMap<String, String>) entry.get("shop");

					if (values != null && values.containsKey("id")) {
						long idShop = Integer.parseInt(values.get("id"));
						if(idShop != Shop.DEFAULT_SHOP_ID) {
							store.shop = new Shop(idShop);
							if (values.containsKey("name")) {
								store.shop.setName(values.get("name"));
							}

							if (values.containsKey("active")) {
								store.shop.setActive(values.get("active").equals("1"));
							}
						}
					}
					i++;
				}
			}

			if (associations.get("addresses") != null) {
				List<Object> addresses = (List<Object>) associations.get("addresses");
				int i = 0;
				// Keeps scanning while the address id is 0, so the first entry with a non-zero id
				// wins.
				while (i < addresses.size() && store.address.getId() == 0) {
					HashMap<String, Object> entry = (HashMap<String, Object>) addresses.get(i);
					HashMap<String, String> values = (HashMap<String, String>) entry.get("address");

					if (values != null && values.containsKey("id")) {
						long idAddress = Integer.parseInt(values.get("id"));
						store.address.setId(idAddress);
					}
					i++;
				}
			}

			//Read delivery_periods node into associations
			if (associations.get("delivery_periods") != null) {
				List<Object> delivery_periods = (List<Object>) associations.get("delivery_periods");

				// Needs opening_ranges in the same record, because a period whose day is from 1 to
				// 7 walks this array and reads each day's delivery date.
				StorePlanningDay[] storePlanningDays = store.storePlanning;
				Calendar calendarNow = new GregorianCalendar();
				calendarNow.setTime(new Date());

				int i = 0;
				while(i < delivery_periods.size()){
					HashMap<String, Object> entry = (HashMap<String, Object>) delivery_periods.get(i);
					HashMap<String, String> values = (HashMap<String, String>) entry.get("delivery_period");
					if (values != null && values.containsKey("id_shop")) {
							// Each period becomes one Tour tied to this store's id; that one
							// instance is added to every planning day with the matching weekday.
							Tour tour = new Tour(store.id);
							tour.id = Integer.parseInt(values.get("id_delivery_period"));
							tour.setDay(Integer.parseInt(values.get("day")));
							int dayTour = Integer.parseInt(values.get("day"));

							// Parsing stops at the first bad time string, which leaves the later
							// times of this tour unset; the tour is still added.
							try {
								tour.setStart(UtilAnge.sdfTour.parse(values.get("start_time_of_tour")));
								tour.setEnd(UtilAnge.sdfTour.parse(values.get("end_time_of_tour")));
								tour.setTop(UtilAnge.sdfTour.parse(values.get("top_order_schedule")));
							} catch (ParseException pe) {
								pe.printStackTrace();
							}

							if (values.containsKey("latitude")) {
								tour.setLat(Double.parseDouble(values.get("latitude")));
							}

							if (values.containsKey("longitude")) {
								tour.setLon(Double.parseDouble(values.get("longitude")));
							}

							store.perimeter = Float.parseFloat(values.get("perimeter"));

							// Tour days 1 (Monday) to 7 (Sunday) are matched against planning days.
							if(dayTour >= 1 && dayTour <= 7) {
								for (int j = 0; j < storePlanningDays.length; j++) {
									int dayWeek = storePlanningDays[j].getDeliveryDate().get(Calendar.DAY_OF_WEEK);
									// Calendar numbers Sunday 1 and Monday 2; this maps to Monday
									// 1 through Sunday 7, so Tuesday 3 becomes 2 and Sunday 1
									// becomes 7, which matches the tour day numbering.
									dayWeek = dayWeek>1?dayWeek-1:7;
									if(dayTour ==  dayWeek ) {//Mismo día de la semana, con Lunes=1
										storePlanningDays[j].getTourList().add(tour);//Agregamos el tour en el día correspondiente
									}
								}
							}
					}
					i++;
				}
			}
		}


		return store;
	}

	/**
	 * Construye el planning de una tienda a partir de una cadena json con los días de planning/disponibilidad
	 * @param planningJsonString cadena json con los días de planning/disponibilidad de la tienda
	 * @param days si es false, la lectura se detiene en el día actual; si es true, se incluyen todos los días a partir del actual
	 * @return Los días de planning/disponibilidad de la tienda
	 */
	private static StorePlanningDay[] buildStorePlanningFromJson(String planningJsonString,boolean days){

		// The initial size only matters when the JSON cannot be parsed; in that case this array of
		// null entries is returned as is.
		StorePlanningDay[] storePlanningDays = new StorePlanningDay[6];
		if(!days)
			storePlanningDays = new StorePlanningDay[1];

		try{
			JSONArray jsonArray = new JSONArray(planningJsonString);

			JSONArray filteredArray = new JSONArray();

			boolean todayFound = false;

			// A day before today is kept only if the store or ordering is open. todayFound is set
			// after today's own check, so every later day is kept whatever its state. With days
			// true and entries [closed, today closed, tomorrow closed], the first entry and today
			// are dropped and tomorrow is kept at index 0.
			for ( int i=0 ; i<jsonArray.length() ; i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);

				if (StorePlanningDay.STATE_BAKERY_OPENED == jsonObject.getString("store_state").charAt(0) || StorePlanningDay.STATE_ORDER_OPENED == jsonObject.getString("order_state").charAt(0) || todayFound) {
					filteredArray.put(jsonObject);
				}
				if (jsonObject.getBoolean("today")){
					// With days false, reading ends at today. Today is added only when nothing
					// earlier was kept, so the result has at least one day if today appears in the
					// list.
					if(!days) {
						if(filteredArray.length()==0)
							filteredArray.put(jsonObject);
						break;
					}
					todayFound = true;
				}
			}

			jsonArray = filteredArray;
			// Sized to the kept entries, replacing the preallocated array.
			storePlanningDays = new StorePlanningDay[jsonArray.length()];

			for(int i =0 ; i<jsonArray.length(); i++){

				JSONObject jsonObject = jsonArray.getJSONObject(i);

				char storeState = jsonObject.getString("store_state").charAt(0);
				char orderState = jsonObject.getString("order_state").charAt(0);
				boolean today = jsonObject.getBoolean("today");
				boolean tomorrow = jsonObject.getBoolean("tomorrow");
				boolean yesterday = jsonObject.getBoolean("yesterday");
				StorePlanningDay storePlanningDay = new StorePlanningDay(storeState, orderState, today, tomorrow, yesterday);
				storePlanningDays[i] = storePlanningDay;
				try {
					if (jsonObject.has("date")) {
						// If the date is missing or unparseable, the day keeps a null delivery
						// date.
						Date storeDeliveryDate = UtilAnge.sdfMysql.parse(jsonObject.getString("date"));
						storePlanningDay.setDeliveryDate(storeDeliveryDate);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if(jsonObject.has("message"))
					storePlanningDay.setSpecialMessage(jsonObject.getString("message"));

				try {

					// A parse failure clears both opening times and forces the closed state, so
					// isStoreOpened reports false. openTo is read only when openFrom is present.
					if (jsonObject.has("openFrom")) {
						Date storeOpenedFromDate = UtilAnge.sdtfJson.parse(jsonObject.getString("openFrom"));
						storePlanningDay.setStoreOpenedFrom(storeOpenedFromDate);
						if(jsonObject.has("openTo")) {
							Date storeOpenedToDate = UtilAnge.sdtfJson.parse(jsonObject.getString("openTo"));
							storePlanningDay.setStoreOpenedTo(storeOpenedToDate);
						}
					}
				} catch (ParseException e) {
					e.printStackTrace();
					storePlanningDay.setStoreOpenedFrom(null);
					storePlanningDay.setStoreOpenedTo(null);
					storePlanningDay.setStoreState(StorePlanningDay.STATE_BAKERY_CLOSED);
				}

				try {
					// The same rule applies to the ordering window. init is read only after
					// orderFrom, and setNextOrderSlotAsString relies on the delivery date set
					// above.
					if (jsonObject.has("orderFrom")) {
						Date orderFromDate = UtilAnge.sdtfJson.parse(jsonObject.getString("orderFrom"));
						storePlanningDay.setOrderFrom(orderFromDate);
						if(jsonObject.has("orderTo")) {
							Date orderToDate = UtilAnge.sdtfJson.parse(jsonObject.getString("orderTo"));
							storePlanningDay.setOrderTo(orderToDate);
						}

						if(jsonObject.has("init")) {
							storePlanningDay.setNextOrderSlotAsString(jsonObject.getString("init"));
						}

					}
				} catch (ParseException e) {
					e.printStackTrace();
					storePlanningDay.setOrderFrom(null);
					storePlanningDay.setOrderTo(null);
					storePlanningDay.setOrderState(StorePlanningDay.STATE_ORDER_CLOSED);
				}
			}

		}
		catch(JSONException je){
			// On malformed JSON or a missing key, the array is returned as filled so far, which
			// may contain null entries.
			je.printStackTrace();
		}

		return storePlanningDays;
	}


	@Override
	public List<Pair<String, Object>> getPopulatePrestashopEntity() {
		return null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFullName(){
		// Uses the store's own postcode, for example "Centre (75001)".
		return name + " (" + postcode + ")";
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getEMail() {
		return email;
	}

	public int getMinimumPreparingTime() {
		return minimumPreparingTime;
	}

	public boolean isStoreOpenedToday() {
		// True only when entry 0 exists, has the opened state, and has both opening times.
		if(storePlanning!=null && storePlanning[TODAY_RANGE]!=null && storePlanning[TODAY_RANGE].isStoreOpened())
			return true;
		else
			return false;
	}

	public String getOpenedText(String patternOpened, String textClosed){
		String result = textClosed;
		// Guards against an empty planning, since index 0 exists in any non-empty array.
		if(storePlanning!=null && storePlanning.length-1>=TODAY_RANGE) {
			StorePlanningDay todayDay = storePlanning[TODAY_RANGE];
			if (todayDay!=null && todayDay.isStoreOpened()) {
				// A special message for today takes priority over the hours; patternOpened
				// receives the single string built by toOpenedString.
				if(!UtilAnge.isEmpty(todayDay.getSpecialMessage()))
					result = todayDay.getSpecialMessage();
				else
					result = String.format(patternOpened, todayDay.toOpenedString());
			}
		}

		return result;
	}

	public float getDistanceFromUser(){
		// Distance in metres from Location.distanceTo; it is 0 when either location is unknown, so
		// such stores sort ahead of located ones.
		if(geoLocation!=null && userGeoLocation!=null)
			return geoLocation.distanceTo(userGeoLocation);
		else
			return 0;
	}


	public void setUserGeoLocation(Location geoLocation) {
		this.userGeoLocation = geoLocation;
	}

	@Override
	public int compareTo(Object another) {
		// Sorts ascending by distance and breaks ties by ascending id; an object of another class
		// compares as equal. Two stores both 1200 m away with ids 4 and 9 sort with id 4 first.
		if (another.getClass().getName().equals(this.getClass().getName())) {
			float distance = this.getDistanceFromUser();
			Store storeAnother = (Store)another;
			if (distance > storeAnother.getDistanceFromUser()) {
				return 1;
			} else if (this.getDistanceFromUser() < storeAnother.getDistanceFromUser()) {
				return -1;
			}else{
				if (storeAnother.id < this.id) {
					return 1;
				} else if (storeAnother.id > this.id) {
					return -1;
				} else {
					return 0;
				}
			}
		}else{
			return 0;
		}
	}
	@Override
	public boolean equals(Object another){
		// Matching class name and id make two stores equal; all other fields are ignored.
		if(another.getClass().getName().equals(this.getClass().getName()))
			return (((Store)another).id == this.id) ? true:false;
		else
			return false;
	}

	public Location getGeoLocation() {
		return geoLocation;
	}

	public Shop getShop(){
		return this.shop;
	}

	public void setShop(Shop shop) {
		this.shop = shop;
	}

	public StorePlanningDay getOpenedRange(){
		// Reads index 0 with no null or length check, unlike isStoreOpenedToday.
		return storePlanning[TODAY_RANGE];
	}

	public StorePlanningDay[] getStorePlanning() {
		return storePlanning;
	}

	public StorePlanningDay getStorePlanningLast() {
		// Scans backward for the latest day whose ordering window is open, so [today closed,
		// tomorrow open, day 3 closed] returns tomorrow. Falls back to entry 0 when no day is
		// open.
		int indexLast = storePlanning.length-1;
		while(indexLast>=0){
			if(storePlanning[indexLast].isOrderOpened()){
				return storePlanning[indexLast];
			}
			indexLast--;
		}

		return storePlanning[TODAY_RANGE];
	}

	public String getFullAddress() {
		return address.getFullAddress();
	}

	public String getFullAddressOneLine() {
		return address.getFullAddressOneLine() + " " + getCityAndPostCode();
	}

	public String getCityAndPostCode() {
		return address.getCityAndPostCode();
	}


	public String getPhone() {
		return address.getPhone();
	}

	public Address getAddress() {
		return address;
	}

	public boolean isOnSiteConsumption() {
		return onSiteConsumption;
	}

	public boolean isDelivery() {
		return isDelivery;
	}

	public float getPerimeter() {
		return perimeter;
	}

	public float getMinDeliveryAmount() {
		return minDeliveryAmount;
	}

	public boolean isStoreOpenedForDeliveryDate(Date deliveryDate){
		// A day matches when its order closing time formats to the same sdf string as the delivery
		// date and the delivery instant comes before that closing time; the first match ends the
		// loop. Days without orderTo are skipped.
		String deliveryDateMysql = UtilAnge.sdf.format(deliveryDate);
		boolean result = false;
		for(int i = 0; i<storePlanning.length; i++){
			if(storePlanning[i].getOrderTo()!=null) {
				Date orderToTime = storePlanning[i].getOrderTo().getTime();
				String orderToMysql = UtilAnge.sdf.format(orderToTime);
				if (deliveryDateMysql.equals(orderToMysql)) {
					if(deliveryDate.getTime() < orderToTime.getTime()){
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}




	/**
	 * The planning starts today, not on a weekday, so a day is found by its date; null when the
	 * date is outside the planning.
	 */
	public StorePlanningDay getPlanningDay(Date date) {
		// Each day needs a delivery date here, because its Calendar is dereferenced for the
		// comparison.
		for (StorePlanningDay day : this.getStorePlanning()) {
			if (UtilAnge.sdf.format(day.getDeliveryDate().getTime()).equals(UtilAnge.sdf.format(date))) {
				return day;
			}
		}
		return null;
	}

	/**
	 * Valida si la fecha es valida o no para un determinado tourId
	 * @param tourId Id del tour
	 * @return Fecha válida o no
	 */
	public boolean isDeliveryPeriodValidForDate(long tourId, Date deliveryDate){
		// Defaults to valid, so a date outside the planning, a day other than today, or a tour id
		// absent from that day all return true.
		boolean result = true;

		Calendar cal = new GregorianCalendar();
		cal.setTime(deliveryDate);

		// A date outside the planning is not checked.
		StorePlanningDay storePlanningDay = getPlanningDay(deliveryDate);

		// Solo se comprueba el TOP de los tours cuando el día es hoy
		if(storePlanningDay != null && storePlanningDay.isToday()) {
			Date now = new Date();
			cal = new GregorianCalendar();
			cal.setTime(now);
			cal.set(1970, Calendar.JANUARY, 1);//Dejar solo la hora
			Date today = cal.getTime();

			// Every tour with the id is checked, and any one whose top time has passed rejects the
			// date.
			for (int i = 0; i < storePlanningDay.getTourList().size(); i++) {
				Tour tour = storePlanningDay.getTourList().get(i);
				// The date is rejected when the matching tour's top time (order before) has passed.
				if (tour.getId() == tourId && (tour.getTop().getTime() < today.getTime())) {
					result = false;
				}
			}
		}

		return result;
	}

	public Tour findTourById(long tourId) {

		// Walks days in planning order and returns the first tour with the id, or null when no day
		// has it.
		for (int i = 0; i < this.getStorePlanning().length; i++) {
			StorePlanningDay storePlanningDay = this.getStorePlanning()[i];
			for(int j=0; j<storePlanningDay.getTourList().size(); j++){
				Tour tour = storePlanningDay.getTourList().get(j);
				if(tour.getId()==tourId){
					return tour;
				}
			}
		}

		return null;
	}



}
