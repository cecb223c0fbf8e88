/*
 * Stand-in for the recorder box's framework API: a programme of the box's EPG
 * as its "ixneno" service gives it.
 */
package android.app;

import android.os.Parcel;
import android.os.Parcelable;

public class SaganoEventInfo implements Parcelable {
	private int mCategoryId;
	private String mTitle;
	private String mDescription;
	private String mExtended;

	private SaganoEventInfo(Parcel in) {
		mCategoryId = in.readInt();
		mTitle = in.readString();
		mDescription = in.readString();
		mExtended = in.readString();
	}

	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(mCategoryId);
		out.writeString(mTitle);
		out.writeString(mDescription);
		out.writeString(mExtended);
	}

	public int describeContents() {
		return 0;
	}

	public static final Parcelable.Creator<SaganoEventInfo> CREATOR = new Parcelable.Creator<SaganoEventInfo>() {
		public SaganoEventInfo createFromParcel(Parcel in) {
			return new SaganoEventInfo(in);
		}
		public SaganoEventInfo[] newArray(int size) {
			return new SaganoEventInfo[size];
		}
	};

	public int getCategoryId() { return mCategoryId; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
	public String getExtended() { return mExtended; }
}
