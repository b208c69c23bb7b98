package com.solvalio.android.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;

import com.solvalio.android.pdfProcess.PDFPath;
import com.solvalio.viewer.utils.StringUtils;

import java.util.Vector;

/**
 * Display options for a visible signature: which certificate fields to show, left and right text,
 * a background image given as a bitmap or a file path, and an optional hand-drawn gesture. The
 * no-argument constructor shows every field and centers the image and the gesture.
 */
public class SignatureAppearance {
	public static enum Position { LEFT, RIGHT, CENTER, TOP, BOTTOM };
	
	private String displayName;
	private String imagePath;
	private String textLeft;
	private String textRight;
	private Bitmap bitmap;
		
	private boolean visibleDigitallySigned;
	private boolean visibleName;
	private boolean visibleCommonName;
	private boolean visibleEmail;
	private boolean visibleOrgUnit;
	private boolean visibleOrgName;
	private boolean visibleLocal;
	private boolean visibleState;
	private boolean visibleCountry;
	private boolean visibleDate;
	private boolean visibleMisc;
	
	private float imageTransparency;
	private Position imagePosition;
	/**
	 * Each inner vector is one stroke, holding its points in the order they were drawn.
	 */
	private Vector<Vector<PointF>> customGesture;
	
	
	private SignatureAppearance.Position customGesturePosition;

	/**
	 * Constructs a SignatureAppearance object with default settings.
	 */
	public SignatureAppearance(){
		visibleName = true;
		visibleDigitallySigned = true;
		visibleCommonName = true;
		visibleOrgUnit = true;
		visibleOrgName = true;
		visibleLocal = true;
		visibleState = true;
		visibleCountry = true;
		visibleEmail = true;
		visibleDate = true;
		visibleMisc = true;
		
		// The getter documents a range of 0 to 1; setImageTransparency stores any float as given.
		imageTransparency = 1;
		imagePosition = SignatureAppearance.Position.CENTER;
		
		customGesturePosition = SignatureAppearance.Position.CENTER;
	}
	
	/**
	 * Copies through the getters, so a null path or null text comes back as an empty string in the
	 * clone. The gesture vector and the bitmap are the same objects, not copies, so editing the
	 * strokes changes both appearances.
	 */
	@Override
	public SignatureAppearance clone() {
		SignatureAppearance clone = new SignatureAppearance();
		
		clone.setDisplayName(this.getDisplayName());
		clone.setImage(this.getPath());
		clone.setImagePosition(this.getImagePosition());
		clone.setImageTransparency(this.getImageTransparency());
		
		clone.setTextLeft(this.getTextLeft());
		clone.setTextRight(this.getTextRight());
		
		clone.setVisibleCommonName(this.isVisibleCommonName());
		clone.setVisibleCountry(this.isVisibleCountry());
		clone.setVisibleDate(this.isVisibleDate());
		clone.setVisibleDigitallySigned(this.isVisibleDigitallySigned());
		clone.setVisibleEmail(this.isVisibleEmail());
		clone.setVisibleLocal(this.isVisibleLocal());
		clone.setVisibleMisc(this.isVisibleMisc());
		clone.setVisibleName(this.isVisibleName());
		clone.setVisibleOrgName(this.isVisibleOrgName());
		clone.setVisibleOrgUnit(this.isVisibleOrgUnit());
		clone.setVisibleState(this.isVisibleState());
		
		clone.setCustomGesture(this.customGesture);
		clone.setCustomGesturePos(this.getCustomGesturePosition());
		clone.setImage(this.bitmap);
		return clone;
	}
	
	/**
	 * Return the custom signature gesture vector
	 * @return
	 */
	public Vector<Vector<PointF>> getCustomGesture() {
		return customGesture;
	}
	
	/**
	 * Return the custom signature vector as a PDFPath 
	 * @return
	 */
	public PDFPath getCustomGesturePDF() {
		// Returns null when there is no gesture or the first stroke has no points. Empty strokes
		// after the first are skipped.
		PDFPath pdfPath;
		if (customGesture != null &&
			customGesture.size() > 0 &&
			customGesture.get(0).size() > 0){
			pdfPath = new PDFPath(0f);
		}else{
			return null;
		}
		
		// Each stroke starts a new subpath with moveTo, then adds one lineTo per remaining point.
		// For example, a stroke of 3 points gives 1 moveTo and 2 lineTo calls.
		for (Vector<PointF> stroke : customGesture){
			if (stroke.size() > 0){
				pdfPath.moveTo(stroke.get(0).x, stroke.get(0).y);
				for (int a = 1; a<stroke.size(); a++){
					pdfPath.lineTo(stroke.get(a).x, stroke.get(a).y);
				}
			}
		}
		
		return pdfPath;
	}
	
	/**
	 * Return the custom signature position
	 * @return
	 */
	public Position getCustomGesturePosition() {
		return customGesturePosition;
	}
	
	/**
	 * Returns the display name of the signature.
	 */
	public String getDisplayName(){
		return displayName;
	}
	
	/**
	 * Returns a bitmap image for the signature
	 * @return
	 */
	public Bitmap getImage(){
		// A bitmap set directly takes precedence over the path. Otherwise the file is decoded
		// again on every call and not cached. An unreadable file or any thrown exception results
		// in null.
		Bitmap decodedImage = null;
		if(bitmap != null){
			decodedImage = bitmap;
		}else if(!StringUtils.isEmpty(imagePath)){
			try{
				decodedImage = BitmapFactory.decodeFile(imagePath);
			}catch(Exception e){
				
			}
		}
		
		return decodedImage;
	}
	
	/**
	 * Returns the position in which to draw the Image
	 * @return
	 */
	public Position getImagePosition(){
		return imagePosition;
	}
	
	/**
	 * Returns the transparency of the background image.
	 * A float from 0 - 1
	 * @return
	 */
	public float getImageTransparency(){
		return imageTransparency;
	}
	
	/**
	 * Returns the File path to the image.
	 * Empty string is returned if path is not set.
	 */
	public String getPath(){
		// Never returns null, so callers can use the result without a null check.
		return (imagePath == null ? "" : imagePath);
	}
	
	/**
	 * Returns the left text that should be shown in the signature.
	 * Empty string is returned if text is not set.
	 */
	public String getTextLeft(){
		return (textLeft == null ? "" : textLeft);
	}
	
	/**
	 * Returns the right text that should be show in the signature.
	 * Empty string is return if text is not set.
	 */
	public String getTextRight(){
		return (textRight == null ? "" : textRight);
	}
	
	/**
	 * @return true if the Common Name field of the certificate should be displayed
	 */
	public boolean isVisibleCommonName(){
		return visibleCommonName;
	}
	
	/**
	 * @return True if the Country field of the certificate should be displayed
	 */
	public boolean isVisibleCountry(){
		return visibleCountry;
	}
	
	/**
	 * @return true if the date field should be displayed
	 */
	public boolean isVisibleDate(){
		return visibleDate;
	}
	
	/**
	 * @return true if the "Digitally Signed:" text should be displayed
	 */
	public boolean isVisibleDigitallySigned(){
		return visibleDigitallySigned;
	}
	
	/**
	 * @return True if the E-mail field of the certificate should be displayed
	 */
	public boolean isVisibleEmail(){
		return visibleEmail;
	}
	
	/**
	 * @return True if the Locality field of the certificate should be displayed
	 */
	public boolean isVisibleLocal(){
		return visibleLocal;
	}
	
	/**
	 * @return True if the distinguished name should be displayed
	 */
	public boolean isVisibleMisc(){
		return visibleMisc;
	}
	
	/**
	 * @return True if the name of the signer should be displayed.
	 */
	public boolean isVisibleName(){
		return visibleName;
	}
	
	/**
	 * @return True if the Organization field of the certificate should be displayed
	 */
	public boolean isVisibleOrgName(){
		return visibleOrgName;
	}
	
	/**
	 * @return True if the Organizational Unit(OU) field of the certificate should be displayed.
	 */
	public boolean isVisibleOrgUnit(){
		return visibleOrgUnit;
	}
	
	/**
	 * @return True if the State field of the certificate should be displayed
	 */
	public boolean isVisibleState(){
		return visibleState;
	}
	
	/**
	 * Sets the custom signature gesture
	 * @param value
	 */
	public void setCustomGesture(Vector<Vector<PointF>> value) {
		// Stores the caller's vector itself; later changes the caller makes to it show up here.
		customGesture = value;
	}
	
	/**
	 * Sets the custom signature position
	 * @param value
	 */
	public void setCustomGesturePos(Position value) {
		// Note that this setter's name differs from the getter, getCustomGesturePosition.
		customGesturePosition = value;
	}

	/**
	 * Sets the changed displayName of this signatureAppearance	
	 */
	public void setDisplayName(String name){
		displayName = name;
	}
	
	/**
	 * Sets the display attributes of this SignatureAppearance from another appearance
	 * @param appearance
	 */
	public void setFrom(SignatureAppearance appearance){
		setDisplayName(appearance.getDisplayName());
		setImage(appearance.getPath());
		setImagePosition(appearance.getImagePosition());
		setImageTransparency(appearance.getImageTransparency());
		setTextLeft(appearance.getTextLeft());
		setTextRight(appearance.getTextRight());
		
		setVisibleCommonName(appearance.isVisibleCommonName());
		setVisibleCountry(appearance.isVisibleCountry());
		setVisibleDate(appearance.isVisibleDate());
		setVisibleDigitallySigned(appearance.isVisibleDigitallySigned());
		setVisibleEmail(appearance.isVisibleEmail());
		setVisibleLocal(appearance.isVisibleLocal());
		setVisibleMisc(appearance.isVisibleMisc());
		setVisibleName(appearance.isVisibleName());
		setVisibleOrgName(appearance.isVisibleOrgName());
		setVisibleOrgUnit(appearance.isVisibleOrgUnit());
		setVisibleState(appearance.isVisibleState());
		setCustomGesture(appearance.getCustomGesture());
		setCustomGesturePos(appearance.getCustomGesturePosition());
		setImage(appearance.bitmap);
	}
	
	/**
	 * Sets the bitmap that should be used for the background of the signature.
	 * @param image
	 */
	public void setImage(Bitmap image){
		// While non-null, this bitmap is what getImage returns, whatever the path holds.
		bitmap = image;
	}
	
	/**
	 * Sets the File path to the image used in the background.
	 * @param imagePath
	 */
	public void setImage(String imagePath){
		this.imagePath = imagePath;
	}
	
	/**
	 * Sets the position in which to draw the Image
	 * @param imagePosition
	 */
	public void setImagePosition(Position imagePosition){
		this.imagePosition = imagePosition;
	}
	
	/**
	 * Sets the transparency of the background image.
	 * @param imageTransparency
	 */
	public void setImageTransparency(float imageTransparency){
		this.imageTransparency = imageTransparency;
	}
	
	/**
	 * Sets the left text that should be displayed in the signature.
	 * @param text
	 */
	public void setTextLeft(String text){
		this.textLeft = text;
	}
	
	/**
	 * Sets the right text that should be displayed in the signature.
	 * @param text
	 */
	public void setTextRight(String text){
		this.textRight = text;
	}
	
	/**
	 * Set how the Common Name (CN) field of the certificate should be displayed
	 * by default it is true.
	 * @param display
	 */
	public void setVisibleCommonName(boolean display){
		visibleCommonName = display;
	}
	
	/**
	 * Set how the Country field of the certificate should be displayed
	 * By default this is set to true
	 * @param display
	 */
	public void setVisibleCountry(boolean display){
		visibleCountry = display;
	}
	
	/**
	 * Sets whether the date field should be displayed.
	 * @param display
	 */
	public void setVisibleDate(boolean display){
		visibleDate = display;
	}
	
	/**
	 * Set whether the "Digitally Signed:" text should be displayed.
	 * By default it is set to true
	 * @param display
	 */
	public void setVisibleDigitallySigned(boolean display){
		visibleDigitallySigned = display;
	}
	
	/**
	 * Sets how the Email field of the certificate should be displayed.
	 * By default it is set to true
	 * @param display
	 */
	public void setVisibleEmail(boolean display){
		visibleEmail = display;
	}
	
	/**
	 * Sets how the Locality field of the certificate should be displayed
	 * By default this is set to true. 
	 * @param display
	 */
	public void setVisibleLocal(boolean display){
		visibleLocal = display;
	}
	
	/**
	 * Sets whether the distinguished name field should be displayed.
	 * By default this is set to true.
	 * @param display
	 */
	public void setVisibleMisc(boolean display){
		visibleMisc = display;
	}
	
	/**
	 * Sets whether or not the name of the signer should be displayed.
	 * @param display
	 */
	public void setVisibleName(boolean display){
		visibleName = display;
	}
	
	/**
	 * Sets how the Organization field of the certificate should be displayed.
	 * By default it is set to true
	 * @param display
	 */
	public void setVisibleOrgName(boolean display){
		visibleOrgName = display;
	}
	
	/**
	 * Sets how the Organizational Unit field of the certificate should be displayed
	 * By default this is set to true. 
	 * @param display
	 */
	public void setVisibleOrgUnit(boolean display){
		visibleOrgUnit = display;
	}
	
	/**
	 * Sets how the State field of the certificate should be displayed
	 * By default this is set to true. 
	 * @param display
	 */
	public void setVisibleState(boolean display){
		visibleState = display;
	}
	
	/**
	 * Set how the specified fields of the certificate should be displayed
	 * @param display
	 */
	public void showCertificateDN(boolean display){
		// Switches the certificate fields on or off together. The name, date, "Digitally Signed"
		// and distinguished name flags are not changed.
		visibleCommonName = display;
		visibleOrgUnit = display;
		visibleOrgName = display;
		visibleLocal = display;
		visibleState = display;
		visibleCountry = display;
		visibleEmail = display;
	}
	
	/**
	 * Returns the display name for this SignatureAppearance if set.
	 * Otherwise return the default toString() method;
	 */
	@Override
	public String toString() {
		// Falls back to Object's identity string when the display name is null or empty.
		if (!StringUtils.isEmpty(displayName)){
			return displayName;
		}else{
			return super.toString();
		}
	}
}
