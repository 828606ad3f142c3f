package com.ralnevan.global.android.lang;

import com.ralnevan.annotations.proguard.PublicAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectOutputStream;

/**
 * Serializable stand-in for a throwable that cannot be serialized. It keeps the
 * original message and a cause chain in which every non-serializable cause is
 * replaced by another stand-in.
 */
@PublicAPI
public class SurrogateSerializableThrowable extends Throwable {

	private static final long serialVersionUID = 1L;
	
	@SuppressWarnings("unused")
	protected SurrogateSerializableThrowable() {
		//Left blank for serialization
	}
	
	/**
	 * Keeps only the message of the wrapped throwable, not its type or stack trace. Each
	 * non-serializable cause is wrapped in turn, all the way down the chain.
	 */
	public SurrogateSerializableThrowable(Throwable throwable) {
		super(throwable.getMessage());
		Throwable cause = throwable.getCause();
		if ( cause != null) {
			if (!isSerializable(cause))
			{
				this.initCause(new SurrogateSerializableThrowable(cause));
			}
			else
			{
				this.initCause(cause);
			}
		}
	}
	
	/**
	 * Decides by really writing the object to an in-memory stream, so the whole graph of the
	 * throwable, its causes included, is written on every call.
	 */
	static boolean isSerializable(Throwable throwable)	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream objectOut;

		try {
			objectOut = new ObjectOutputStream(bytes);
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("ObjectOutputStream could not be created.", e);
		}

	    boolean result = false;
		try {
			objectOut.writeObject(throwable);
		    result = true;
		} catch (NotSerializableException e) {
			// Not serializable; result stays false
		} catch (IOException e) {
			e.printStackTrace();
			throw new RuntimeException("Throwable could not be tested if it is serializable.", e);
		}

	    return result;
	}
}
