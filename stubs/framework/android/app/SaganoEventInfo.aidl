/* Stand-in for the recorder box's framework API (see ISaganoManager.aidl). */
package android.app;

parcelable SaganoEventInfo;
