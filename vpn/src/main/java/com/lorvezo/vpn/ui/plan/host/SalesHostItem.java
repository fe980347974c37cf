/*
 * Bean for one period of a private host. Each field has a getter and a setter that store and
 * return the value unchanged, with no checks, so price, currency and total take any value. hotFlag
 * marks the item but is not read here.
 */
package com.lorvezo.vpn.ui.plan.host;

/**
 * One purchasable period of a private host; total is the number of months.
 */
public class SalesHostItem {
	private String id;
	private String name;
	private String desc;
	/**
	 * The price is a double in the unit named by currency, so formatting it can show binary
	 * rounding.
	 */
	private double price;
	private String currency;
	private int total;
	private boolean hotFlag;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public boolean isHotFlag() {
		return hotFlag;
	}

	public void setHotFlag(boolean hotFlag) {
		this.hotFlag = hotFlag;
	}
}
