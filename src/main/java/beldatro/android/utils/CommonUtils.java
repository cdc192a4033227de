/*
 * Loads the shared bitmaps the map draws from classpath resources beside this class, hands out the
 * missing-tile image for each map type, and releases them again. It also offers static helpers:
 * storage sizes through StatFs, and reading a URL fully into memory over HttpURLConnection.
 * getBaseResource must succeed before the image fields or getNullImage are used, and clearData
 * undoes it. get and getImageStream both go through getInputStream, so they share its connection
 * setup and timeouts.
 */
package beldatro.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 공통 리소스(기본 이미지, 아이콘)와 HTTP, 저장공간 조회 기능을 제공하는 Class
 */
public class CommonUtils {

	/**
	 * 서버에 없는 타일을 표시하는 표식 (그리지 않으며 recycle 하지 않는다)
	 */
	public final Bitmap NULL_IMAGE_DUMMY = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

	/**
	 * 타일을 받는 중에 그리는 기본 이미지
	 */
	public Bitmap DEFAULT_IMAGE;

	/**
	 * Marker 기본 아이콘
	 */
	public Drawable MARKER_ICON;

	/**
	 * Balloon 기본 배경
	 */
	public Drawable BALLOON_ICON;

	/**
	 * 지도 타입별 (0 : 일반, 1 : 위성, 2 : 하이브리드) 타일 없음 이미지
	 */
	private Bitmap[] nullImages;

	/**
	 * 공통 리소스를 읽는다.
	 *
	 * @param context Context
	 * @return 성공여부
	 */
	public boolean getBaseResource(Context context) {
		// Every image is loaded before any is checked. On failure, DEFAULT_IMAGE and nullImages
		// keep whatever did load, and clearData still recycles them.
		DEFAULT_IMAGE = loadBitmap("default_image.png");
		nullImages = new Bitmap[] { loadBitmap("null_road.png"), loadBitmap("null_satellite.png"),
				loadBitmap("null_hybrid.png") };
		Bitmap markerIcon = loadBitmap("marker_icon.png");
		Bitmap balloonIcon = loadBitmap("balloon_icon.png");

		if (DEFAULT_IMAGE == null || nullImages[0] == null || nullImages[1] == null || nullImages[2] == null
				|| markerIcon == null || balloonIcon == null) {
			return false;
		}
		// The icons are wrapped only after all checks pass. On failure, MARKER_ICON and
		// BALLOON_ICON keep whatever they held before.
		MARKER_ICON = new BitmapDrawable(context.getResources(), markerIcon);
		BALLOON_ICON = new BitmapDrawable(context.getResources(), balloonIcon);
		return true;
	}

	private Bitmap loadBitmap(String name) {
		// Class.getResourceAsStream resolves a relative name against this class's package, so the
		// images are looked up beside CommonUtils on the classpath. A missing resource gives null.
		InputStream input = CommonUtils.class.getResourceAsStream(name);
		if (input == null) {
			return null;
		}
		try {
			// decodeStream returns null for data it cannot decode, which getBaseResource treats
			// the same as a missing file.
			return BitmapFactory.decodeStream(input);
		} finally {
			try {
				// Errors from close are dropped, so they cannot replace the bitmap that was
				// already decoded.
				input.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * 서버에 타일이 없는 곳에 그리는 이미지를 반환한다.
	 *
	 * @param mapType 지도 타입
	 * @param zoomlevel 줌레벨
	 * @return 타일 없음 이미지
	 */
	public Bitmap getNullImage(int mapType, int zoomlevel) {
		// mapType indexes the array directly. A value outside 0 to 2 throws
		// ArrayIndexOutOfBoundsException, and a call before getBaseResource or after clearData
		// throws NullPointerException.
		return nullImages[mapType];
	}

	/**
	 * 읽은 리소스를 해제한다. NULL_IMAGE_DUMMY 는 해제하지 않는다.
	 */
	public void clearData() {
		if (DEFAULT_IMAGE != null) {
			DEFAULT_IMAGE.recycle();
			DEFAULT_IMAGE = null;
		}
		if (nullImages != null) {
			for (Bitmap nullImage : nullImages) {
				if (nullImage != null) {
					// A recycled bitmap cannot be drawn again, so clearData must run after the
					// last draw that uses these images. Calling getBaseResource again loads fresh
					// ones.
					nullImage.recycle();
				}
			}
			nullImages = null;
		}
		MARKER_ICON = null;
		BALLOON_ICON = null;
	}

	public static long getTotalExternalMemorySize() {
		return getTotalSize(Environment.getExternalStorageDirectory());
	}

	public static long getAvailableExternalMemorySize() {
		return getAvailableSize(Environment.getExternalStorageDirectory());
	}

	public static long getTotalInternalMemorySize() {
		return getTotalSize(Environment.getDataDirectory());
	}

	public static long getAvailableInternalMemorySize() {
		return getAvailableSize(Environment.getDataDirectory());
	}

	private static long getTotalSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// Multiplies in long arithmetic. For example, 1,000,000 blocks of 4096 bytes gives
		// 4,096,000,000, which would overflow an int.
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	private static long getAvailableSize(File path) {
		StatFs stat = new StatFs(path.getPath());
		// Counts only the blocks available to the app, so the result can be below the total free
		// space.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	/**
	 * URL 에 접속한 연결을 반환한다.
	 *
	 * @param url 주소
	 * @return 접속된 HttpURLConnection
	 */
	public static HttpURLConnection getInputStream(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// These timeouts also apply to every call of get and getImageStream. The caller owns the
		// returned connection and must disconnect it.
		connection.setConnectTimeout(20000);
		connection.setReadTimeout(30000);
		connection.connect();
		return connection;
	}

	/**
	 * URL 의 내용을 읽는다.
	 *
	 * @param url 주소
	 * @return 내용
	 * @throws FileNotFoundException 서버에 해당 URL 이 없을 경우 (404)
	 */
	public static byte[] get(String url) throws IOException {
		HttpURLConnection connection = getInputStream(url);
		try {
			// getResponseCode sends the request and reads the status. A 404 becomes
			// FileNotFoundException carrying the URL, so callers can tell a missing resource from
			// other failures; other statuses of 400 and up make getInputStream throw an
			// IOException instead.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new FileNotFoundException(url);
			}
			InputStream input = connection.getInputStream();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// Copies in 8 KB chunks until end of stream, so the whole body ends up held in memory.
			while ((read = input.read(buffer)) != -1) {
				output.write(buffer, 0, read);
			}
			input.close();
			return output.toByteArray();
		} finally {
			// disconnect runs in finally, so the connection is released even when the 404 check or
			// the read throws.
			connection.disconnect();
		}
	}

	/**
	 * URL 의 내용을 스트림으로 반환한다.
	 *
	 * @param url 주소
	 * @return 내용 스트림
	 * @throws FileNotFoundException 서버에 해당 URL 이 없을 경우 (404)
	 */
	public static InputStream getImageStream(String url) throws IOException {
		// The whole body is downloaded first, so the returned stream never touches the network and
		// its connection is already closed.
		return new ByteArrayInputStream(get(url));
	}
}
