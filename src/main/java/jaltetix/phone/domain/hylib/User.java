package jaltetix.phone.domain.hylib;

/**
 * The logged-in reader, one for the whole process. Pages keep the reference that getUser returns,
 * so logging out (setUser) clears this same object instead of replacing it. A null id means that
 * nobody is logged in.
 */
public class User {

	private static final User user = new User();

	private String id;
	private String pw;
	private String userName;
	private String dispMsg;
	private String phone1;
	private String phone2;
	private String email;
	private String tokenId;
	private int notiCount;

	private User() {
	}

	public static User getUser() {
		return user;
	}

	/** Logs out: forgets the reader's data. */
	public synchronized void setUser() {
		id = null;
		pw = null;
		userName = null;
		dispMsg = null;
		phone1 = null;
		phone2 = null;
		email = null;
		tokenId = null;
		notiCount = 0;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPw() {
		return pw;
	}

	public void setPw(String pw) {
		this.pw = pw;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDispMsg() {
		return dispMsg;
	}

	public void setDispMsg(String dispMsg) {
		this.dispMsg = dispMsg;
	}

	public void setPhone1(String phone1) {
		this.phone1 = phone1;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getTokenId() {
		return tokenId;
	}

	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}

	public int getNotiCount() {
		return notiCount;
	}

	public void setNotiCount(int notiCount) {
		this.notiCount = notiCount;
	}
}
