/*
 * Icon button that decodes its new-document image from a PNG on the classpath, picking the file by
 * the requested pixel size.
 */
package com.solvalio.notes.views.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;

import com.solvalio.viewer.views.buttons.IconButton;

public class NewDocIcon extends IconButton {

	public NewDocIcon(Context context) {
		super(context);
	}

	public NewDocIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected Bitmap getCustomDrawable(int dimension) {
		Bitmap bitmap = null;
		// Only 24, 30, 40, 50, 60, 70 and 80 have their own file; any other value, say 32, falls
		// to the default and decodes newdoc50.png with no rounding to the nearest size.
		switch (dimension) {
		case 24:
			// The leading slash resolves each path from the classpath root, whatever package the
			// runtime class from getClass() is in.
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc24.png"));
			break;
		case 30:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc30.png"));
			break;
		case 40:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc40.png"));
			break;
		case 50:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc50.png"));
			break;
		case 60:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc60.png"));
			break;
		case 70:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc70.png"));
			break;
		case 80:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc80.png"));
			break;
		default:
			bitmap = BitmapFactory.decodeStream(getClass().getResourceAsStream("/images/newdoc50.png"));
			break;
		}
		
		return bitmap;
	}
}
