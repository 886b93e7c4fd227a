package com.ralleto.platform.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.ralleto.platform.android.event.TouchListener;

public class DPTZPreviewView extends PreviewView {

    private int previewWidth;	// The width of the preview window
    private int previewHeight;	// The height of the preview window
    private int[] internalPadding = new int[4];	// internal padding

    public int titlebarheight;	// the height of titlebar
    public int toolbarheight;	// the height of the toolbar

    private Matrix transform = new Matrix();

	// a clip rect for drawing
    private Rect clipRect;

    // size of the last drawn bitmap
    private int bitmapWidth = 0;
    private int bitmapHeight = 0;

    private Matrix defaultTransform;
    private float transformValues[] = new float[9];
    private float defaultValues[] = new float[9];

    private float old_canvasHeight =0;
    private float old_canvasWidth = 0;

    private TouchListener touchListener;

    public DPTZPreviewView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

    /**
     *  Get padding parameters
     */
    public final int[] getPreviewPadding() {
        return internalPadding;
    }

    /**
     *  Get preview bitmap width
     */
    public final int getPreviewWidth() {
        return previewWidth;
    }

    /**
     *  Get preview bitmap height
     */
    public final int getPreviewHeight() {
        return previewHeight;
    }
    
    /**
     *  Get zoom scale
     */
    public final float getScale()
    {
    	transform.getValues(transformValues);
    	// Before any fit defaultValues is all zero, so the raw scale is returned to avoid dividing by
    	// zero.
    	if(defaultValues[0] == 0)
    		return transformValues[0];
    	else
    		return transformValues[0]/defaultValues[0];
    }
        
    /**
     *  Set zoom scale
     */
    public final void setScale( float scale )
    {
    	transform.setScale(scale, scale);
    }
    
    /**
     *  Get translate x
     */
    public final float getTranslateX()
    {
    	transform.getValues(transformValues);
    	return transformValues[2] - defaultValues[2];
    }

    /**
     *  Get translate y
     */
    public final float getTranslateY()
    {
    	transform.getValues(transformValues);
    	// Returns the translation of Y direction
    	return transformValues[5] - defaultValues[5];
    }

    public final void setTranslate( float dx, float dy )
    {
    	transform.setTranslate(dx, dy);
    }
    
    /**
     *  Reposition source region
     */
    public final void translate( float dx, float dy)
    {
       	transform.postTranslate(dx, dy);
    }
    
    public final void restoreScaleTranslate()
    {
        // Rebuilds the fitted transform from defaultValues: scale first, then offset, so the offset is
        // not scaled.
        transform.setScale( defaultValues[0], defaultValues[0]);
    	transform.postTranslate( defaultValues[2], defaultValues[5]);
    }
    
    public final void setTouchEventListener( TouchListener touchListener )
    {
    	this.touchListener = touchListener;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if( this.touchListener != null ){
        	touchListener.passTouchEvent(event);
        }
		// Always consumes the event so later move and up events keep coming here.
		return true;
	}

	public void onProfileChanged() {
		// Initialize
		defaultTransform = null;
		// Clearing defaultValues and defaultTransform makes the next draw recompute the fit for the new
		// bitmap size.
		defaultValues = new float[9];
		this.transform.reset();
	}

	public void onCanvasChanged() {
		// Fits the bitmap into the canvas minus title bar and tool bar; with a 1000 px canvas, 100
		// px of bars and a 300 px bitmap, the height ratio is 3.0.
		float heightRatio = (this.canvas_height_ - this.titlebarheight - this.toolbarheight)/(float)this.bitmapHeight ;
		float widthRatio = this.canvas_width_/(float)this.bitmapWidth;

		float scale = Math.min(heightRatio, widthRatio);

        //get graph position
        int startx = 0;
        int starty = 0;

        if (heightRatio < widthRatio) {
            //use height
            startx = (int)((this.canvas_width_ - this.bitmapWidth * scale)/2);
        }else{
            //use width
            starty = (int)((this.canvas_height_ - this.bitmapHeight * scale)/2);
        }

        this.internalPadding[0] = starty;// top padding
        this.internalPadding[1] = startx;// left padding

        // Bottom padding is the top offset minus the title height shrunk by the scale, so it can
        // be negative.
        this.internalPadding[2] = starty - (int)(this.title_height_ / scale);
        this.internalPadding[3] = startx;

        this.previewWidth  = (int)(this.bitmapWidth * scale);
        this.previewHeight = (int)(this.bitmapHeight * scale);

        this.clipRect = new Rect( startx, starty, startx + this.previewWidth, starty + this.previewHeight);

        this.defaultTransform = null;
        this.defaultTransform = new Matrix();
        this.defaultTransform.setScale(scale,scale);
        this.defaultTransform.postTranslate(startx,starty);
        // defaultValues keeps the fitted scale and offset; getScale and the translate getters report
        // relative to it.
        this.defaultTransform.getValues(defaultValues);

		// Resets the live transform to the fitted one, dropping any user zoom or pan.
		this.restoreScaleTranslate();

	}

	@Override
	protected void DrawBitmap(Canvas canvas, byte[] imagedata) {

		int width, height;
		float heightRatio, widthRatio;
		float scale;

		// Converts byte array to a bitmap graphic
		Bitmap bitmap = BitmapFactory.decodeByteArray(imagedata, 0,
				imagedata.length);
		if (bitmap == null)
			return;

		height = bitmap.getHeight();
		width = bitmap.getWidth();

		if (height <= 0 || width <= 0)
			return;

		// The fit is computed only once, until onProfileChanged clears defaultTransform.
		if (this.defaultTransform == null) {
			// get DPI Ratio to fit the graph.
			heightRatio = this.canvas_height_without_title_ / (float) height;
			widthRatio = this.canvas_width_ / (float) width;

			scale = Math.min(heightRatio, widthRatio);

			// get graph position
			int startx = 0;
			int starty = 0;

			if (heightRatio < widthRatio) {
				// use height
				startx = (int) ((this.canvas_width_ - width * scale) / 2);
			} else {
				// use width
				starty = (int) ((this.canvas_height_without_title_ - height * scale) / 2);
			}

			// Moves the image below the title, scaled by the fit factor.
			starty += ((float) this.title_height_) * scale;

			internalPadding[0] = starty;// top padding
			internalPadding[1] = startx;// left padding

			internalPadding[2] = starty - (int) ((float) this.title_height_ / scale);
			internalPadding[3] = startx;

			this.previewWidth = (int) (width * scale);
			this.previewHeight = (int) (height * scale);

			defaultTransform = new Matrix();
			defaultTransform.setScale(scale, scale);
			defaultTransform.postTranslate(startx, starty);
			defaultTransform.getValues(defaultValues);

			// preScale keeps any zoom already in transform and then moves the result by the fit
			// offset.
			transform.preScale(scale, scale);
			transform.postTranslate(startx, starty);

			clipRect = new Rect(startx, starty, startx + previewWidth, starty
					+ previewHeight);

		}

		// The clip keeps the black fill and the bitmap inside the fitted preview area.
		canvas.clipRect(clipRect);
		canvas.drawColor(Color.BLACK);
		canvas.setMatrix(transform);
		// Draw a bitmap
		canvas.drawBitmap(bitmap, 0, 0, null);
		canvas.restore();
		// Releases bitmap resources
		bitmap.recycle();

	}

	@Override
	protected void DrawBitmap(Canvas canvas, int imagedata[], int width, int height) {

		if (width <= 0 || height <= 0)
			return;

		// Converts pixel array to a bitmap graphic
		Bitmap.Config conf = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = Bitmap.createBitmap(imagedata, width, height, conf);

		// Recompute the layout when the canvas size changes
		if ((old_canvasWidth != this.canvas_width_) || (old_canvasHeight != canvas_height_))
		{
			this.onCanvasChanged();
			this.old_canvasWidth = this.canvas_width_;
			this.old_canvasHeight = this.canvas_height_;
		}

		// Reset the transforms when the bitmap size changes
		if (this.bitmapWidth != width	|| this.bitmapHeight != height) 
		{
			this.bitmapWidth = width;
			this.bitmapHeight = height;
			this.onProfileChanged();
		}

		// Bitmap creation can fail; this check comes after the state updates, so a failed frame
		// still updates the stored sizes.
		if (bitmap == null || height <= 0 || width <= 0) return;

		// applies matrix(scale, translate) while drawing the bitmap
		if (this.defaultTransform == null) {

            // get DPI Ratio to fit the graph.
            float heightRatio = (this.canvas_height_ - this.titlebarheight - this.toolbarheight) / (float) height;
            float widthRatio = this.canvas_width_ / (float) width;
            float scale = Math.min(heightRatio, widthRatio);

            //get graph position
            int startx = 0;
            int starty = 0;

            if (heightRatio < widthRatio) {
                //use height
                startx = (int) ((this.canvas_width_ - width * scale) / 2);
            } else {
                //use width
                starty = (int) ((this.canvas_height_ - height * scale) / 2);
            }

            internalPadding[0] = starty;// top padding
            internalPadding[1] = startx;// left padding

            internalPadding[2] = starty - (int) ((float) this.title_height_ / scale);
            internalPadding[3] = startx;

            this.previewWidth = (int) (width * scale);
            this.previewHeight = (int) (height * scale);

            defaultTransform = new Matrix();
            defaultTransform.setScale(scale, scale);
            defaultTransform.postTranslate(startx, starty);
            defaultTransform.getValues(defaultValues);

            transform.preScale(scale, scale);
            transform.postTranslate(startx, starty);

            clipRect = new Rect(startx, starty, startx + previewWidth, starty
                    + previewHeight);

        }

        canvas.clipRect(clipRect);
        canvas.drawColor(Color.BLACK);
        canvas.setMatrix(transform);
        // Draw a bitmap
        try
        {
            canvas.save();
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.restore();	// Restores canvas status
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        // Releases bitmap resources
        bitmap.recycle();
	}

	/** 
	 * Draw strings
	 *  
	 * @param canvas
	 * @param str Strings to be displayed
	 */
	@Override
	protected void DrawText(Canvas canvas, String str) {
		Rect bounds = new Rect();
		text_paint_.getTextBounds(str, 0, str.length(), bounds);
		canvas.drawText(str, (this.canvas_width_ - bounds.width()) / 2.0F,
				(this.canvas_height_ / 2.0F) + this.title_height_, this.text_paint_);
	}

	@Override
	protected void DrawFocusRect(Canvas canvas, Paint paint) {
	}
}
