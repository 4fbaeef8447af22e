/*
 * Carries one viewer's lens, screen and render settings: between processes as a Parcelable, and
 * between Java and native code as a 12-float array. The Parcel path writes every field, including
 * the distortion coefficients, physical screen size and engine render settings, while the float
 * array covers only the first twelve lens and screen values. A new or changed field therefore
 * means updating writeToParcel and the Parcel constructor in the same order, and getNativeData and
 * the array constructor only if it belongs to the twelve.
 */
package com.brisato.vrconfig;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.vrtoolkit.cardboard.CardboardDeviceParams;

/**
 * Lens, screen and render config of a VR viewer. The VR config service returns it, and the OS
 * service gives the same values as a float array in the layout of getNativeData. Distances are in
 * meters, fields of view in degrees, screen width and height in pixels.
 */
public class NVRConfig implements Parcelable {
	/**
	 * 1 while distortion correction is on, 0 while off. Shared by every config.
	 */
	public static int DISTORTION = 1;

	/**
	 * Length of the array layout read by NVRConfig(float[]) and written by getNativeData.
	 */
	public static final int NATIVE_DATA_LENGTH = 12;

	/**
	 * Empty by default; the Parcel carries it as a string, so a null channel comes back as null.
	 */
	public String channel = "";

	/**
	 * Lens and screen defaults; they stay in place for any value that the empty constructor or a
	 * short native array leaves unset.
	 */
	public float inter_lens_distance = 0.06f;
	public float vertical_distance_to_lens_center = 0.035f;
	public float screen_to_lens_distance = 0.042f;
	public float left_eye_fov_left = 40f;
	public float left_eye_fov_right = 40f;
	public float left_eye_fov_bottom = 40f;
	public float left_eye_fov_top = 40f;
	public float distortion_coef_x = 0f;
	public float distortion_coef_y = 0f;
	/**
	 * Pixel sizes are ints, but in the native array they travel as floats and the array
	 * constructor truncates them back, so 1920.7 becomes 1920.
	 */
	public int screen_width = 0;
	public int screen_height = 0;
	public float border_size_meters = 0.003f;

	/**
	 * Radial distortion coefficients of the lens.
	 */
	public float distortion_coef_k1 = 0.441f;
	public float distortion_coef_k2 = 0.156f;
	/**
	 * Physical screen size; 0 when unknown, then it follows from the pixel size.
	 */
	public float screen_size_x = 0f;
	public float screen_size_y = 0f;

	/**
	 * Render settings of the Java engine. version 0 means the view sizes are still to be taken
	 * from the display.
	 */
	public int version = 0;
	public float view_res_x = 960f;
	public float view_res_y = 1080f;
	/**
	 * A separate field rather than a derived one, so changing view_res_x or view_res_y does not
	 * update it; the default is about 0.889.
	 */
	public float view_aspect_ratio = 960f / 1080f;
	public float eye_fb_res_x = 1024f;
	public float eye_fb_res_y = 1024f;
	public int wrap_mesh_res_x = 40;
	public int wrap_mesh_res_y = 40;
	public float eye_ipd = 0.063f;
	public float point_z = 0f;

	/**
	 * Every field keeps its declared default.
	 */
	public NVRConfig() {
	}

	/**
	 * Reads the layout of getNativeData. A shorter array sets only the values it has; null sets
	 * none.
	 */
	public NVRConfig(float[] data) {
		if (data == null) {
			return;
		}
		// Starts from this object's defaults, so any entry the input lacks keeps its default.
		// Example: a 3-value array sets only the two lens distances and the screen to lens
		// distance, while a 15-value array has its last 3 values ignored.
		float[] d = getNativeData();
		System.arraycopy(data, 0, d, 0, Math.min(data.length, d.length));
		inter_lens_distance = d[0];
		vertical_distance_to_lens_center = d[1];
		screen_to_lens_distance = d[2];
		left_eye_fov_left = d[3];
		left_eye_fov_right = d[4];
		left_eye_fov_bottom = d[5];
		left_eye_fov_top = d[6];
		distortion_coef_x = d[7];
		distortion_coef_y = d[8];
		screen_width = (int) d[9];
		screen_height = (int) d[10];
		border_size_meters = d[11];
	}

	/**
	 * The 12 values in order: inter lens distance, vertical distance to lens center, screen to
	 * lens distance, left eye fov left, right, bottom, top, distortion coef x, y, screen width,
	 * screen height, border size.
	 */
	public float[] getNativeData() {
		// The ints screen_width and screen_height are widened to float here.
		return new float[] { inter_lens_distance, vertical_distance_to_lens_center,
				screen_to_lens_distance, left_eye_fov_left, left_eye_fov_right,
				left_eye_fov_bottom, left_eye_fov_top, distortion_coef_x, distortion_coef_y,
				screen_width, screen_height, border_size_meters };
	}

	/**
	 * getNativeData with each value followed by an underscore, e.g. "0.06_0.035_..._0.003_".
	 */
	public String toFullString() {
		StringBuilder sb = new StringBuilder();
		for (float f : getNativeData()) {
			// Uses Float.toString formatting: the defaults give
			// "0.06_0.035_0.042_40.0_40.0_40.0_40.0_0.0_0.0_0.0_0.0_0.003_", with the int sizes
			// shown as 0.0 and a trailing underscore.
			sb.append(f).append('_');
		}
		return sb.toString();
	}

	/**
	 * Cardboard viewer params from this config, named after channel.
	 */
	public CardboardDeviceParams getCardboardParam(String channel) {
		// Named after the channel argument, not the channel field. Only the inter lens distance is
		// copied, and no other viewer param is set here.
		CardboardDeviceParams params = new CardboardDeviceParams();
		params.setModel(channel);
		params.setInterLensDistance(inter_lens_distance);
		return params;
	}

	/**
	 * Plain accessors over the public fields. distortion_coef_x and distortion_coef_y have setters
	 * only, while k1, k2 and the screen sizes have getters only.
	 */
	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public float getInter_lens_distance() {
		return inter_lens_distance;
	}

	public void setInter_lens_distance(float inter_lens_distance) {
		this.inter_lens_distance = inter_lens_distance;
	}

	public float getVertical_distance_to_lens_center() {
		return vertical_distance_to_lens_center;
	}

	public void setVertical_distance_to_lens_center(float vertical_distance_to_lens_center) {
		this.vertical_distance_to_lens_center = vertical_distance_to_lens_center;
	}

	public float getScreen_to_lens_distance() {
		return screen_to_lens_distance;
	}

	public void setScreen_to_lens_distance(float screen_to_lens_distance) {
		this.screen_to_lens_distance = screen_to_lens_distance;
	}

	public float getLeft_eye_fov_left() {
		return left_eye_fov_left;
	}

	public void setLeft_eye_fov_left(float left_eye_fov_left) {
		this.left_eye_fov_left = left_eye_fov_left;
	}

	public float getLeft_eye_fov_right() {
		return left_eye_fov_right;
	}

	public void setLeft_eye_fov_right(float left_eye_fov_right) {
		this.left_eye_fov_right = left_eye_fov_right;
	}

	public float getLeft_eye_fov_bottom() {
		return left_eye_fov_bottom;
	}

	public void setLeft_eye_fov_bottom(float left_eye_fov_bottom) {
		this.left_eye_fov_bottom = left_eye_fov_bottom;
	}

	public float getLeft_eye_fov_top() {
		return left_eye_fov_top;
	}

	public void setLeft_eye_fov_top(float left_eye_fov_top) {
		this.left_eye_fov_top = left_eye_fov_top;
	}

	public void setDistortion_coef_x(float distortion_coef_x) {
		this.distortion_coef_x = distortion_coef_x;
	}

	public void setDistortion_coef_y(float distortion_coef_y) {
		this.distortion_coef_y = distortion_coef_y;
	}

	public float getDistortion_coef_k1() {
		return distortion_coef_k1;
	}

	public float getDistortion_coef_k2() {
		return distortion_coef_k2;
	}

	public int getScreen_width() {
		return screen_width;
	}

	public void setScreen_width(int screen_width) {
		this.screen_width = screen_width;
	}

	public int getScreen_height() {
		return screen_height;
	}

	public void setScreen_height(int screen_height) {
		this.screen_height = screen_height;
	}

	public float getScreen_size_x() {
		return screen_size_x;
	}

	public float getScreen_size_y() {
		return screen_size_y;
	}

	public float getBorder_size_meters() {
		return border_size_meters;
	}

	public void setBorder_size_meters(float border_size_meters) {
		this.border_size_meters = border_size_meters;
	}

	protected NVRConfig(Parcel in) {
		// Reads in exactly the order writeToParcel writes: channel, the twelve native values, k1
		// and k2, screen size, then the render settings. Changing one order without the other
		// shifts every later field.
		channel = in.readString();
		inter_lens_distance = in.readFloat();
		vertical_distance_to_lens_center = in.readFloat();
		screen_to_lens_distance = in.readFloat();
		left_eye_fov_left = in.readFloat();
		left_eye_fov_right = in.readFloat();
		left_eye_fov_bottom = in.readFloat();
		left_eye_fov_top = in.readFloat();
		distortion_coef_x = in.readFloat();
		distortion_coef_y = in.readFloat();
		screen_width = in.readInt();
		screen_height = in.readInt();
		border_size_meters = in.readFloat();
		distortion_coef_k1 = in.readFloat();
		distortion_coef_k2 = in.readFloat();
		screen_size_x = in.readFloat();
		screen_size_y = in.readFloat();
		version = in.readInt();
		view_res_x = in.readFloat();
		view_res_y = in.readFloat();
		view_aspect_ratio = in.readFloat();
		eye_fb_res_x = in.readFloat();
		eye_fb_res_y = in.readFloat();
		// Mesh resolution travels as ints, the only ints besides the screen size and version.
		wrap_mesh_res_x = in.readInt();
		wrap_mesh_res_y = in.readInt();
		eye_ipd = in.readFloat();
		point_z = in.readFloat();
	}

	/**
	 * Writes every field, in the order NVRConfig(Parcel) reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Channel comes first, then floats and ints in a fixed order; the reader relies on type
		// and position only, never on names.
		dest.writeString(channel);
		dest.writeFloat(inter_lens_distance);
		dest.writeFloat(vertical_distance_to_lens_center);
		dest.writeFloat(screen_to_lens_distance);
		dest.writeFloat(left_eye_fov_left);
		dest.writeFloat(left_eye_fov_right);
		dest.writeFloat(left_eye_fov_bottom);
		dest.writeFloat(left_eye_fov_top);
		dest.writeFloat(distortion_coef_x);
		dest.writeFloat(distortion_coef_y);
		dest.writeInt(screen_width);
		dest.writeInt(screen_height);
		dest.writeFloat(border_size_meters);
		dest.writeFloat(distortion_coef_k1);
		dest.writeFloat(distortion_coef_k2);
		dest.writeFloat(screen_size_x);
		dest.writeFloat(screen_size_y);
		dest.writeInt(version);
		dest.writeFloat(view_res_x);
		dest.writeFloat(view_res_y);
		dest.writeFloat(view_aspect_ratio);
		dest.writeFloat(eye_fb_res_x);
		dest.writeFloat(eye_fb_res_y);
		dest.writeInt(wrap_mesh_res_x);
		dest.writeInt(wrap_mesh_res_y);
		dest.writeFloat(eye_ipd);
		dest.writeFloat(point_z);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no content flags.
		return 0;
	}

	/**
	 * The Parcelable factory used to rebuild configs from a Parcel; newArray only allocates,
	 * leaving every entry null.
	 */
	public static final Creator<NVRConfig> CREATOR = new Creator<NVRConfig>() {
		@Override
		public NVRConfig createFromParcel(Parcel in) {
			return new NVRConfig(in);
		}

		@Override
		public NVRConfig[] newArray(int size) {
			return new NVRConfig[size];
		}
	};
}
