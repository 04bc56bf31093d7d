package net.ralrevo.datalinker;

/**
 * One entry of a spinner: its id, the title shown, and a second line under it ("" for none).
 */
public class ListItem {

	public String id;
	public String title;
	public String subtitle;

	public ListItem(String id, String title, String subtitle) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
	}
}
