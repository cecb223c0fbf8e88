/*
 * Stand-in for the recorder box's framework API: a recording on one of the box's
 * HDDs as its "ixneno" service keeps it. Status 0: not recording, else tuner + 1.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoRecordInfo implements Parcelable {
	private int mType;
	private int mChannelNo;
	private String mChannelName;
	private int mStartTime;
	private int mEndTime;
	private int mCategoryId;
	private int mStatus;
	private String mTitle;
	private String mDescription;
	private String mExtended;
	private String mFilename;

	public SaganoRecordInfo() {
	}

	private SaganoRecordInfo(Parcel in) {
		mType = in.readInt();
		mChannelNo = in.readInt();
		mChannelName = in.readString();
		mStartTime = in.readInt();
		mEndTime = in.readInt();
		mCategoryId = in.readInt();
		mStatus = in.readInt();
		mTitle = in.readString();
		mDescription = in.readString();
		mExtended = in.readString();
		mFilename = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mType);
		out.writeInt(mChannelNo);
		out.writeString(mChannelName);
		out.writeInt(mStartTime);
		out.writeInt(mEndTime);
		out.writeInt(mCategoryId);
		out.writeInt(mStatus);
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mExtended);
		out.writeString(mFilename);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SaganoRecordInfo> CREATOR = new Parcelable.Creator<SaganoRecordInfo>() {
		public SaganoRecordInfo createFromParcel(Parcel in) {
			return new SaganoRecordInfo(in);
		}
		public SaganoRecordInfo[] newArray(int size) {
			return new SaganoRecordInfo[size];
		}
	};

	public void setType(int type) { mType = type; }
	public void setChannelNo(int channelNo) { mChannelNo = channelNo; }
	public void setChannelName(String channelName) { mChannelName = channelName; }
	public void setStartTime(int startTime) { mStartTime = startTime; }
	public int getEndTime() { return mEndTime; }
	public void setEndTime(int endTime) { mEndTime = endTime; }
	public void setCategoryId(int categoryId) { mCategoryId = categoryId; }
	public int getStatus() { return mStatus; }
	public void setStatus(int status) { mStatus = status; }
	public String getTitle() { return mTitle; }
	public void setTitle(String title) { mTitle = title; }
	public void setDescription(String description) { mDescription = description; }
	public void setExtended(String extended) { mExtended = extended; }
	public String getFilename() { return mFilename; }
	public void setFilename(String filename) { mFilename = filename; }
}
