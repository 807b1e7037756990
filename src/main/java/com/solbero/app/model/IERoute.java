package com.solbero.app.model;

/**
 * Property contract for a route. ERoute stores the values, and ERouteAdapter forwards every call
 * to a wrapped instance.
 */
public interface IERoute {
	
	String getUrl();
	
	void setUrl(String url);
	
	String getEncodedLevels();
	
	void setEncodedLevels(String encodedLevels);
	
	String getSchedule();
	
	void setSchedule(String schedule);
	
	int getWpPageId();
	
	void setWpPageId(int wpPageId);
	
	/**
	 * ERoute's full constructor derives this from an integer flag in which only 1 means true.
	 */
	boolean isActive();
	
	void setActive(boolean active);
	
	String getName();
	
	void setName(String name);
	
	String getDesc();
	
	void setDesc(String desc);
	
	int getId();
	
	void setId(int id);
	
	/**
	 * @return the encodedB64
	 */
	String getEncodedB64();
	
	/**
	 * @param encodedB64 the encodedB64 to set
	 */
	void setEncodedB64(String encodedB64);
	
	/**
	 * @return the shortname
	 */
	String getShortname();
	
	/**
	 * @param shortname the shortname to set
	 */
	void setShortname(String shortname);
	
	/**
	 * @return the encodedB64_2
	 */
	String getEncodedB64_2();
	
	/**
	 * @param encodedB64_2 the encodedB64_2 to set
	 */
	void setEncodedB64_2(String encodedB64_2);
	
	/**
	 * @return the encodedLevels2
	 */
	String getEncodedLevels2();
	
	/**
	 * @param encodedLevels2 the encodedLevels2 to set
	 */
	void setEncodedLevels2(String encodedLevels2);
	
	int getCityId();
	
	void setCityId(int cityId);

}
