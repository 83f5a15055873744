package com.mirivo.universalreader;

/**
 * A touch event read from a Mirivo smart card reader.
 * 
 * Each event is encoded in 4 bytes: X, Y, pressure and elapsed time (in units
 * of 4 ms). A Y value of 255 marks a release of the screen.
 */
public final class TouchEvent {

	public static final int ACTION_DOWN = 0;

	public static final int ACTION_UP = 1;

	private int mX;

	private int mY;

	private int mPressure;

	private int mElapse;

	/**
	 * Decodes an array of touch events from raw bytes, 4 bytes per event.
	 */
	public static TouchEvent[] obtainArray(byte[] data) {
		if (data == null) {
			throw new NullPointerException("The data is null");
		}

		if (data.length % 4 != 0) {
			throw new IllegalArgumentException("The data.length % 4 is not a 0");
		}

		// Each event uses 4 bytes, so 8 bytes give 2 events and an empty array gives an empty
		// result.
		TouchEvent[] te = new TouchEvent[data.length / 4];
		for (int i = 0; i < te.length; i++) {
			int index = i * 4;
			// Masking keeps bytes in 0..255; the elapsed byte counts 4 ms units, so 250 becomes
			// 1000 ms.
			te[i] = new TouchEvent(
					data[index + 0] & 0xff,
					data[index + 1] & 0xff,
					data[index + 2] & 0xff,
					(data[index + 3] & 0xff) * 4);
		}

		return te;
	}

	public TouchEvent(int x, int y, int pressure, int elapse) {
		mX = x;
		mY = y;
		mPressure = pressure;
		mElapse = elapse;
	}

	public int getX() {
		return mX;
	}

	public int getY() {
		return mY;
	}

	public int getPressure() {
		return mPressure;
	}

	public int getElapse() {
		// Raw elapsed bytes 251..255 (1004..1020 ms) are reported as -1.
		return mElapse <= 1000 ? mElapse : -1;
	}
	
	public int getAction() {
		// Y 255 marks a release; any smaller Y is a press.
		return (mY < 255) ? ACTION_DOWN : ACTION_UP;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Action=" + getAction());
		sb.append(",X=" + getX());
		sb.append(",Y=" + getY());
		sb.append(",Pressure=" + getPressure());
		sb.append(",Elapse=" + getElapse());
		return sb.toString();
	}

};
