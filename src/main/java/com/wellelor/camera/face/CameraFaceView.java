/*
 * Draws boxes for legacy Camera face results, following the same path as the camera2 overlay.
 * drawFrame stores the faces and invalidates; onDraw maps each face rect into view coordinates,
 * draws it and reports copies to the listener; clearOverlay resets the state and notifies the
 * listener.
 */
package com.wellelor.camera.face;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import com.wellelor.camera.R;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class CameraFaceView extends FaceOverlayView {
  private Camera.Face[] faces = null;
  private boolean mirror = false;
  public CameraFaceView(Context context) {
    super(context);
    // The placeholder drawable is loaded once, when the view is built.
    placeholder = getResources().getDrawable(R.drawable.rectangle);
  }

  @Override
  public void drawFrame(Object object, boolean mirrored) {
    mirror = mirrored;
    faces = (Camera.Face[]) object;
    invalidate();
  }

  @Override
  public void clearOverlay() {
    if (faces != null) {
      faces = null;
      mirror = false;
      invalidate();
    }
    if (listener != null) {
      listener.onFacesCleared();
    }
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (faces != null && faces.length > 0 && listener != null) {
      if (!cameraDrawing) {
        setCameraDraw(true);
      }
      // Camera.Face rects use coordinates from -1000 to 1000. After the flip and the rotation,
      // scaling by size/2000 and shifting by half the size maps -1000 to 0 and 1000 to the full
      // width or height, so a face at x = 0 lands at the view center.
      matrix.setScale(mirror ? -1 : 1, 1);
      matrix.postRotate(listener.getDisplayOrientation());
      matrix.postScale(getWidth() / 2000f, getHeight() / 2000f);
      matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
      // Logs the face count on every draw.
      Log.i("FaceView1", " 人脸"+faces.length + "个");
      canvas.save();
      canvas.rotate(0);
      faceRects.clear();
      //Convert Camera.Face[] to List<RectF>
      for (int i = 0; i < faces.length; i++) {
        faceRect.set(faces[i].rect);
        matrix.mapRect(faceRect);
        // Copied because faceRect is reused on the next pass of the loop.
        RectF rectF = new RectF(faceRect);
        faceRects.add(i, rectF);
        canvas.drawRect(faceRect, paint);
      }
      canvas.restore();
      //Pass the face rectangles to the listener.
      listener.onFacesUpdated(faceRects);
    }
    super.onDraw(canvas);
  }

}
