/*
 * Holds one route record as a serializable bean with text fields, two pairs of encoded path and
 * level strings, a schedule, a url, two integer ids and an active flag, each read and written
 * through the IERoute accessors. The long constructor copies a flat set of values into these
 * fields, turning the integer active flag into a boolean and null ids into 0. Equality and hashing
 * rest on id, name, shortname, encodedB64 and active only. ERouteAdapter wraps an IERoute like
 * this one and decodes its path strings into points.
 */
package com.solbero.app.model;

import java.io.Serializable;

public class ERoute implements Serializable, IERoute {
	private static final long serialVersionUID = -1385525292300647562L;

	/**
	 * name and desc start as empty strings, so a bean made with the no-argument constructor has
	 * non-null text here while shortname, url and the encoded strings stay null.
	 */
	private String name = "";
	private String desc = "";
	private int id;

	private String shortname;
	private String encodedB64;
	private String encodedLevels;

	private String encodedB64_2;
	private String encodedLevels2;

	private boolean active;
	private String url;
	private String schedule;
	private int wpPageId;
	private int cityId;

	public ERoute() {
	}
	
	/**
	 * Only the value 1 marks the route active, so 0, 2 or -1 all give false; active must not be
	 * null, since unboxing it throws NullPointerException. A null wpPageId or cityId is stored as
	 * 0, and desc keeps its empty default.
	 */
	public ERoute(
			int id,
			String name,
			String encodedB64,
			String encodedLevels,
			String encodedB64_2,
			String encodedLevels2,
			String shortname,
			String url,
			String schedule,
			Object objDataId,
			Object objRouteName,
			Integer active,
			Integer wpPageId,
			String buttonText,
			String infoText,
			Object objTramo,
			Object videoUrl,
			Object videoImg,
			Integer cityId) {
		this.id = id;
		this.name = name;
		this.shortname = shortname;
		this.encodedB64 = encodedB64;
		this.encodedLevels = encodedLevels;
		this.encodedB64_2 = encodedB64_2;
		this.encodedLevels2 = encodedLevels2;
		this.active = active.intValue() == 1;
		this.url = url;
		this.schedule = schedule;
		this.wpPageId = wpPageId == null ? 0 : wpPageId.intValue();
		this.cityId = cityId == null ? 0 : cityId.intValue();
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getEncodedLevels() {
		return encodedLevels;
	}

	public void setEncodedLevels(String encodedLevels) {
		this.encodedLevels = encodedLevels;
	}

	public String getSchedule() {
		return schedule;
	}

	public void setSchedule(String schedule) {
		this.schedule = schedule;
	}

	@Override
	public int getWpPageId() {
		return wpPageId;
	}

	@Override
	public void setWpPageId(int wpPageId) {
		this.wpPageId = wpPageId;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#isActive()
	 */
	@Override
	public boolean isActive() {
		return active;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setActive(boolean)
	 */
	@Override
	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		// The route and distance parts are fixed text; only name, desc and id come from the
		// object.
		return "Route [route=N/A, distance=N/A, name=" + name + ", desc="
				+ desc + ", id=" + id + "]";
	}

	@Override
	public int hashCode() {
		// Built from the same five fields that equals compares, so equal routes hash alike; 1231
		// and 1237 are the values Boolean.hashCode uses. For a bean from the no-argument
		// constructor (active false, id 0, empty name, two nulls): 31+1237=1268, then 39308,
		// 1218548, 37774988 and finally 1171024628. Because these fields have setters, changing
		// one while the object sits in a hash-based collection changes its hash.
		final int prime = 31;
		int result = 1;
		result = prime * result + (active ? 1231 : 1237);
		result = prime * result + ((encodedB64 == null) ? 0 : encodedB64.hashCode());
		result = prime * result + id;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + ((shortname == null) ? 0 : shortname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing exact classes means a subclass instance, or any other IERoute implementation
		// with the same values, is never equal to this one.
		if (getClass() != obj.getClass())
			return false;
		ERoute other = (ERoute) obj;
		// Two routes that differ only in desc, url, schedule, levels, the second encoded string,
		// wpPageId or cityId still count as equal.
		if (active != other.active)
			return false;
		if (encodedB64 == null) {
			if (other.encodedB64 != null)
				return false;
		} else if (!encodedB64.equals(other.encodedB64))
			return false;
		if (id != other.id)
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (shortname == null) {
			if (other.shortname != null)
				return false;
		} else if (!shortname.equals(other.shortname))
			return false;
		return true;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getName()
	 */
	@Override
	public String getName() {
		return name;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setName(java.lang.String)
	 */
	@Override
	public void setName(String name) {
		this.name = name;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getDesc()
	 */
	@Override
	public String getDesc() {
		return desc;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setDesc(java.lang.String)
	 */
	@Override
	public void setDesc(String desc) {
		this.desc = desc;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#getId()
	 */
	@Override
	public int getId() {
		return id;
	}

	/* (non-Javadoc)
	 * @see com.solbero.app.model.IERoute#setId(int)
	 */
	@Override
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * @return the encodedB64
	 */
	@Override
	public String getEncodedB64() {
		return encodedB64;
	}

	/**
	 * @param encodedB64 the encodedB64 to set
	 */
	@Override
	public void setEncodedB64(String encodedB64) {
		this.encodedB64 = encodedB64;
	}

	/**
	 * @return the shortname
	 */
	@Override
	public String getShortname() {
		return shortname;
	}

	/**
	 * @param shortname the shortname to set
	 */
	@Override
	public void setShortname(String shortname) {
		this.shortname = shortname;
	}

	/**
	 * @return the encodedB64_2
	 */
	@Override
	public String getEncodedB64_2() {
		return encodedB64_2;
	}

	/**
	 * @param encodedB64_2 the encodedB64_2 to set
	 */
	@Override
	public void setEncodedB64_2(String encodedB64_2) {
		this.encodedB64_2 = encodedB64_2;
	}

	/**
	 * @return the encodedLevels2
	 */
	@Override
	public String getEncodedLevels2() {
		return encodedLevels2;
	}

	/**
	 * @param encodedLevels2 the encodedLevels2 to set
	 */
	@Override
	public void setEncodedLevels2(String encodedLevels2) {
		this.encodedLevels2 = encodedLevels2;
	}

	@Override
	public int getCityId() {
		return cityId;
	}

	@Override
	public void setCityId(int cityId) {
		this.cityId = cityId;
	}
}
