/*
 * Builds a multipart upload request for a bitmap. fillEntity shrinks the image if either side
 * exceeds 800 pixels, compresses it into an in-memory buffer, and adds it with fixed form fields,
 * an optional vendor id and optional size fields. getContentLength reports the size of that
 * buffer, so fillEntity must run before it. getPictureUrl only stores a size that fillEntity reads
 * later.
 */
package eu.quatavan.sdk.api.url;

import android.graphics.Bitmap;

import eu.quatavan.sdk.model.SdkUser;
import eu.quatavan.sdk.util.DisplayHelper;
import eu.quatavan.sdk.util.MD5;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

public class BitmapUrl extends OtoFileUrl {
	public static final int MAX_WIDTH = 800;

	public static final int MAX_HEIGHT = 800;

	private Bitmap mBitmap;

	private SdkUser mUser;
	
	private int mUrlWidth = 0;
	
	private int mUrlHeight = 0;
	
	/**
	 * Assigned only here, and it decides both the MIME type and the file extension.
	 */
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.PNG;
	
	/**
	 * Null until fillEntity runs; it then holds the compressed image bytes.
	 */
	private ByteArrayOutputStream mBao;
	
	public BitmapUrl(String method, Bitmap bitmap, SdkUser user) {
		super(method);
		mBitmap = bitmap;
		mUser = user;
	}

	public String getMimeType() {
		switch (mCompressFormat) {
		case JPEG:
			return "image/jpeg";

		case PNG:
			return "image/png";

		default:
			throw  new RuntimeException("Mime type not supported");
		}
	}

	public String getFilename() {
		// The name is the MD5 of the current Unix time in seconds, so calls within the same second
		// produce the same name.
		String filename = MD5.encode(String.valueOf(System.currentTimeMillis() / 1000));

		switch (mCompressFormat) {
		case JPEG:
			return filename + ".jpg";

		case PNG:
			return filename + ".png";

		default:
			throw  new RuntimeException("Mime type not supported");
		}
	}

	@Override
	public long getContentLength() {
		return mBao.size();
	}

	@Override
	public void fillEntity(MultipartEntityBuilder content) {
		// DisplayHelper's orientation picks how to scale. mBitmap is replaced, so a later call
		// works on the already scaled bitmap.
		if (mBitmap.getHeight() > MAX_HEIGHT || mBitmap.getWidth() > MAX_WIDTH) {
			DisplayHelper.Orientation orientation = DisplayHelper.getOrientation(mBitmap.getWidth(), mBitmap.getHeight());

			switch (orientation) {
			case PORTRAIT:
				mBitmap = DisplayHelper.scaleBitmap(mBitmap, MAX_HEIGHT, DisplayHelper.ScaleMode.HEIGHT);
				break;

			case LANDSCAPE:
				mBitmap = DisplayHelper.scaleBitmap(mBitmap, MAX_WIDTH, DisplayHelper.ScaleMode.WIDTH);
				break;

			case RECTANGLE:
				mBitmap = DisplayHelper.scaleBitmap(mBitmap, MAX_WIDTH, MAX_HEIGHT);
				break;
			}
		}
		
		mBao = new ByteArrayOutputStream();
		// Quality 90 matters only for JPEG, because PNG compression is lossless and ignores it.
		mBitmap.compress(mCompressFormat, 90, mBao);
		
		InputStream imageStream = new ByteArrayInputStream(mBao.toByteArray());
		content.addBinaryBody("filename_upload", imageStream, ContentType.create(getMimeType()), getFilename());

		content.addTextBody("fileName", "upload");
		content.addTextBody("fileTypeExts", "jpg|png|jpeg");
		content.addTextBody("fileSizeLimit", "4096");
		
		if (mUser != null) {
			content.addTextBody("navIdVendor", mUser.getNavIdVendor());
		}
		
		// Both sizes must be positive; for example, getPictureUrl(200, 0) adds no size fields.
		if (mUrlWidth > 0 && mUrlHeight > 0) {
			content.addTextBody("getUrl", "1");
			content.addTextBody("width", String.valueOf(mUrlWidth));
			content.addTextBody("height", String.valueOf(mUrlHeight));
		}
	}

	public void getPictureUrl(int width, int height) {
		mUrlWidth = width;
		mUrlHeight = height;
	}
	public static BitmapUrl forUpload(Bitmap bitmap, SdkUser user) {
		BitmapUrl url = new BitmapUrl("upload", bitmap, user);

		return url;
	}
}
