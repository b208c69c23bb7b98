/*
 * Icon button that loads its save image by decoding a classpath PNG whose name carries the
 * requested pixel size.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.solvalio.viewer.views.buttons.IconButton;

public class SaveIcon extends IconButton {

	public SaveIcon(Context context) {
		super(context);
	}

	public SaveIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		Bitmap bitmap = null;
		// An exact match is needed: seven sizes from 24 to 80 map to their own save file, and any
		// other, such as 45, falls to the default save50.png.
		switch (dimension) {
		case 24:
			// Each case opens a new resource stream and decodes it afresh; nothing is cached, so
			// every call rereads the file.
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save24.png"));
			break;
		case 30:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save30.png"));
			break;
		case 40:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save40.png"));
			break;
		case 50:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save50.png"));
			break;
		case 60:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save60.png"));
			break;
		case 70:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save70.png"));
			break;
		case 80:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save80.png"));
			break;
		default:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/save50.png"));
			break;
		}
		
		return bitmap;
	}
}
