/*
 * Error carries an integer code with a plain and a localized description, and keeps its own cause
 * field instead of Throwable's. Every cause goes through setCause, so the stored cause can be
 * handed to writeSerializable. The error crosses process boundaries as a Parcel, where
 * writeToParcel and the private Parcel constructor must handle fields in the same order. It also
 * travels over the tunnel as JSON, where toJson and updateWithJsonObjectFromTunnel share the keys
 * code, description and localizedDescription. The ErrorMap constructors copy an entry's code and
 * texts.
 */
package com.ralnevan.global.android.lang;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.annotations.proguard.PublicAPI;
import com.ralnevan.global.android.data.TunnelTransmittable;
import com.ralnevan.global.android.data.util.TunnelTransmittableUtil;

import org.json.JSONException;
import org.json.JSONObject;

@PublicAPI
public class Error extends Exception implements Parcelable, TunnelTransmittable {

	private static final long serialVersionUID = 8080274150881311178L;

	private int code;

	private String description;

	private String localizedDescription;

	private Throwable cause;

	public Error() {
		// Left blank
	}

	public Error(int code, String description) {
		super();
		this.code = code;
		this.description = description;
		this.localizedDescription = description;
	}

	protected Error(int code, String description, Throwable cause) {
		super();
		this.code = code;
		this.description = description;
		this.localizedDescription = description;
		setCause(cause);
	}

	/**
	 * The localized text is read from ErrorMap's table, which yields null before ErrorMap.Init
	 * runs, so the stored value can be null even though the getter later substitutes the
	 * description.
	 */
	public Error(ErrorMap errorEnum) {
		super();
		this.code = errorEnum.getCode();
		this.description = errorEnum.getDescription();
		this.localizedDescription = errorEnum.getLocalizedDescription();
	}

	public Error(ErrorMap errorEnum, Throwable cause) {
		super();
		this.code = errorEnum.getCode();
		this.description = errorEnum.getDescription();
		this.localizedDescription = errorEnum.getLocalizedDescription();
		setCause(cause);
	}

	public int getCode() {
		return this.code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	@Override
	public String getMessage() {
		return this.getDescription();
	}

	public String getDescription() {
		return this.description;
	}

	public String getLocalizedDescription() {
		// Falls back to the plain description when no localized text was set.
		return localizedDescription != null ? localizedDescription : description;
	}

	public void setLocalizedDescription(String locDesc) {
		localizedDescription = locDesc;
	}

	public String getDomain() {
		return "AndroidNDK";
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public Throwable getCause() {
		return cause;
	}

	/**
	 * A cause that ObjectOutputStream can write is stored as is, including null, since writing a
	 * null reference succeeds; otherwise it is replaced by a SurrogateSerializableThrowable built
	 * from its message and cause chain.
	 */
	public void setCause(Throwable cause) {
		if (SurrogateSerializableThrowable.isSerializable(cause))
		{
			this.cause = cause;
		}
		else
		{
			this.cause = new SurrogateSerializableThrowable(cause);
		}
	}

	/**
	 * For an error built from RECORD_NOT_FOUND this gives "404:Record Not Found".
	 */
	public String toString() {
		return Integer.toString(this.getCode()) + ":" + this.getDescription();
	}

	/* Begin parcelable specific section */

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is the read order in Error(Parcel): code, description, localized
		// description, stack trace, cause.
		dest.writeInt(code);
		dest.writeString(description);
		dest.writeString(localizedDescription);
		dest.writeArray(this.getStackTrace());
		// getCause returns the field set through setCause, so the value written is either
		// serializable or a surrogate.
		Throwable cause = getCause();
		dest.writeSerializable(cause);
	}

	public static final Parcelable.Creator<Error> CREATOR = new Parcelable.Creator<Error>() {

		@Override
		public Error createFromParcel(Parcel in) {
			return new Error(in);
		}

		@Override
		public Error[] newArray(int size) {
			return new Error[size];
		}
	};

	@SuppressWarnings("unchecked")
	private Error(Parcel in) {
		code = in.readInt();
		description = in.readString();
		localizedDescription = in.readString();
		// Parcel gives back an Object array, so each element is cast to StackTraceElement to build
		// the typed array that setStackTrace takes.
		Object[] stackTraceObjs = in.readArray(ClassLoader.getSystemClassLoader());
		StackTraceElement[] stackTrace = new StackTraceElement[stackTraceObjs.length];
		for (int i = 0; i < stackTraceObjs.length; i++)
		{
			stackTrace[i] = (StackTraceElement) stackTraceObjs[i];
		}
		this.setStackTrace(stackTrace);
		Throwable cause = (Throwable) in.readSerializable();
		// The read cause goes through setCause again, applying the same serializable rule as the
		// other constructors.
		setCause(cause);
	}

	/* End parcelable specific section */

	public JSONObject toJson() {
		// JSONObject.put with a null value removes the key, so a null description leaves
		// "description" out of the result.
		JSONObject json = new JSONObject();
		try {
			json.put("code", this.getCode());
			json.put("description", this.getDescription());
			json.put("localizedDescription", this.getLocalizedDescription());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public String toJsonStringForTunnel() {
		return TunnelTransmittableUtil.generateStringForTunnel("Error", this.toJson());
	}

	@Override
	public void updateWithJsonObjectFromTunnel(JSONObject jsonObject) {
		// Missing keys give code 0 and an empty description; the localized default reads
		// description after the previous step has set it, so a missing localizedDescription copies
		// the new description.
		setCode(jsonObject.optInt("code"));
		setDescription(jsonObject.optString("description"));
		setLocalizedDescription(jsonObject.optString("localizedDescription",description));
	}
}
