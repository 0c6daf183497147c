// Stand-in for com.octo.android.robodemo.LabeledPoint of the RoboDemo overlay library (served by no registry):
// a label and the on-screen centre of the view it points at, parcelable so it can travel in an Intent.
package com.octo.android.robodemo;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

public class LabeledPoint implements Parcelable
{
	private final int mX;
	private final int mY;
	private final String mText;

	public LabeledPoint(View view, String text)
	{
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		mX = location[0] + view.getWidth() / 2;
		mY = location[1] + view.getHeight() / 2;
		mText = text;
	}

	private LabeledPoint(Parcel in)
	{
		mX = in.readInt();
		mY = in.readInt();
		mText = in.readString();
	}

	/** Screen x of the point. */
	public int getX()
	{
		return mX;
	}

	/** Screen y of the point. */
	public int getY()
	{
		return mY;
	}

	public String getText()
	{
		return mText;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		dest.writeInt(mX);
		dest.writeInt(mY);
		dest.writeString(mText);
	}

	public static final Parcelable.Creator<LabeledPoint> CREATOR = new Parcelable.Creator<LabeledPoint>()
	{
		@Override
		public LabeledPoint createFromParcel(Parcel in)
		{
			return new LabeledPoint(in);
		}

		@Override
		public LabeledPoint[] newArray(int size)
		{
			return new LabeledPoint[size];
		}
	};
}
