/*
 * Stand-in for the recorder box's framework API: a recording reservation as the
 * box's "ixneno" service keeps it. Times are minutes since 1970.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoReserveInfo implements Parcelable {
	private int mId;
	private int mType;
	private int mChannelNo;
	private String mChannelName;
	private int mEventId;
	private int mStartTime;
	private int mEndTime;
	private int mCategoryId;
	private int mWeek;
	private int mHdd;
	private String mTitle;
	private String mDescription;
	private String mExtended;

	public SaganoReserveInfo() {
	}

	private SaganoReserveInfo(Parcel in) {
		mId = in.readInt();
		mType = in.readInt();
		mChannelNo = in.readInt();
		mChannelName = in.readString();
		mEventId = in.readInt();
		mStartTime = in.readInt();
		mEndTime = in.readInt();
		mCategoryId = in.readInt();
		mWeek = in.readInt();
		mHdd = in.readInt();
		mTitle = in.readString();
		mDescription = in.readString();
		mExtended = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mId);
		out.writeInt(mType);
		out.writeInt(mChannelNo);
		out.writeString(mChannelName);
		out.writeInt(mEventId);
		out.writeInt(mStartTime);
		out.writeInt(mEndTime);
		out.writeInt(mCategoryId);
		out.writeInt(mWeek);
		out.writeInt(mHdd);
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mExtended);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SaganoReserveInfo> CREATOR = new Parcelable.Creator<SaganoReserveInfo>() {
		public SaganoReserveInfo createFromParcel(Parcel in) {
			return new SaganoReserveInfo(in);
		}
		public SaganoReserveInfo[] newArray(int size) {
			return new SaganoReserveInfo[size];
		}
	};

	public int getId() { return mId; }
	public void setId(int id) { mId = id; }
	public int getType() { return mType; }
	public void setType(int type) { mType = type; }
	public int getChannelNo() { return mChannelNo; }
	public void setChannelNo(int channelNo) { mChannelNo = channelNo; }
	public String getChannelName() { return mChannelName; }
	public void setChannelName(String channelName) { mChannelName = channelName; }
	public int getEventId() { return mEventId; }
	public void setEventId(int eventId) { mEventId = eventId; }
	public int getStartTime() { return mStartTime; }
	public void setStartTime(int startTime) { mStartTime = startTime; }
	public int getEndTime() { return mEndTime; }
	public void setEndTime(int endTime) { mEndTime = endTime; }
	public int getCategoryId() { return mCategoryId; }
	public void setCategoryId(int categoryId) { mCategoryId = categoryId; }
	public int getWeek() { return mWeek; }
	public void setWeek(int week) { mWeek = week; }
	public int getHdd() { return mHdd; }
	public void setHdd(int hdd) { mHdd = hdd; }
	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }
	public String getDescription() { return mDescription; }
	public void setDescription(String description) { mDescription = description; }
	public String getExtended() { return mExtended; }
	public void setExtended(String extended) { mExtended = extended; }
}
