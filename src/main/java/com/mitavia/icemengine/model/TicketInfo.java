/*
 * Carries a ticket's id, time, report type, status, contact flag, feedback text, operator comment
 * and position. It is a response object that can also be serialized or parcelled. Status codes 1–4
 * select Android string and color resources. The report type goes to DataRecord to get a
 * report-type string and a service type, and the service type then picks an icon. writeToParcel
 * and readFromParcel must keep the same field order and types.
 */
package com.mitavia.icemengine.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.mitavia.icemengine.R;
import com.mitavia.icemengine.network.response.AbstractResponse;

import java.io.Serializable;

public class TicketInfo extends AbstractResponse implements Serializable, Parcelable {
    /**
     * Serialized instances stay readable only while this value is unchanged.
     */
    private static final long serialVersionUID = 6430L;

    private int ticketId;
    private long timeStamp;
    private int reportType;
    private int ticketStatus;
    private boolean contactRequest;
    private String feedback;
    private String operatorComment;
    private double latitude;
    private double longitude;

    /**
     * Status codes 1–4.
     */
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_OPEN = 2;
    public static final int STATUS_SOLVED = 3;
    public static final int STATUS_CLOSED = 4;

    /**
     * Defaults to id 0 and STATUS_PENDING with empty texts. Coordinates are left at 0.0.
     */
    public TicketInfo() {
        ticketId = 0;
        timeStamp = 0;
        reportType = 0;
        ticketStatus = STATUS_PENDING;
        setContactRequest(false);
        setFeedback("");
        setOperatorComment("");
    }

    public static final Creator<TicketInfo> CREATOR = new Creator<TicketInfo>() {
        public TicketInfo createFromParcel(Parcel parcel) {
            return new TicketInfo(parcel);
        }

        public TicketInfo[] newArray(int size) {
            return new TicketInfo[size];
        }
    };

    /**
     * Used only through CREATOR. Fields come straight from the parcel without the public
     * constructor's defaults, so a null written for a text is read back as null.
     */
    private TicketInfo(Parcel parcel) {
        readFromParcel(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(ticketId);
        out.writeLong(timeStamp);
        out.writeInt(reportType);
        out.writeInt(ticketStatus);
        // The boolean travels as byte 1 or 0, and any nonzero byte reads back as true.
        out.writeByte((byte) (contactRequest ? 1 : 0));
        out.writeString(feedback);
        out.writeString(operatorComment);
        out.writeDouble(latitude);
        out.writeDouble(longitude);
    }

    private void readFromParcel(Parcel in) {
        ticketId = in.readInt();
        timeStamp = in.readLong();
        reportType = in.readInt();
        ticketStatus = in.readInt();
        contactRequest = in.readByte() != 0;
        feedback = in.readString();
        operatorComment = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
    }

    /**
     * True for every id of zero or more, including the default 0; only negative ids give false.
     */
    public boolean isMy() {
        return ticketId >= 0;
    }

    public int getTicketId() {
        return ticketId;
    }

    public void setTicketId(int ticketId) {
        this.ticketId = ticketId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public int getReportType() {
        return reportType;
    }

    public void setReportType(int problemType) {
        this.reportType = problemType;
    }

    public int getTicketStatus() {
        return ticketStatus;
    }

    public void setTicketStatus(int ticketStatus) {
        this.ticketStatus = ticketStatus;
    }

    public boolean isContactRequest() {
        return contactRequest;
    }

    public void setContactRequest(boolean contactRequest) {
        this.contactRequest = contactRequest;
    }

    public String getFeedback() {
        return feedback;
    }

    public void setFeedback(String feedback) {
        this.feedback = feedback;
    }

    public String getOperatorComment() {
        return operatorComment;
    }

    public void setOperatorComment(String operatorComment) {
        this.operatorComment = operatorComment;
    }

    /**
     * Both report-type lookups pass the stored report type to DataRecord.
     */
    public int getReportTypeAsResourceId() {
        return DataRecord.getReportTypeResourceId(reportType);
    }

    public int getServiceType() {
        return DataRecord.getServiceType(reportType);
    }

    /**
     * Returns -1 for any status outside 1–4, and -1 is not a resource id.
     */
    public static int getStatusResourceId(int status) {
        switch (status) {
            case STATUS_PENDING:
                return R.string.pending;
            case STATUS_OPEN:
                return R.string.open;
            case STATUS_SOLVED:
                return R.string.solved;
            case STATUS_CLOSED:
                return R.string.closed;
            default:
                return -1;
        }
    }

    public int getStatusAsResourceId() {
        return getStatusResourceId(ticketStatus);
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /**
     * Solved and closed share green. An unknown status falls back to red, the same as open.
     */
    public int getStatusTextColorResourceId() {
        switch (ticketStatus) {
            case STATUS_PENDING:
                return R.color.orange;
            case STATUS_OPEN:
                return R.color.red;
            case STATUS_SOLVED:
                return R.color.green;
            case STATUS_CLOSED:
                return R.color.green;
            default:
                return R.color.red;
        }
    }

    /**
     * The report type is first mapped to a service type by DataRecord, then each known service
     * type gets its own drawable.
     */
    public int getServiceIconResourceId() {
        // An unknown type gets the same icon as SERVICE_TYPE_VOICE_CALLS.
        int serviceType = DataRecord.getServiceType(getReportType());
        switch (serviceType) {
            case DataRecord.SERVICE_TYPE_VOICE_CALLS:
                return R.drawable.service_0_icon;
            case DataRecord.SERVICE_TYPE_INTERNET:
                return R.drawable.service_1_icon;
            case DataRecord.SERVICE_TYPE_SMS:
                return R.drawable.service_2_icon;
            case DataRecord.SERVICE_TYPE_FEEDBACK:
                return R.drawable.service_3_icon;
            default:
                return R.drawable.service_0_icon;
        }
    }
}
