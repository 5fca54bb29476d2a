/*
 * Serializable region described by name, UUID string, major and minor; major or minor may be null,
 * and no field changes after construction.
 */
package veltafen.SDK.VeltafenDevice;

import java.io.Serializable;

public class Region implements Serializable{


	private static final long serialVersionUID = 1L;
	
	private String uuid=null;
	private Integer major=null, minor=null;
	private String name;

	/**
	 * No equals override, so lists match regions only by reference.
	 */
	public Region(String Name, String uuid, Integer major, Integer minor){
		
		this.uuid = uuid;
		this.major = major;
		this.minor = minor;
		this.name=Name;
	}
	public String getUuid() {
		return uuid;
	}

	

	public String getName() {
		return name;
	}

	public Integer getMajor() {
		return major;
	}

	public Integer getMinor() {
		return minor;
	}
	
	
}
