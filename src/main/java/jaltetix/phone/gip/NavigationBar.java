/*
 * Holds the navigation bar's display settings in one shared instance. Callers get it through
 * getNavigationBar and then read or write the colours, background image, grid and menu flags, and
 * column count. Values are stored and returned exactly as given, with no checks.
 */
package jaltetix.phone.gip;

public class NavigationBar {
private static NavigationBar navigationBar;
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards, so settings
	 * written anywhere are seen everywhere.
	 */
	public static NavigationBar getNavigationBar()
	{
		if(navigationBar!=null)
			return navigationBar;
		else
		{
			navigationBar= new NavigationBar();
			return navigationBar;
		}
	}

	private String backgroundcolor;
    
    public String getBackgroundcolor() {
		return backgroundcolor;
	}

	public void setBackgroundcolor(String backgroundcolor) {
		this.backgroundcolor = backgroundcolor;
	}

	public String getBackgroundcolorend() {
		return backgroundcolorend;
	}

	public void setBackgroundcolorend(String backgroundcolorend) {
		this.backgroundcolorend = backgroundcolorend;
	}

	public String getBackgroundimage() {
		return backgroundimage;
	}

	public void setBackgroundimage(String backgroundimage) {
		this.backgroundimage = backgroundimage;
	}

	public int getColumnsPerRow() {
		return columnsPerRow;
	}

	public void setColumnsPerRow(int columnsPerRow) {
		this.columnsPerRow = columnsPerRow;
	}

	private String backgroundcolorend;
    private String backgroundimage;

	    /**
	     * This is a Boolean wrapper, so this field and useFirstLevelMenu stay null until they are
	     * set, and unboxing them before then throws NullPointerException.
	     */
	    private Boolean displayGridHome;
	
	    public Boolean getDisplayGridHome() {
			return displayGridHome;
		}

		public void setDisplayGridHome(Boolean displayGridHome) {
			this.displayGridHome = displayGridHome;
		}

		public Boolean getUseFirstLevelMenu() {
			return useFirstLevelMenu;
		}

		public void setUseFirstLevelMenu(Boolean useFirstLevelMenu) {
			this.useFirstLevelMenu = useFirstLevelMenu;
		}

		private Boolean useFirstLevelMenu;
	    private int columnsPerRow;
}
