/*
 * Renders a MathView's content into a PNG written to the given stream. It paints the light
 * background, the view's grid and the app name at the lower left. It then draws the content
 * shifted so that its drawing origin lands at the bitmap's top-left corner.
 */
package us.evveno.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.FileOutputStream;

import us.evveno.android.common.R;
import us.evveno.android.math.MathView;

public class MathViewExporter extends ScreenContentItem {

    public MathView mathView;

    public MathViewExporter(android.support.v7.app.AppCompatActivity host, MathView mathView) {
        super(host);
        this.mathView = mathView;
    }

    @Override
    protected void writeContent(FileOutputStream output) {
        int width = mathView.getDrawWidth();
        int height = mathView.getDrawHeight();

        // The size comes from the view's draw extent, so a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        Resources res = host.getResources();

        DisplayMetrics dm = res.getDisplayMetrics();

        Paint paint = new Paint();
        paint.setColor(res.getColor(R.color.squaresColor));
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, dm));

        Drawable drawable = res.getDrawable(R.color.backgroundLight);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        mathView.drawGrid(canvas, width, height);

        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);

        String logo = res.getString(R.string.app_name);
        // The label is drawn before the translate below, so it stays 8dp from the bitmap's
        // bottom-left corner.
        canvas.drawText(logo, padding, height - padding, paint);

        canvas.translate(-mathView.getDrawX(), -mathView.getDrawY());

        // Read-only mode lasts only for the draw and is turned off in finally, even if drawContent
        // throws.
        mathView.setReadOnly(true);
        try {
            mathView.drawContent(canvas);
        } finally {
            mathView.setReadOnly(false);
        }

        // PNG is lossless, so the quality value 40 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 40, output);
    }

}
