/*
 * Renders the visible graph into a PNG written to the given stream. A bitmap sized to the graph's
 * width and client height receives the graph itself, then the legend when it is visible, then the
 * app name as a caption in the lower-left corner.
 */
package us.evveno.android.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;

import us.evveno.android.calc.base.R;
import us.evveno.android.graph.GraphView;
import us.evveno.android.graph.LegendView;

public class GraphImageExporter extends ScreenContentItem {

    private GraphView graphView;

    public GraphImageExporter(android.support.v7.app.AppCompatActivity activity, GraphView graphView) {
        super(activity);
        this.graphView = graphView;
    }

    @Override
    protected void writeContent(FileOutputStream outputStream) {
        int width = graphView.getWidth();
        int height = graphView.getClientHeight();
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);

        Resources res = host.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();

        // The caption paint copies the graph's text paint, then drops any path effect so that the
        // effect does not carry over to the caption, and draws at 15sp.
        Paint paint = new Paint(graphView.getTextPaint());
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setPathEffect(null);

        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, dm));

        // Translating by the negative scroll offset makes the graph paint its scrolled region at
        // the bitmap origin. The second translate undoes this before the legend and caption are
        // drawn in bitmap coordinates.
        canvas.translate(-graphView.getScrollX(), -graphView.getScrollY());
        graphView.draw(canvas);
        canvas.translate(graphView.getScrollX(), graphView.getScrollY());

        LegendView legendView = (LegendView) ((ViewGroup) graphView.getParent())
                .findViewById(R.id.legend);
        if (legendView != null && legendView.getVisibility() == View.VISIBLE) {
            legendView.draw(canvas);
        }

        float padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, dm);
        canvas.drawText(res.getString(R.string.app_name),
                padding, height - padding,
                paint);

        // PNG is lossless, so the quality value 50 does not change the output.
        bmp.compress(Bitmap.CompressFormat.PNG, 50, outputStream);
    }
}
