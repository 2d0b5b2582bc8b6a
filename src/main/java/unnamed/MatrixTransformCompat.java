/*
 * Applies a view's global or local matrix transform. Once a call throws NoSuchMethodError, a
 * static flag is cleared, so every later call on any instance skips that transform and leaves the
 * matrix unchanged.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.graphics.Matrix;
import android.view.View;

public class MatrixTransformCompat extends MatrixTransformBase {
  public static boolean globalMatrixAvailable = true;
  public static boolean localMatrixAvailable = true;

  @SuppressLint("NewApi")
  public void transformToGlobal(View view, Matrix matrix) {
    if(globalMatrixAvailable) {
      try {
        view.transformMatrixToGlobal(matrix);
      } catch(NoSuchMethodError e) {
        globalMatrixAvailable = false;
      }
    }
  }

  @SuppressLint("NewApi")
  public void transformToLocal(View view, Matrix matrix) {
    if(localMatrixAvailable) {
      try {
        view.transformMatrixToLocal(matrix);
      } catch(NoSuchMethodError e) {
        localMatrixAvailable = false;
      }
    }
  }
}
