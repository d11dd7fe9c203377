/*
 * Draws boxes over the preview for camera2 face detection results. drawFrame stores the Face array
 * and the mirror flag, then invalidates the view. onDraw builds one matrix (optional horizontal
 * flip, rotation about the preview center, scale from preview size to view size) and maps each
 * face bound through it. It then widens tall boxes, enlarges them by the zoom level, draws them
 * and hands copies to the listener. clearOverlay drops the faces and notifies the listener. The
 * matrix, paint, faceRect, faceRects, listener and cameraDrawing come from FaceOverlayView.
 */
package com.wellelor.camera.face;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.hardware.camera2.params.Face;
import android.os.Build;
import android.view.Surface;

/**
 * 画出人脸框
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2FaceView extends FaceOverlayView {
  /**
   * Set by drawFrame; null means onDraw draws nothing.
   */
  private Face[] faces = null;
  private boolean mirror = false;
  private Matrix scaleMatrix = new Matrix();
  private Matrix zoomMatrix = new Matrix();

  public Camera2FaceView(Context context) {
    super(context);
  }

  @Override
  public void drawFrame(Object object, boolean mirrored) {
    mirror = mirrored;
    // Callers must pass a Face[]; any other type throws ClassCastException here.
    faces = (Face[]) object;
    invalidate();
  }

  @Override
  public void clearOverlay() {
    // The view is redrawn only when faces were present, but the listener is told on every call.
    if (faces != null) {
      faces = null;
      mirror = false;
      invalidate();
    }
    if (listener != null) {
      listener.onFacesCleared();
    }
  }

  /**
   * Maps display rotation to the face rotation angle: ROTATION_0 gives 90, ROTATION_90 gives 0,
   * ROTATION_180 gives 270 and ROTATION_270 gives 180. Context must be an Activity or the cast
   * throws.
   */
  private float getCameraRotation() {
    Activity activity = (Activity) context;
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    float cameraRotation = 0;
    switch (rotation) {
      case Surface.ROTATION_0:
        cameraRotation = 90;
        break;
      case Surface.ROTATION_90:
        break;
      case Surface.ROTATION_180:
        cameraRotation = 270;
        break;
      case Surface.ROTATION_270:
        cameraRotation = 180;
        break;
      default:
    }
    return cameraRotation;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (faces != null && faces.length > 0 && listener != null) {
      if (!cameraDrawing) {
        setCameraDraw(true);
      }
      if (mirror) {
        // Negating x and then shifting by the preview width keeps x inside [0, width]: with width
        // 1000, x = 10 becomes 990.
        matrix.setScale(-1, 1);
        //创建一个x水平翻转的图片
        matrix.postTranslate(listener.getPreviewDimension("width")/1.0f, 0);
      } else {
        matrix.setScale(1, 1);
      }

      float angle = getCameraRotation();
      // Each step is post-applied, so the order is flip, then rotate about the preview center,
      // then scale.
      matrix.postRotate(angle,
          listener.getPreviewDimension("width")/2f,
          listener.getPreviewDimension("height")/2f);
      // Scales preview coordinates to view pixels; a preview 1920 wide shown in a 1080-wide view
      // scales x by 0.5625.
      matrix.postScale(
          (float) getWidth() / (float) listener.getPreviewDimension("width"),
          (float) getHeight() / (float) listener.getPreviewDimension("height"));

      canvas.save();
      canvas.rotate(0);
      // Emptied each frame so the list only holds this frame's faces.
      faceRects.clear();
      //Convert Face[] to List<RectF>
      for (int i = 0; i < faces.length; i++) {
        faceRect.set(faces[i].getBounds());
        matrix.mapRect(faceRect);
        //框的高度超过宽度两倍时，放宽宽度、压缩高度
        if (faceRect.height() > faceRect.width() *2){
          // A box 100 wide and 250 high becomes 160 wide and 175 high, keeping its center.
          scaleMatrix.setScale(1.6f,0.7f,faceRect.centerX(),faceRect.centerY());
          scaleMatrix.mapRect(faceRect);
        }
        //下面处理缩放
        if (Camera2Preview.zoomLevel!=0 ){
          // Each zoom step enlarges the box 8% about its center; zoomLevel 5 gives a scale of 1.4.
          // zoomLevel is read statically from Camera2Preview.
          float percent =Camera2Preview.zoomLevel*0.08f;
          zoomMatrix.setScale((1f+percent),(1f+percent),
              faceRect.centerX(),faceRect.centerY());
          zoomMatrix.mapRect(faceRect);
        }
        // A copy is stored because faceRect is reused for the next face.
        RectF rectF = new RectF(faceRect);
        faceRects.add(i, rectF);
        canvas.drawRect(faceRect, paint);
      }
      canvas.restore();
      //Pass the face rectangles to the listener.
      listener.onFacesUpdated(faceRects);
    }
    // Runs whether or not any faces were drawn.
    super.onDraw(canvas);
  }

}
