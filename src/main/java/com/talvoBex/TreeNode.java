/*
 * Carries one task row's display data as a plain holder: the constructor sets every field, and
 * getters and setters read and change most of them afterwards. id, parent and color are final, so
 * a task keeps its identity, its link to its parent and its colour for as long as the object
 * lives.
 */
package com.talvoBex;

/**
 * One task row of the tree lists in hgTaskList, as XmlFile reads it from a task element.
 * Dates are kept as the stored "yyyy-MM-dd HH:mm:ss" strings.
 */
public class TreeNode implements Comparable<TreeNode> {
	/**
	 * Final, like parent and color: these three can only be given through the constructor and have
	 * no setters.
	 */
	private final String id;
	private String outlineTitle;
	private boolean mhasParent;
	private boolean mhasChild;
	/**
	 * The parent is kept as an id string and not as a TreeNode reference, so the link stays the
	 * same even when level, mhasParent or mhasChild are changed later through their setters.
	 */
	private final String parent;
	private int level;
	private boolean expanded;
	/**
	 * Kept as an int; nothing here limits it to a range, so any bounds come from whoever calls the
	 * constructor or setPercentDone.
	 */
	private int percentDone;
	/**
	 * Because the stored form is zero-padded from year down to second, two such strings compare
	 * lexically in the same order as the times they hold, e.g. "2030-01-02 00:00:00" sorts after
	 * "2030-01-01 23:59:59".
	 */
	private String complDueDate;
	private String startDate;
	private String priority;
	private final String color;
	private String cat;
	private String status;
	private boolean mhasNotes;
	private boolean mhasAlarm;
	private String actualStartDate;
	private String iconColor;

	/**
	 * Eighteen positional parameters, several of the same type (String, boolean), are copied one
	 * to one into the fields, so an argument in the wrong slot compiles and lands in the wrong
	 * field.
	 */
	public TreeNode(String id, String outlineTitle, boolean mhasParent, boolean mhasChild, String parent, int level,
			boolean expanded, int percentDone, String complDueDate, String startDate, String priority, String color,
			String cat, String status, boolean mhasNotes, boolean mhasAlarm, String actualStartDate, String iconColor) {
		this.id = id;
		this.outlineTitle = outlineTitle;
		this.mhasParent = mhasParent;
		this.mhasChild = mhasChild;
		this.parent = parent;
		this.level = level;
		this.expanded = expanded;
		this.percentDone = percentDone;
		this.complDueDate = complDueDate;
		this.startDate = startDate;
		this.priority = priority;
		this.color = color;
		this.cat = cat;
		this.status = status;
		this.mhasNotes = mhasNotes;
		this.mhasAlarm = mhasAlarm;
		this.actualStartDate = actualStartDate;
		this.iconColor = iconColor;
	}

	/**
	 * All tasks rank equal, so the stable sorts that use the natural order ("Unsorted") keep the
	 * order in which the tasks were read.
	 */
	@Override
	public int compareTo(TreeNode another) {
		return 0;
	}

	public String getId() {
		return id;
	}

	public String getOutlineTitle() {
		return outlineTitle;
	}

	public void setOutlineTitle(String outlineTitle) {
		this.outlineTitle = outlineTitle;
	}

	public String getParent() {
		return parent;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public boolean isMhasChild() {
		return mhasChild;
	}

	public void setMhasChild(boolean mhasChild) {
		this.mhasChild = mhasChild;
	}

	public boolean isMhasParent() {
		return mhasParent;
	}

	public void setMhasParent(boolean mhasParent) {
		this.mhasParent = mhasParent;
	}

	public int getPercentDone() {
		return percentDone;
	}

	public void setPercentDone(int percentDone) {
		this.percentDone = percentDone;
	}

	public String getPriority() {
		return priority;
	}

	public void setPriority(String priority) {
		this.priority = priority;
	}

	public String getCat() {
		return cat;
	}

	public void setCat(String cat) {
		this.cat = cat;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getComplDueDate() {
		return complDueDate;
	}

	public void setComplDueDate(String complDueDate) {
		this.complDueDate = complDueDate;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getActualStartDate() {
		return actualStartDate;
	}

	public void setActualStartDate(String actualStartDate) {
		this.actualStartDate = actualStartDate;
	}

	public String getIconColor() {
		return iconColor;
	}

	public void setIconColor(String iconColor) {
		this.iconColor = iconColor;
	}

	public void setMhasNotes(boolean mhasNotes) {
		this.mhasNotes = mhasNotes;
	}

	public void setMhasAlarm(boolean mhasAlarm) {
		this.mhasAlarm = mhasAlarm;
	}
}
