/*
 * Writes the three strings into a Parcel and rebuilds a Message from one. The Parcel carries no
 * field names, so if the two sides differ in field order, the values land in the wrong fields.
 */
package android.taobao.agoo.client.DO;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A push message passed between processes as a Parcelable: its id, the task it belongs to and its
 * content.
 */
public class Message implements Parcelable {
    private String message_id;

    private String task;

    private String content;

    public String getMessage_id() {
        return message_id;
    }

    public void setMessage_id(String message_id) {
        this.message_id = message_id;
    }

    public String getTask() {
        return task;
    }

    public void setTask(String task) {
        this.task = task;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no field holds a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // createFromParcel reads the fields back in this order.
        dest.writeString(this.message_id);
        dest.writeString(this.task);
        dest.writeString(this.content);
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<Message> CREATOR = new Creator<Message>() {
        public Message createFromParcel(Parcel source) {
            Message msg = new Message();
            // Fields are set directly; a null written by writeString reads back as null.
            msg.message_id = source.readString();
            msg.task = source.readString();
            msg.content = source.readString();
            return msg;
        }

        public Message[] newArray(int size) {
            // Used by the framework for typed arrays, whose slots start out null.
            return new Message[size];
        }
    };
}
