package jaltetix.phone.object;

/**
 * One choice of a selection dialog: the text shown and the value it stands for.
 */
public class SelectionItem implements java.io.Serializable {

	public String text;
	public String value;
}
