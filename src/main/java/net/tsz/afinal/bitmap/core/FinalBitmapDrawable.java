/*
 * Wraps a Bitmap in a drawable that can recycle its bitmap on request, unless it was built as
 * non-recyclable. Drawing swallows exceptions, and the factories take Resources from the context
 * only when it is a View.
 */
package net.tsz.afinal.bitmap.core;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

@SuppressWarnings("deprecation")
public class FinalBitmapDrawable extends BitmapDrawable {

	private boolean recyclable = true;
	
	public FinalBitmapDrawable(Resources res, Bitmap bitmap,boolean recyclable) {
		super(res, bitmap);
		this.recyclable = recyclable;
	}
	
	@Override
	public void draw(Canvas canvas) {
		// Any exception from drawing is dropped, so a failed draw draws nothing instead of
		// propagating.
		try {
			super.draw(canvas);
		} catch (Exception e) {
		}
	}
	
	//回收内存
	public void free(){
		if(recyclable){
			Bitmap bitmap = super.getBitmap();
			if(bitmap == null){
				return;
			}
			// Locking the bitmap keeps concurrent free calls from recycling it twice.
			synchronized (bitmap) {
				if(bitmap != null && !bitmap.isRecycled()){
					bitmap.recycle();
				}
			}
		}
	}
	
	public static FinalBitmapDrawable createFinalBitmapDrawable(Object context, Bitmap bitmap){
		return createFinalBitmapDrawable(context, bitmap, true);
	}
	
	public static FinalBitmapDrawable createFinalBitmapDrawable(Object context, Bitmap bitmap,boolean recyclable){
		// Null or non-View contexts give null Resources.
		Resources res = ((context != null && context instanceof View) ? ((View)context).getResources() : null);
		return new FinalBitmapDrawable(res,bitmap,recyclable);
	}
}
