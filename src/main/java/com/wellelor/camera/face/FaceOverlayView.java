/*
 * Draws face rectangles over an image view and reports their mapped screen positions to a
 * listener. setFaces stores raw rectangles with a pivot and rotation and invalidates. onDraw maps
 * each rectangle through a rotate-then-scale matrix, strokes it, and hands the mapped list to
 * FacePositionListener, but only while cameraDrawing is false. Subclasses supply drawFrame and
 * clearOverlay.
 */
package com.wellelor.camera.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Rect;

public abstract class FaceOverlayView extends AppCompatImageView  {
    private final String tag = "FaceView";


    protected FacePositionListener listener;
    protected boolean cameraDrawing = false;
    private Rect[] faces;
    protected Matrix matrix = new Matrix();
    protected Paint paint;

    private int rotation;
    private float pivotX, pivotY;


    protected Context context;
    /**
     * Refilled on every draw and passed to the listener as this same list object, so its contents
     * change on the next onDraw.
     */
    protected List<RectF> faceRects = new ArrayList<RectF>();
    protected RectF faceRect = new RectF();
    protected Drawable placeholder = null;



    protected FaceOverlayView (Context context) {
        super(context);

        this.context = context;

        initPaint();

    }

    public abstract void drawFrame(Object face, boolean mirrored);

    public abstract void clearOverlay();

    public static FaceOverlayView create(Context context){
        FaceOverlayView faceOverlayView=null;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
        {
            faceOverlayView= new Camera2FaceView(context);
        }
        else
        {
            faceOverlayView= new CameraFaceView(context);
        }
        return faceOverlayView;
    }


    public void setFacePositionListener(FacePositionListener listener) {
        this.listener = listener;
    }




    /**
     * The listener gets the inverse of the new value before the flag changes, so
     * onCameraDrawChanged(false) means the camera now draws and onDraw stops painting rectangles.
     */
    protected void setCameraDraw(boolean drawing){
        if(listener != null){
            listener.onCameraDrawChanged(!drawing);
        }
        cameraDrawing = drawing;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // All four conditions must hold; with no listener set, nothing is drawn even when faces
        // are present.
        if (!cameraDrawing && faces != null && faces.length > 0 && listener != null) {

            float centerX = pivotX;
            float centerY = pivotY;


            // The rotation about the pivot happens first, in the reduced frame's coordinates, and
            // the scale after it, so the pivot must be given in those reduced coordinates.
            // Example: with rotation 90, a point 10 right of the pivot moves to 10 above it, and
            // then every coordinate is multiplied by 4.
            matrix.setRotate(-rotation, centerX, centerY);
            matrix.postScale(4, 4);  //检测用的画面是缩小到1/4的,这里放大回原尺寸

            faceRects.clear();

            for (int i = 0; i < faces.length; i++) {

                faceRect.set((faces[i].x), (faces[i].y), faces[i].x + faces[i].width, faces[i].y + faces[i].height);


                matrix.mapRect(faceRect);
                RectF copyRectF = new RectF(faceRect);

                // faceRects was just cleared, so index i always equals the current size and this
                // appends in detection order.
                faceRects.add(i, copyRectF);
                canvas.drawRect(faceRect, paint);




            }


            listener.onFacesUpdated(faceRects);
        }


        super.onDraw(canvas);
    }

    public void setFaces(Rect[] faces, float pivotX, float pivotY, int rotation) {
        this.faces = faces;
        this.pivotX = pivotX;
        this.pivotY = pivotY;
        this.rotation = rotation;

        invalidate();
    }

    public void clearFaces() {
        // Invalidates only when there was something to clear, but the listener is notified on
        // every call.
        if (faces != null) {
            faces = null;
            invalidate();

        }
        if(listener !=null){
            listener.onFacesCleared();
        }
    }




    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color = Color.rgb(98, 212, 68);
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);

        paint.setStrokeWidth(5);
        // Alpha is set after the colour, so the stroke is drawn at 180 of 255 opacity.
        paint.setAlpha(180);
        paint.setTextSize(80);
    }

    public interface FacePositionListener {
        void onCameraDrawChanged(boolean isDrawing);
        void onFacesUpdated(List<RectF> faceRects);
        void onFacesCleared();
        int getDisplayOrientation();
        int getPreviewDimension(String qualifier);
    }



}
