/*
 * A RelativeLayout that forwards its new size to the preview view found by initComponents. The
 * measure call is posted to the view's message queue, so it runs after onSizeChanged returns. Call
 * initComponents once the child views exist; until then preview is null and resizes are ignored.
 */
package com.ralleto.platform.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.ralleto.platform.android.view.DPTZPreviewView;

public class SingleCameraLayout extends RelativeLayout {

	private int canvasHeight;
	private int canvasWidth;
	private DPTZPreviewView preview;

	public SingleCameraLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initComponents(int resourceId) {
		preview = (DPTZPreviewView) findViewById(resourceId);
	}

	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		// The stored size is refreshed only when the width changes. A height-only change, such as
		// 1080x1920 to 1080x1000, keeps the old height of 1920.
		if (xNew != canvasWidth) {
			canvasHeight = yNew;
			canvasWidth = xNew;
		}
		post(new Runnable() {
			public void run() {
				if (preview != null)
					preview.measure(canvasWidth, canvasHeight);
			}
		});
	}
}
