/*
 * Holds a snapshot of one reader's identity, capability flags, network details and power data as a
 * mutable bean keyed by a thing id. Only the thing id is set at construction. Every other field
 * keeps its Java default until its setter runs. Each getter returns the stored value unchanged,
 * and no setter validates or converts its input.
 */
package com.zallaren.impinjreader.model;

public class ReaderInfo {

	private String customerId;
	private String thingId;
	private String modelName;
	private int modelNumber;
	private String deviceName;
	private String firmwareVersion;
	/**
	 * Stored as a long while the other counts are int, and no range is enforced, so a negative
	 * count is kept exactly as given.
	 */
	private long antennaCount;
	/**
	 * This and the other boxed Boolean flags start as null, so a getter returns null when its
	 * setter was never called. Unboxing that null into a boolean throws NullPointerException.
	 */
	private Boolean readerConnected;
	private Boolean readerSingulating;
	/**
	 * Held as a short, so the value passed in must already fit in -32768 to 32767. The class does
	 * no unit conversion.
	 */
	private short temperature;
	private int gpiCount;
	private int gpoCount;
	/**
	 * Unlike the boxed flags, this primitive defaults to false, so an unset value reads the same
	 * as a reported false.
	 */
	private boolean fastIdAvailable;

	private Boolean filteringAvailable;
	private Boolean gpiDebounceAvailable;
	private Boolean hoppingRegion;
	private Boolean impinjRssiReportingAvailable;
	private Boolean linkMonitorAvailable;
	private Boolean multiwordBlockWriteAvailable;
	private Boolean phaseAngleReportingAvailable;
	private Boolean tagAccessAvailable;

	private Boolean antennaHubStatus;
	private String hostname;
	private String interfaceType;

	/**
	 * Times, addresses and power values are kept as plain strings exactly as supplied, and nothing
	 * here parses or checks their format.
	 */
	private String deviceTime;
	private String deviceUpTime;
	private String macAddress;
	private String ipAddress;

	private String powerSource;
	private String powerAllocated;

	/**
	 * Sets only the thing id. customerId and all other fields read as null, zero or false until
	 * their setters are called.
	 */
	public ReaderInfo(String thingId) {
		this.thingId = thingId;
	}

	public int getModelNumber() {
		return modelNumber;
	}

	public void setModelNumber(int modelNumber) {
		this.modelNumber = modelNumber;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	public long getAntennaCount() {
		return antennaCount;
	}

	public void setAntennaCount(long antennaCount) {
		this.antennaCount = antennaCount;
	}

	public Boolean getReaderConnected() {
		return readerConnected;
	}

	public void setReaderConnected(Boolean readerConnected) {
		this.readerConnected = readerConnected;
	}

	public Boolean getReaderSingulating() {
		return readerSingulating;
	}

	public void setReaderSingulating(Boolean readerSingulating) {
		this.readerSingulating = readerSingulating;
	}

	public short getTemperature() {
		return temperature;
	}

	public void setTemperature(short temperature) {
		this.temperature = temperature;
	}

	public int getGpiCount() {
		return gpiCount;
	}

	public void setGpiCount(int gpiCount) {
		this.gpiCount = gpiCount;
	}

	public int getGpoCount() {
		return gpoCount;
	}

	public void setGpoCount(int gpoCount) {
		this.gpoCount = gpoCount;
	}

	/**
	 * Uses the is- prefix because the field is a primitive boolean, while the boxed flags use get-
	 * accessors.
	 */
	public boolean isFastIdAvailable() {
		return fastIdAvailable;
	}

	public void setFastIdAvailable(boolean fastIdAvailable) {
		this.fastIdAvailable = fastIdAvailable;
	}

	public String getCustomerId() {
		return customerId;
	}

	public void setCustomerId(String customerId) {
		this.customerId = customerId;
	}

	public String getThingId() {
		return thingId;
	}

	/**
	 * The thing id can be replaced after construction, so the value given to the constructor is
	 * not fixed for the object's life.
	 */
	public void setThingId(String thingId) {
		this.thingId = thingId;
	}

	public String getModelName() {
		return modelName;
	}

	public void setModelName(String modelName) {
		this.modelName = modelName;
	}

	public void setFilteringAvailable(Boolean filteringAvailable) {
		this.filteringAvailable = filteringAvailable;

	}

	public Boolean getFilteringAvailable() {
		return filteringAvailable;
	}

	public void setGpiDebounceAvailable(Boolean gpiDebounceAvailable) {
		this.gpiDebounceAvailable = gpiDebounceAvailable;

	}

	public Boolean getGpiDebounceAvailable() {
		return gpiDebounceAvailable;
	}

	/**
	 * Holds only a true, false or null flag, the same as the other capability fields.
	 */
	public void setHoppingRegion(Boolean hoppingRegion) {
		this.hoppingRegion = hoppingRegion;

	}

	public Boolean getHoppingRegion() {
		return hoppingRegion;
	}

	public void setImpinjRssiReportingAvailable(Boolean impinjRssiReportingAvailable) {
		this.impinjRssiReportingAvailable = impinjRssiReportingAvailable;

	}

	public Boolean getImpinjRssiReportingAvailable() {
		return impinjRssiReportingAvailable;
	}

	public void setLinkMonitorAvailable(Boolean linkMonitorAvailable) {
		this.linkMonitorAvailable = linkMonitorAvailable;

	}

	public Boolean getLinkMonitorAvailable() {
		return linkMonitorAvailable;
	}

	public void setMultiwordBlockWriteAvailable(Boolean multiwordBlockWriteAvailable) {
		this.multiwordBlockWriteAvailable = multiwordBlockWriteAvailable;

	}

	public Boolean getMultiwordBlockWriteAvailable() {
		return multiwordBlockWriteAvailable;
	}

	public void setPhaseAngleReportingAvailable(Boolean phaseAngleReportingAvailable) {
		this.phaseAngleReportingAvailable = phaseAngleReportingAvailable;

	}

	public Boolean getPhaseAngleReportingAvailable() {
		return phaseAngleReportingAvailable;
	}

	public void setTagAccessAvailable(Boolean tagAccessAvailable) {
		this.tagAccessAvailable = tagAccessAvailable;

	}

	public Boolean getTagAccessAvailable() {
		return tagAccessAvailable;
	}

	/**
	 * Returns null until set, like the other boxed flags.
	 */
	public Boolean getAntennaHubStatus() {
		return antennaHubStatus;
	}

	public void setAntennaHubStatus(Boolean antennaHubStatus) {
		this.antennaHubStatus = antennaHubStatus;
	}

	public String getHostname() {
		return hostname;
	}

	public void setHostname(String hostname) {
		this.hostname = hostname;
	}

	public String getInterfaceType() {
		return interfaceType;
	}

	public void setInterfaceType(String interfaceType) {
		this.interfaceType = interfaceType;
	}

	public String getDeviceTime() {
		return deviceTime;
	}

	public void setDeviceTime(String deviceTime) {
		this.deviceTime = deviceTime;
	}

	public String getDeviceUpTime() {
		return deviceUpTime;
	}

	public void setDeviceUpTime(String deviceUpTime) {
		this.deviceUpTime = deviceUpTime;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public void setMacAddress(String macAddress) {
		this.macAddress = macAddress;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public String getPowerSource() {
		return powerSource;
	}

	public void setPowerSource(String powerSource) {
		this.powerSource = powerSource;
	}

	public String getPowerAllocated() {
		return powerAllocated;
	}

	public void setPowerAllocated(String powerAllocated) {
		this.powerAllocated = powerAllocated;
	}

}
