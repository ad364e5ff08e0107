/*
 * Holds one doctor's id, name, photo URL and qualification, and makes it Parcelable so Doctor
 * objects can travel in Intents and Bundles. The Parcel constructor reads the four strings in the
 * same order that writeToParcel writes them.
 */
package britevan.com.tiamdmimssecondopinion.Models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A doctor of the doctors list.
 */
public class Doctor implements Parcelable {

    private String id;
    private String name;
    private String photo;
    private String qualification;

    public Doctor() {
    }

    /**
     * The order must match writeToParcel: id, name, photo, qualification. A new field must be
     * added at the same place in both.
     */
    protected Doctor(Parcel in) {
        id = in.readString();
        name = in.readString();
        photo = in.readString();
        qualification = in.readString();
    }

    /**
     * Required by Parcelable; Android calls it to rebuild Doctor objects and arrays from a Parcel.
     */
    public static final Creator<Doctor> CREATOR = new Creator<Doctor>() {
        @Override
        public Doctor createFromParcel(Parcel in) {
            return new Doctor(in);
        }

        @Override
        public Doctor[] newArray(int size) {
            return new Doctor[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because a Doctor holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(photo);
        dest.writeString(qualification);
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The URL that DoctorsListAdapter passes to ImageLoader.
     */
    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getQualification() {
        return qualification;
    }

    public void setQualification(String qualification) {
        this.qualification = qualification;
    }
}
