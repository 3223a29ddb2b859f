/*
 * Holds four locator strings, set once by the constructor and only read back through the getters;
 * nothing is checked, so any of them may be null or empty.
 */
package com.dt.model;

/**
 * Where findView looks for a view: a resource id, a text, or a class name plus an index into the
 * views of that class.
 */
public class LocationElement {
	private String ui;
	private String text;
	private String uiclass;
	private String classIndex;

	public LocationElement(String ui, String text, String uiclass, String classIndex) {
		this.ui = ui;
		this.text = text;
		this.uiclass = uiclass;
		this.classIndex = classIndex;
	}

	public String getUi() {
		return ui;
	}

	public String getText() {
		return text;
	}

	public String getUiclass() {
		return uiclass;
	}

	public String getClassIndex() {
		return classIndex;
	}
}
