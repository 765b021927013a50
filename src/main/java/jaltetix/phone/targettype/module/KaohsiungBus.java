/*
 * Holds bus data as plain strings in three groups (route, section, estimate), each field with its
 * own getter and setter. No field is set in the constructor, so every getter returns null until
 * its setter is called, and the setters store any value, null or empty included, with no check or
 * conversion.
 */
package jaltetix.phone.targettype.module;

public class KaohsiungBus {
	
	
	/**
	 * Getters return the stored reference as is; nothing is computed or defaulted.
	 */
	public String getID() {
		return ID;
	}
	public void setID(String iD) {
		ID = iD;
	}
	public String getProviderId() {
		return ProviderId;
	}
	public void setProviderId(String providerId) {
		ProviderId = providerId;
	}
	public String getNameZh() {
		return nameZh;
	}
	public void setNameZh(String nameZh) {
		this.nameZh = nameZh;
	}
	public String getGxcode() {
		return gxcode;
	}
	public void setGxcode(String gxcode) {
		this.gxcode = gxcode;
	}
	public String getDdesc() {
		return ddesc;
	}
	public void setDdesc(String ddesc) {
		this.ddesc = ddesc;
	}
	public String getDepartureZh() {
		return departureZh;
	}
	public void setDepartureZh(String departureZh) {
		this.departureZh = departureZh;
	}
	public String getDestinationZh() {
		return destinationZh;
	}
	public void setDestinationZh(String destinationZh) {
		this.destinationZh = destinationZh;
	}
	public String getStopID() {
		return StopID;
	}
	public void setStopID(String stopID) {
		StopID = stopID;
	}
	public String getSID() {
		return SID;
	}
	public void setSID(String sID) {
		SID = sID;
	}
	public String getStopName() {
		return StopName;
	}
	public void setStopName(String stopName) {
		StopName = stopName;
	}
	public String getGoBack() {
		return GoBack;
	}
	public void setGoBack(String goBack) {
		GoBack = goBack;
	}
	public String getSeqNo() {
		return seqNo;
	}
	public void setSeqNo(String seqNo) {
		this.seqNo = seqNo;
	}
	/**
	 * Value stays an unparsed string; callers must convert it themselves if they need a number.
	 */
	public String getValue() {
		return Value;
	}
	public void setValue(String value) {
		Value = value;
	}
	/**
	 * The arrival time is stored as given, with no time parsing or format check here.
	 */
	public String getComeTime() {
		return comeTime;
	}
	public void setComeTime(String comeTime) {
		this.comeTime = comeTime;
	}
	public String getIVRNO() {
		return IVRNO;
	}
	public void setIVRNO(String iVRNO) {
		IVRNO = iVRNO;
	}
	public String getCarId() {
		return carId;
	}
	public void setCarId(String carId) {
		this.carId = carId;
	}
	public String getEXTVoiceNo() {
		return EXTVoiceNo;
	}
	public void setEXTVoiceNo(String eXTVoiceNo) {
		EXTVoiceNo = eXTVoiceNo;
	}








	//Route Member
	private String ID;
	/**
	 * Route fields follow, then the section fields from StopID onward and the estimate fields from
	 * comeTime onward; the groups share no state and can be filled independently.
	 */
	private String ProviderId; 
	private String nameZh;
	private String gxcode;
	private String ddesc;
	private String departureZh;
	private String destinationZh;
	//Section Member
	private String StopID;
	private String SID;
	private String StopName;
	private String GoBack;
	private String seqNo;
	private String Value;
	//Estimate Member
	private String comeTime;
	private String IVRNO;
	private String carId;
	private String EXTVoiceNo;
}
