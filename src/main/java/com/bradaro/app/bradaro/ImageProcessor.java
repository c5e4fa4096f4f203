/*
 * Image helpers: a static crop that limits a bitmap's aspect ratio, and RoundImage, which draws
 * its bitmap centred on a point, optionally rotated, scaled, desaturated and faded.
 */
package com.bradaro.app.bradaro;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

public class ImageProcessor
{
    Res res;

    ImageProcessor(Res res)
    {
        this.res = res;
    }

    /**
     * Centre-crops: if width/height exceeds max_aspect_max, the width is cut to
     * height*max_aspect_max; otherwise, if height/width exceeds max_aspect_min, the height is cut
     * to width*max_aspect_min. For example, 400x100 with a maximum of 2 yields the middle 200x100.
     */
    static Bitmap restrict_aspect_ratio(Bitmap in, float max_aspect_max, float max_aspect_min)
    {
        int source_w = in.getWidth();
        int source_h = in.getHeight();
        float aspect = (float)source_w / source_h;

        if (aspect > max_aspect_max)
        {
            return Bitmap.createBitmap(in, (source_w - (int)(source_h * max_aspect_max))/2, 0, (int)(source_h * max_aspect_max), source_h);
        }
        else if ((float)source_h / source_w > max_aspect_min)
        {
        	return Bitmap.createBitmap(in, 0, (source_h - (int)(source_w * max_aspect_min))/2, source_w, (int)(source_w * max_aspect_min));
        }
        else
            return in;
    }
    
    
	public static class RoundImage
	{
	    Bitmap bm;

	    Paint circle_paint;
	
	  public void draw(Canvas c, int x, int y)
	  {
	        c.drawBitmap(bm, x - bm.getWidth()*0.5f, y - bm.getHeight()*0.5f, circle_paint);
	    }
	
		    public void draw(Canvas c, int x, int y, float ang_deviation, float scale, float saturation, float alpha)
		    {
		        Matrix mat_head = new Matrix();
		        Matrix mat_rot = new Matrix();		       
		        Matrix mat_scale = new Matrix();
		        Matrix mat_trans = new Matrix();
		        
		        // The composed matrix moves the bitmap's centre to the origin, then rotates, then
		        // scales, then moves to (x, y), because each preConcat places the earlier matrix
		        // before it.
		        mat_head.setTranslate(-bm.getWidth()*0.5f, -bm.getHeight()*0.5f);
		        mat_rot.setRotate(ang_deviation);
		        mat_scale.setScale(scale, scale);
		        mat_trans.setTranslate(x, y);
		
		        mat_rot.preConcat(mat_head);
		        mat_scale.preConcat(mat_rot);
		        mat_trans.preConcat(mat_scale);
		
		        draw(c, mat_trans, saturation, alpha);
		    }
		
		  
		    public void draw(Canvas c, Matrix mat, float saturation, float alpha)
		    {
		        // Works on a copy so the filter and alpha don't change circle_paint.
		        Paint paint = new Paint(circle_paint); // duplicate
		
		        ColorMatrix cm = new ColorMatrix();
		        // A saturation of 0 gives grey and 1 keeps the colours; alpha in 0..1 maps to
		        // 0..255, so 0.5 becomes 127.
		        cm.setSaturation(saturation);
		        ColorFilter cf = new ColorMatrixColorFilter(cm);
		        paint.setColorFilter(cf);
		        paint.setAlpha((int)(alpha*255));
		
		        c.drawBitmap(bm, mat, paint);
		    }
	    
	}
	
}
