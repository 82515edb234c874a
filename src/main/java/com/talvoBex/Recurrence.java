/*
 * Holds a task's recurrence settings as six strings that the constructor fills and the setters can
 * replace one by one. Nothing here parses or checks them, so a number such as amount, max or count
 * stays text until a caller converts it.
 */
package com.talvoBex;

/**
 * The recurrence element of a task. Every field holds the attribute's text, "" when it is absent.
 */
public class Recurrence {
	private String unit;
	private String amount;
	private String max;
	private String recurBasedOnCompletion;
	private String sameWeekday;
	private String count;

	/**
	 * The arguments are taken in field order; since all six are String, passing two of them
	 * swapped still compiles and only shows up as wrong values.
	 */
	public Recurrence(String unit, String amount, String max, String recurBasedOnCompletion, String sameWeekday,
			String count) {
		this.unit = unit;
		this.amount = amount;
		this.max = max;
		this.recurBasedOnCompletion = recurBasedOnCompletion;
		this.sameWeekday = sameWeekday;
		this.count = count;
	}

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getMax() {
		return max;
	}

	public void setMax(String max) {
		this.max = max;
	}

	public String getRecurBasedOnCompletion() {
		return recurBasedOnCompletion;
	}

	public void setRecurBasedOnCompletion(String recurBasedOnCompletion) {
		this.recurBasedOnCompletion = recurBasedOnCompletion;
	}

	public String getSameWeekday() {
		return sameWeekday;
	}

	public void setSameWeekday(String sameWeekday) {
		this.sameWeekday = sameWeekday;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}
}
