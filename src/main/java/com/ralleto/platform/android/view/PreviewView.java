/*
 * Draws camera output onto a SurfaceView. Camera listener callbacks and packet events all lead
 * into Preview(), which locks the surface canvas, may fill the background, and draws one of three
 * things: a decoded frame, or a status or error message over a placeholder image. It then adds a
 * focus border and a centred title and posts the canvas. The surface callbacks record, under a
 * lock on the holder, whether the surface exists and how big it is; Preview draws only between
 * surfaceCreated and surfaceDestroyed, and not while a size change started in onMeasure is waiting
 * for surfaceChanged. The last event is kept so invalidate() and surfaceChanged can repaint it,
 * and the paints, message strings and placeholder bytes are static and shared by every instance.
 */
package com.ralleto.platform.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.ralleto.liveviewer.ds.CameraStreamingHandle;
import com.ralleto.liveviewer.event.CameraListener;
import com.ralleto.liveviewer.event.CameraPacketListener;
import com.ralleto.liveviewer.event.PacketEvent;
import com.ralleto.platform.android.NuApplication;
import com.ralleto.platform.android.R;
import com.ralleto.util.Toolkit;

import java.io.IOException;
import java.io.InputStream;

public class PreviewView extends SurfaceView implements SurfaceHolder.Callback, CameraListener, CameraPacketListener {

    /**
     * Title paint; SetTitle resets its text size for each layout, while title_height_ stays fixed
     * from the static block's size-10 measurement.
     */
    protected static final Paint title_paint_;
    /**
     * Encoded placeholder image, read from resources by the first constructor and decoded again on
     * every use.
     */
    protected static byte[] novideo_image_data_;
    protected static String format_error_;
    protected static String profile_error_;
    protected static String disconnect_;
    protected static String connecting_;

    protected static final int title_padding_up_single_view_ = 15 * 2;
    protected static final int[] title_padding_ = {2, 15, 2, 2};
    /**
     * Set once in the static block to the height of "B" at text size 10 plus the top and bottom
     * paddings (15 and 2); it reserves a title strip at the top of every frame.
     */
    protected static final int title_height_;

    protected static final Paint text_paint_;
    protected static final Paint focus_paint_;
    protected static final Paint background_paint_;
    protected float canvas_width_;
    protected float canvas_height_;
    /**
     * Canvas height minus title_height_, the area that images are fitted into; only surfaceChanged
     * sets it.
     */
    protected float canvas_height_without_title_;
    /**
     * Title as drawn, possibly cut and ended with "..."; title_ keeps the full string so it can be
     * applied again after a resize.
     */
    protected String output_title_;
    protected int title_width_;

    public boolean has_video_ = true;
    /**
     * Set to true when a decoded pixel frame is drawn; this class never sets it back to false.
     */
    public boolean is_streaming_ = false;

    /**
     * The view's own focus flag, set by a touch or by SetHasFocus and returned by the overridden
     * hasFocus(); it decides the green border and whether every frame clears the background.
     */
    private boolean has_focus_;
    private PacketEvent last_event_;
    private String title_;
    private SurfaceHolder surface_holder_;
    /**
     * Preview draws only while this is true and changing_size_ is false; the surface callbacks
     * write it under the holder's lock.
     */
    private boolean has_create_;
    private boolean changing_size_;
    /**
     * Number of upcoming frames that start with a background fill; ClearBuffer sets it to 3 and
     * Preview counts it down.
     */
    private int clear_buffer_count_;

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // These values are static, so only the first instance loads them and later instances reuse
        // them.
        if (format_error_ == null)
            format_error_ = this.getResources().getString(R.string.msg_format_error);
        if (profile_error_ == null)
            profile_error_ = this.getResources().getString(R.string.msg_profile_error);
        if (disconnect_ == null)
            disconnect_ = this.getResources().getString(R.string.msg_disconnect);
        if (connecting_ == null)
            connecting_ = this.getResources().getString(R.string.msg_connecting);
        if (novideo_image_data_ == null) {
            Resources res = this.getResources();
            try (InputStream in = res.openRawResource(R.drawable.novideo)) {
                novideo_image_data_ = new byte[in.available()];
                in.read(novideo_image_data_);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Registering as the holder's callback is what drives surfaceCreated, surfaceChanged and
        // surfaceDestroyed, which gate all drawing.
        surface_holder_ = getHolder();
        surface_holder_.setSizeFromLayout();
        surface_holder_.addCallback(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press marks this view focused for the custom border even when it is not focusable; a
        // non-focusable view then consumes the event without passing it to the superclass.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            has_focus_ = true;

        if (!isFocusable())
            return true;

        return super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With a width mode other than UNSPECIFIED the view keeps its last surface size. Under
        // UNSPECIFIED the mode bits are zero, so the width int is the requested size itself and is
        // used directly.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            setMeasuredDimension((int) canvas_width_, (int) canvas_height_);
            return;
        }

        // Blocks Preview until surfaceChanged reports the new size and clears the flag.
        changing_size_ = true;

        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        surface_holder_.setFixedSize(widthMeasureSpec, heightMeasureSpec);

        canvas_height_ = heightMeasureSpec;
        canvas_width_ = widthMeasureSpec;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    @Override
    public void invalidate() {
        // SurfaceView content comes from lockCanvas rather than onDraw, so the last event is drawn
        // onto the surface again explicitly.
        super.invalidate();
        if (last_event_ != null)
            Preview(last_event_);
    }

    @Override
    public boolean hasFocus() {
        // Returns the view's own flag rather than the framework's focus state.
        return has_focus_;
    }

    public void SetHasFocus(boolean has_focus) {
        has_focus_ = has_focus;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Synchronizes on the holder, the same monitor Preview holds while drawing, so the flag
        // cannot change in the middle of a frame.
        synchronized (this.surface_holder_) {
            has_create_ = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        synchronized (this.surface_holder_) {
            canvas_height_ = height;
            canvas_width_ = width;
            changing_size_ = false;

            // Example: a 650-pixel-high surface with a 50-pixel title strip leaves 600 pixels for
            // images.
            canvas_height_without_title_ = canvas_height_ - title_height_;
        }

        // SetTitle measured nothing while the width was still 0, so the stored title is applied
        // again now that the width is known; the last event is then repainted at the new size.
        if (title_ != null) {
            ClearBuffer();
            SetTitle(title_);
        }
        if (last_event_ != null)
            Preview(last_event_);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        synchronized (this.surface_holder_) {
            has_create_ = false;
        }
    }

    public final void SetTitle(String str) {
        // Single view draws no title, so the call returns before touching title_ or output_title_.
        if (Toolkit.isSingleView)
            return;

        title_ = str;
        output_title_ = str;

        // Until the surface has a width the title is stored but not measured; surfaceChanged calls
        // this method again later.
        if (canvas_width_ <= 0)
            return;

        int limit = 20;
        if (Toolkit.isSingleView) {
            title_paint_.setTextSize(40);
            if (Toolkit.isPortrait) {
                limit = 20;
            } else {
                limit = 44;
            }
        } else {
            // The text size comes from orientation, the device width band and gridLayout. Example:
            // portrait, width 1080 and gridLayout 4 give size 28.
            if (Toolkit.isPortrait) {
                if (Toolkit.deviceWidthResolution >= 1920) {
                    if (Toolkit.gridLayout == 6)
                        title_paint_.setTextSize(30);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 4)
                        title_paint_.setTextSize(36);
                    else
                        title_paint_.setTextSize(40);
                } else if (Toolkit.deviceWidthResolution < 1920 && Toolkit.deviceWidthResolution >= 1080) {
                    if (Toolkit.gridLayout == 6)
                        title_paint_.setTextSize(24);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 4)
                        title_paint_.setTextSize(28);
                    else
                        title_paint_.setTextSize(32);
                } else if (Toolkit.deviceWidthResolution < 1080 && Toolkit.deviceWidthResolution >= 800) {
                    if (Toolkit.gridLayout == 6)
                        title_paint_.setTextSize(20);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 4)
                        title_paint_.setTextSize(26);
                    else
                        title_paint_.setTextSize(30);
                } else {
                    title_paint_.setTextSize(16);
                }
            } else {
                // Landscape groups gridLayout 5 with 3 rather than with 4; for example, width 1920
                // and gridLayout 3 give size 32.
                if (Toolkit.deviceWidthResolution >= 1920) {
                    if (Toolkit.gridLayout == 6)
                        title_paint_.setTextSize(30);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 3)
                        title_paint_.setTextSize(32);
                    else
                        title_paint_.setTextSize(34);
                } else if (Toolkit.deviceWidthResolution < 1920 && Toolkit.deviceWidthResolution >= 1200) {
                    if (Toolkit.gridLayout == 6)
                        title_paint_.setTextSize(20);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 3)
                        title_paint_.setTextSize(26);
                    else
                        title_paint_.setTextSize(30);
                } else if (Toolkit.deviceWidthResolution < 1200 && Toolkit.deviceWidthResolution >= 960) {
                    if (Toolkit.gridLayout == 6)
                        title_paint_.setTextSize(20);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 3)
                        title_paint_.setTextSize(24);
                    else
                        title_paint_.setTextSize(30);
                } else {
                    title_paint_.setTextSize(16);
                }
            }

            // Layouts 2 and 3 allow 28 characters before the title is cut; other layouts allow 18.
            if (Toolkit.gridLayout == 2 || Toolkit.gridLayout == 3)
                limit = 28;
            else
                limit = 18;
        }

        // Example: with a limit of 18, a 25-character name becomes its first 18 characters plus
        // "...", 21 characters in all.
        if (output_title_.length() > limit)
            output_title_ = output_title_.substring(0, limit) + "...";

        Rect rect = new Rect();
        title_paint_.getTextBounds(output_title_, 0, output_title_.length(), rect);
        // Preview centres the title at (canvas_width_ - title_width_) / 2, so the width is
        // measured with the same paint and size.
        title_width_ = rect.width();
    }

    public final void SetNoVideo() {
        has_video_ = false;
        // Dropping focus makes Preview clear the background on every frame while the placeholder
        // is shown.
        has_focus_ = false;
        // Type VIDEO with the no-video bytes makes Preview() draw the placeholder image through the
        // bitmap path.
        last_event_ = new PacketEvent(novideo_image_data_, PacketEvent.VIDEO, null);
        ClearBuffer();
        // An empty title fails Preview's length check, so no title text is drawn.
        SetTitle("");
        Preview(last_event_);
    }

    public final void SetWithVideo() {
        has_video_ = true;
    }

    @Override
    public void CameraConnected(CameraStreamingHandle handle) {
    }

    @Override
    public void CameraDisconnect(CameraStreamingHandle handle) {
        // The title is set before ClearBuffer and Preview so the frame with the disconnect message
        // carries the camera name.
        SetTitle(handle.GetName());
        ClearBuffer();
        Preview(new PacketEvent(null, PacketEvent.TEXT, disconnect_));
    }

    @Override
    public void CameraConnecting(CameraStreamingHandle handle, String model) {
        if (handle.GetName() != null)
            SetTitle(handle.GetName());

        ClearBuffer();
        // For one package type and model the connecting text is empty, so only the placeholder
        // image appears.
        if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM && model.equals("DCS-100")) {
            Preview(new PacketEvent(null, PacketEvent.TEXT, ""));
        } else {
            Preview(new PacketEvent(null, PacketEvent.TEXT, connecting_));
        }
    }

    @Override
    public void CameraConnectFail(CameraStreamingHandle handler, int err_no, String model) {
        ClearBuffer();
        if (NuApplication.packageType == NuApplication.DLINK_DVIEWCAM && model.equals("DCS-100")) {
            Preview(new PacketEvent(null, PacketEvent.TEXT, ""));
        } else {
            Preview(new PacketEvent(null, PacketEvent.TEXT, disconnect_));
        }
    }

    @Override
    public void PacketReceive(CameraStreamingHandle handle, PacketEvent e) {
        // Setting the clear count again on every packet means each frame fills the background
        // before it draws.
        ClearBuffer();
        if (handle != null && handle.GetName() != null)
            SetTitle(handle.GetName());
        Preview(e);
    }

    protected void Preview(PacketEvent e) {
        // Stored before any check so invalidate() and surfaceChanged can repaint it even when this
        // call draws nothing.
        last_event_ = e;
        Canvas canvas = null;
        try {
            // The flags are checked once before lockCanvas and again under the lock, because
            // surfaceDestroyed or a resize can change them in between; a null canvas from
            // lockCanvas skips drawing.
            if (has_create_ && !changing_size_) {
                canvas = surface_holder_.lockCanvas(null);

                synchronized (this.surface_holder_) {
                    if (has_create_ && !changing_size_ && canvas != null) {
                        // Without focus the count is set back to 3 on each frame, so the
                        // background is always filled; with focus it runs down, and the fills stop
                        // after three frames.
                        if (!has_focus_) {
                            ClearBuffer();
                        }
                        if (clear_buffer_count_ > 0) {
                            if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
                                canvas.drawColor(Color.parseColor("#A9A9A9"));
                            else
                                canvas.drawColor(Color.BLACK);
                            clear_buffer_count_--;
                        }

                        // VIDEO carries encoded bytes, including the placeholder from SetNoVideo;
                        // the two error types draw a fixed message over the placeholder. Other
                        // types are handled by the checks below.
                        switch (e.type) {
                            case PacketEvent.VIDEO:
                                if (e.data != null)
                                    DrawBitmap(canvas, e.data);
                                break;

                            case PacketEvent.FORMAT_ERROR:
                                DrawText(canvas, format_error_);
                                break;

                            case PacketEvent.PROFILE_ERROR:
                                DrawText(canvas, profile_error_);
                                break;
                        }

                        // An event with no encoded data but with a decoded pixel buffer takes the
                        // pixel path and marks the view as streaming.
                        if (e.data == null && e.decodeBuf != null) {
                            is_streaming_ = true;
                            DrawBitmap(canvas, e.decodeBuf, e.width, e.height);
                        }

                        // Type TEXT is a status message and draws its text over the no-video image.
                        if (e.type == PacketEvent.TEXT)
                            DrawText(canvas, e.text);

                        if (has_focus_)
                            DrawFocusRect(canvas, focus_paint_);

                        // The title baseline sits at title_height_ minus the bottom padding of 2,
                        // centred horizontally; single view draws no title.
                        if (output_title_ != null && output_title_.length() > 0) {
                            if (!Toolkit.isSingleView)
                                canvas.drawText(output_title_, (canvas_width_ - title_width_) / 2, title_height_ - title_padding_[3], title_paint_);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            System.out.println("PreviewView.Preview: " + ex.toString());
            ex.printStackTrace();
        } catch (OutOfMemoryError er) {
            System.out.println("PreviewView.Preview: " + er.toString());
            System.gc();
        } finally {
            // Once the canvas is locked it is posted in every case, so an exception never leaves
            // the surface locked.
            if (canvas != null) {
                surface_holder_.unlockCanvasAndPost(canvas);
            }
        }
    }

    protected void DrawBitmap(Canvas canvas, byte[] data) {
        Bitmap bitmap;
        // decodeByteArray returns null for bytes it cannot decode, and then nothing is drawn.
        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        if (bitmap == null)
            return;

        int offset_x = 0;
        int offset_y = 0;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        if (height <= 0 || width <= 0)
            return;

        canvas.save();
        // Within 1 pixel of the area below the title, the image is drawn unscaled at the origin.
        // Otherwise it is scaled evenly to fit that area and centred along the axis that has room
        // to spare; offsets are in bitmap units because canvas.scale applies to them. Example:
        // canvas 1080×650, title 50, image 640×480 give scale_y 1.25, scale_x 1.6875 and scale
        // 1.25; offset_x is (864-640)/2 = 112 and offset_y is 50/1.25 = 40, so the image lands at
        // screen (140, 50) at 800×600.
        if (Math.abs(height - canvas_height_without_title_) > 1f || Math.abs(width - canvas_width_) > 1f) {
            float scale_y = canvas_height_without_title_ / (float) height;
            float scale_x = canvas_width_ / (float) width;
            float scale = Math.min(scale_y, scale_x);

            if (scale_y < scale_x) {
                offset_x = (int) ((canvas_width_ / scale - width) / 2);
            } else {
                offset_y = (int) ((canvas_height_without_title_ / scale - height) / 2);
            }

            // Moves the image below the title strip; dividing by scale turns title_height_ in
            // screen pixels into bitmap units.
            offset_y += title_height_ / scale;

            canvas.scale(scale, scale);
        }

        canvas.drawBitmap(bitmap, offset_x, offset_y, null);
        // restore undoes the scale so the text, border and title drawn afterwards use screen
        // coordinates; recycle frees the decoded pixels at once.
        canvas.restore();
        bitmap.recycle();
    }

    protected void DrawBitmap(Canvas canvas, int[] decode_buf, int decode_width, int decode_height) {
        // A frame size of zero or less cannot form a bitmap, so the frame is skipped.
        if (decode_width <= 0 || decode_height <= 0) {
            System.out.println("JJ === width & height must > 0, return");
            return;
        }

        int offset_x = 0;
        int offset_y = 0;
        Bitmap bitmap = null;
        try{
            // createBitmap throws if decode_buf holds fewer than width × height pixels; the
            // disconnect message over the placeholder is drawn instead and bitmap stays null.
            bitmap = Bitmap.createBitmap(decode_buf, decode_width, decode_height, Bitmap.Config.ARGB_8888);
        }catch(Exception e) {
            DrawText(canvas, disconnect_);
        }
        if(bitmap == null)
            System.out.println("JJ ****** bitmap=null ******");

        if (bitmap != null && decode_height > 0 && decode_width > 0) {
            canvas.save();
            if (Math.abs(decode_height - canvas_height_without_title_) > 1f || Math.abs(decode_width - canvas_width_) > 1f) {
                // The frame is scaled to a fixed size; the no-video image's dimensions drive the layout
                Bitmap bmp = BitmapFactory.decodeByteArray(novideo_image_data_, 0, novideo_image_data_.length);
                bitmap = Bitmap.createScaledBitmap(bitmap, 320, 240, true);

                // Uses the same fit-and-centre arithmetic as the byte-array overload, applied to
                // the placeholder's size.
                int width = bmp.getWidth();
                int height = bmp.getHeight();
                float scale_y = canvas_height_without_title_ / (float) height;
                float scale_x = canvas_width_ / (float) width;
                float scale = Math.min(scale_y, scale_x);

                if (scale_y < scale_x) {
                    offset_x = (int) ((canvas_width_ / scale - width) / 2);
                } else {
                    offset_y = (int) ((canvas_height_without_title_ / scale - height) / 2);
                }

                offset_y += title_height_ / scale;

                canvas.scale(scale, scale);
            }

            canvas.drawBitmap(bitmap, offset_x, offset_y, null);
            canvas.restore();
            bitmap.recycle();
        }
    }

    protected void DrawText(Canvas canvas, String text) {
        Rect rect = new Rect();
        // The message size follows the same choice by orientation, width band and gridLayout as
        // the title, with its own values; for example, landscape, width 1920 and gridLayout 3 give
        // 36.
        if (Toolkit.isSingleView)
            text_paint_.setTextSize(40);
        else {
            if (Toolkit.isPortrait) {
                if (Toolkit.deviceWidthResolution >= 1920) {
                    if (Toolkit.gridLayout == 6)
                        text_paint_.setTextSize(30);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 4)
                        text_paint_.setTextSize(36);
                    else
                        text_paint_.setTextSize(40);
                } else if (Toolkit.deviceWidthResolution < 1920 && Toolkit.deviceWidthResolution >= 1080) {
                    if (Toolkit.gridLayout == 6)
                        text_paint_.setTextSize(30);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 4)
                        text_paint_.setTextSize(36);
                    else
                        text_paint_.setTextSize(40);
                } else if (Toolkit.deviceWidthResolution < 1080 && Toolkit.deviceWidthResolution >= 800) {
                    if (Toolkit.gridLayout == 6)
                        text_paint_.setTextSize(20);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 4)
                        text_paint_.setTextSize(26);
                    else
                        text_paint_.setTextSize(30);
                } else {
                    text_paint_.setTextSize(16);
                }
            } else {
                if (Toolkit.deviceWidthResolution >= 1920) {
                    if (Toolkit.gridLayout == 6)
                        text_paint_.setTextSize(30);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 3)
                        text_paint_.setTextSize(36);
                    else
                        text_paint_.setTextSize(40);
                } else if (Toolkit.deviceWidthResolution < 1920 && Toolkit.deviceWidthResolution >= 1200) {
                    if (Toolkit.gridLayout == 6)
                        text_paint_.setTextSize(20);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 3)
                        text_paint_.setTextSize(26);
                    else
                        text_paint_.setTextSize(30);
                } else if (Toolkit.deviceWidthResolution < 1200 && Toolkit.deviceWidthResolution >= 960) {
                    if (Toolkit.gridLayout == 6)
                        text_paint_.setTextSize(20);
                    else if (Toolkit.gridLayout == 5 || Toolkit.gridLayout == 3)
                        text_paint_.setTextSize(24);
                    else
                        text_paint_.setTextSize(30);
                } else {
                    text_paint_.setTextSize(16);
                }
            }
        }
        // The placeholder image is drawn first so the message sits on top of it, centred
        // horizontally by its measured width.
        text_paint_.getTextBounds(text, 0, text.length(), rect);
        DrawBitmap(canvas, novideo_image_data_);
        // The baseline is half the full canvas height plus title_height_; a 650-pixel canvas with
        // a 50-pixel title puts it at 375.
        canvas.drawText(text, (canvas_width_ - rect.width()) / 2, canvas_height_ / 2 + title_height_, text_paint_);
    }

    protected void DrawFocusRect(Canvas canvas, Paint p) {
        // The lines run along 0 and width-1 or height-1, so all four edges fall inside the canvas.
        canvas.drawLine(0, 0, canvas_width_ - 1, 0, p);
        canvas.drawLine(0, 0, 0, canvas_height_ - 1, p);
        canvas.drawLine(canvas_width_ - 1, canvas_height_ - 1, canvas_width_ - 1, 0, p);
        canvas.drawLine(canvas_width_ - 1, canvas_height_ - 1, 0, canvas_height_ - 1, p);
    }

    // Clears the background on the next few drawn frames
    private final void ClearBuffer() {
        clear_buffer_count_ = 3;
    }

    static {
        // Runs once when the class loads and picks colours by package type.
        title_paint_ = new Paint();
        if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
            title_paint_.setColor(Color.BLACK);
        else
            title_paint_.setColor(Color.WHITE);
        title_paint_.setTextSize(10);

        text_paint_ = new Paint();
        text_paint_.setColor(Color.RED);
        text_paint_.setTextSize(16);
        text_paint_.setTypeface(Typeface.create(Typeface.DEFAULT_BOLD, Typeface.BOLD));

        focus_paint_ = new Paint();
        focus_paint_.setColor(Color.GREEN);

        background_paint_ = new Paint();
        if (NuApplication.packageType == NuApplication.SEAGATE_SURVEILLANCE)
            background_paint_.setColor(Color.parseColor("#A9A9A9"));
        else
            background_paint_.setColor(Color.BLACK);

        Rect rect = new Rect();

        // The title height is measured here at size 10, before SetTitle changes the size, and is
        // never computed again.
        title_paint_.getTextBounds("B", 0, 1, rect);
        title_height_ = rect.height() + title_padding_[1] + title_padding_[3];
    }
}
