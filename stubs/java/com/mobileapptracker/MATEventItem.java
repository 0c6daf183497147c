// Stand-in for com.mobileapptracker.MATEventItem (HasOffers MobileAppTracker SDK, served by no registry):
// one purchased item of a measured event.
package com.mobileapptracker;

public class MATEventItem
{
	public double revenue;

	public MATEventItem(String item, int quantity, double unitPrice, double revenue)
	{
		this.revenue = revenue;
	}
}
