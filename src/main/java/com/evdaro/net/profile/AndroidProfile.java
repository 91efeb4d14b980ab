package com.evdaro.net.profile;

import java.util.zip.CRC32;
import java.util.zip.Checksum;

import com.evdaro.net.entity.BaseEntity;

/**
 * Mirror of key portions of Build which will be evaluated for change.
 */
public final class AndroidProfile extends BaseEntity {
	private Long checksum;
	public String manufacturer;
	public String model;
	public String versionIncremental;
	public String versionRelease;
	public Integer versionSdkInt;
	
	@Override
	public final String toString() {
		return "AndroidProfile " + super.toString() + "[checksum=" + checksum
				+ ", manufacturer=" + manufacturer + ", model=" + model
				+ ", versionIncremental=" + versionIncremental
				+ ", versionRelease=" + versionRelease + ", versionSdkInt="
				+ versionSdkInt + "]";
	}
	
	public final Long computeChecksum() {
		StringBuilder sb =new StringBuilder(); 
		sb.append(this.manufacturer != null ? this.manufacturer : "");
		sb.append(this.model != null ? this.model : "");
		sb.append(this.versionIncremental != null ? this.versionIncremental : "");
		sb.append(this.versionRelease != null ? this.versionRelease : "");
		sb.append(this.versionSdkInt != null ? String.valueOf(this.versionSdkInt) : "");
		final byte[] bytes = sb.toString().getBytes();
		final Checksum crc32 = new CRC32();
		crc32.update(bytes, 0, bytes.length);
		return new Long(crc32.getValue());
	}
}
