// Stand-in for net.londatiga.android.ActionItem of the "QuickAction" popup library (served by no registry):
// one entry of a QuickAction list.
package net.londatiga.android;

public class ActionItem
{
	private final int mActionId;
	private final String mTitle;
	private boolean mSelected;

	public ActionItem(int actionId, String title)
	{
		mActionId = actionId;
		mTitle = title;
	}

	public int getActionId()
	{
		return mActionId;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public void setSelected(boolean selected)
	{
		mSelected = selected;
	}

	public boolean isSelected()
	{
		return mSelected;
	}
}
