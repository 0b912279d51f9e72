package co.kr.solrirex.msaeroun;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

public class ImageLoader extends AsyncTask<Void, Void, Bitmap> 
{
	private URI imageURI;
	private ImageView imageView;
	private int width;
	private int height;

	public ImageLoader(URI _imageURI, ImageView _imageView, int _width, int _height) 
	{
		imageURI = _imageURI;
		imageView = _imageView;
		width = _width;
		height = _height;
	}

	@Override
//	downloads and decodes the image, scaled to width x height; null on any failure
	protected Bitmap doInBackground(Void... args) 
	{
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) imageURI.toURL().openConnection();
			InputStream is = conn.getInputStream();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (bitmap == null) return null;
			return Bitmap.createScaledBitmap(bitmap, width, height, true);
		} catch (Exception e) {
			Log.e("ImageLoader", "load " + imageURI, e);
			return null;
		} finally {
			if (conn != null) conn.disconnect();
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) 
	{
		if (bitmap != null) imageView.setImageBitmap(bitmap);
	}
}
