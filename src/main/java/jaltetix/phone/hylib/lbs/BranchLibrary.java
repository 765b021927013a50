package jaltetix.phone.hylib.lbs;

/**
 * A branch of the library: a row of the keep-site table, with its distance from the user in metres.
 */
public class BranchLibrary {

	private String keepsiteId;
	private String name;
	private String district;
	private String strokeCount;
	private String address;
	private String tel;
	private String period;
	private String latitude;
	private String longitude;
	private String sectionTiteText;
	private double distance;

	public String getKeepsiteId() {
		return keepsiteId;
	}

	public void setKeepsiteId(String keepsiteId) {
		this.keepsiteId = keepsiteId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public String getStrokeCount() {
		return strokeCount;
	}

	public void setStrokeCount(String strokeCount) {
		this.strokeCount = strokeCount;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getSectionTiteText() {
		return sectionTiteText;
	}

	public void setSectionTiteText(String sectionTiteText) {
		this.sectionTiteText = sectionTiteText;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}
}
