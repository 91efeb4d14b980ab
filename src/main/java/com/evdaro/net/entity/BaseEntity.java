package com.evdaro.net.entity;

import java.io.Serializable;
import java.util.Date;

public abstract class BaseEntity implements Serializable {
	private Long id;
	private Date lastUpdatedTimestamp;

	@Override
	public String toString() {
		return "BaseEntity [id=" + id + ", lastUpdatedTimestamp="
				+ lastUpdatedTimestamp + "]";
	}
}
