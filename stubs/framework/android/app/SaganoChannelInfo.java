/*
 * Stand-in for the recorder box's framework API: a channel that the box's
 * "ixneno" service knows.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoChannelInfo implements Parcelable {
	private int mChannelNo;
	private String mChannelName;

	public SaganoChannelInfo() {
	}

	private SaganoChannelInfo(Parcel in) {
		mChannelNo = in.readInt();
		mChannelName = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mChannelNo);
		out.writeString(mChannelName);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SaganoChannelInfo> CREATOR = new Parcelable.Creator<SaganoChannelInfo>() {
		public SaganoChannelInfo createFromParcel(Parcel in) {
			return new SaganoChannelInfo(in);
		}
		public SaganoChannelInfo[] newArray(int size) {
			return new SaganoChannelInfo[size];
		}
	};

	public int getChannelNo() { return mChannelNo; }
	public void setChannelNo(int channelNo) { mChannelNo = channelNo; }
	public String getChannelName() { return mChannelName; }
	public void setChannelName(String channelName) { mChannelName = channelName; }
}
